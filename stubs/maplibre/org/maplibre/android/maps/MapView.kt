// Stand-in for MapLibre's MapView: the native renderer cannot load on the JVM.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/** A plain view that draws nothing; a tap (down and up without moving) clicks the map. */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var destroyed = false
    private var downX = 0f
    private var downY = 0f
    private var moved = false

    /**
     * These do nothing here, unlike MapLibre's MapView, which drives its renderer from them.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() { destroyed = true }

    /** Hands over the map later on the main looper, as the real map is ready asynchronously. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; moved = false }
            MotionEvent.ACTION_MOVE ->
                if (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop) moved = true
            MotionEvent.ACTION_UP -> if (!moved) map.onTap(PointF(event.x, event.y))
        }
        return true
    }
}
