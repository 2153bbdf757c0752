// Stand-in for MapLibre's LatLng: the native renderer cannot load on the JVM.
package org.maplibre.android.geometry

data class LatLng(var latitude: Double, var longitude: Double)
