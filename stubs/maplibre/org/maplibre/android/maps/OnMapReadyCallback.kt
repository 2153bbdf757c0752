// Stand-in for MapLibre's OnMapReadyCallback: the native renderer cannot load on the JVM.
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}
