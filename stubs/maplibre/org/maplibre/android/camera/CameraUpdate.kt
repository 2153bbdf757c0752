// Stand-in for MapLibre's CameraUpdate: the native renderer cannot load on the JVM.
package org.maplibre.android.camera

import org.maplibre.android.maps.MapLibreMap

fun interface CameraUpdate {
    fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition
}
