// Stand-in for MapLibre's MapLibreMap: the native renderer cannot load on the JVM.
package org.maplibre.android.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class MapLibreMap internal constructor(private val mapView: MapView) {
    val uiSettings = UiSettings()
    val projection = Projection(this)
    private val clickListeners = ArrayList<OnMapClickListener>()

    /** The style last set; its load callback comes later on the main looper. */
    var style: Style? = null
        private set

    /** Setting merges: a null target or a negative zoom/tilt keeps the current one. */
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0)
        set(value) {
            val old = field
            field = CameraPosition(
                value.target ?: old.target,
                if (value.zoom >= 0) value.zoom else old.zoom,
                if (value.tilt >= 0) value.tilt else old.tilt,
            )
        }

    internal val viewWidth: Int get() = mapView.width
    internal val viewHeight: Int get() = mapView.height

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        style?.loaded = false
        val s = Style(builder.uri)
        style = s
        // A style replaced before it loaded never reports.
        Handler(Looper.getMainLooper()).post { if (style === s) callback.onStyleLoaded(s.also { it.loaded = true }) }
    }

    fun moveCamera(update: CameraUpdate) { cameraPosition = update.getCameraPosition(this) }

    /** No animation without a renderer: the camera lands at once. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners.add(listener) }

    internal fun onTap(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        for (l in clickListeners.toList()) if (l.onMapClick(latLng)) break
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }
}
