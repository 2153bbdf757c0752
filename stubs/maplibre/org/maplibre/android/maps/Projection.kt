// Stand-in for MapLibre's Projection: the native renderer cannot load on the JVM.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/** Plain Web Mercator about the camera target (tilt and bearing ignored), 512-pixel tiles. */
class Projection internal constructor(private val map: MapLibreMap) {
    fun fromScreenLocation(point: PointF): LatLng {
        val cam = map.cameraPosition
        val target = cam.target ?: LatLng(0.0, 0.0)
        val scale = TILE_SIZE * 2.0.pow(cam.zoom)
        val x = lngToX(target.longitude) + (point.x - map.viewWidth / 2.0) / scale
        val y = latToY(target.latitude) + (point.y - map.viewHeight / 2.0) / scale
        return LatLng(yToLat(y), x * 360.0 - 180.0)
    }
}

internal const val TILE_SIZE = 512.0
internal const val MAX_ZOOM = 25.5
private const val MAX_LAT = 85.05112878

/** Longitude to the world's x in 0..1. */
internal fun lngToX(lng: Double): Double = (lng + 180.0) / 360.0

/** Latitude to the world's y in 0..1, north at 0. */
internal fun latToY(lat: Double): Double {
    val s = sin(Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT)))
    return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
}

internal fun yToLat(y: Double): Double = Math.toDegrees(atan(sinh(PI * (1 - 2 * y))))
