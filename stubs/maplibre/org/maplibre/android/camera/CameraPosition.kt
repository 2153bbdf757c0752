// Stand-in for MapLibre's CameraPosition: the native renderer cannot load on the JVM.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** A null target or a negative zoom/tilt means "keep the map's current value", as in MapLibre. */
data class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = -1.0
        private var tilt = -1.0

        fun target(target: LatLng?): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun tilt(tilt: Double): Builder = apply { this.tilt = tilt }
        fun build(): CameraPosition = CameraPosition(target, zoom, tilt)
    }
}
