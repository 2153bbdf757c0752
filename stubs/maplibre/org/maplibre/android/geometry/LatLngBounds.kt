// Stand-in for MapLibre's LatLngBounds: the native renderer cannot load on the JVM.
package org.maplibre.android.geometry

class LatLngBounds private constructor(
    val latNorth: Double,
    val lonEast: Double,
    val latSouth: Double,
    val lonWest: Double,
) {
    class Builder {
        private val points = ArrayList<LatLng>()

        fun includes(latLngs: List<LatLng>): Builder = apply { points.addAll(latLngs) }

        fun build(): LatLngBounds {
            // The real builder refuses fewer than two points in the same way.
            require(points.size >= 2) { "Cannot create a LatLngBounds from less than 2 points" }
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }
}
