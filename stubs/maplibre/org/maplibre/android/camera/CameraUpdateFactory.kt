// Stand-in for MapLibre's CameraUpdateFactory: the native renderer cannot load on the JVM.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MAX_ZOOM
import org.maplibre.android.maps.TILE_SIZE
import org.maplibre.android.maps.latToY
import org.maplibre.android.maps.lngToX
import org.maplibre.android.maps.yToLat
import kotlin.math.log2
import kotlin.math.min

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate =
        CameraUpdate { CameraPosition(latLng, zoom, -1.0) }

    /** Centres the bounds and takes the largest zoom at which they fit the view less [padding]. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { map ->
        val w = (map.viewWidth - 2 * padding).coerceAtLeast(1)
        val h = (map.viewHeight - 2 * padding).coerceAtLeast(1)
        val x0 = lngToX(bounds.lonWest); val x1 = lngToX(bounds.lonEast)
        val y0 = latToY(bounds.latNorth); val y1 = latToY(bounds.latSouth)
        val zoom = min(log2(w / ((x1 - x0) * TILE_SIZE)), log2(h / ((y1 - y0) * TILE_SIZE)))
        val target = LatLng(yToLat((y0 + y1) / 2), (bounds.lonWest + bounds.lonEast) / 2)
        CameraPosition(target, zoom.coerceIn(0.0, MAX_ZOOM), -1.0)
    }
}
