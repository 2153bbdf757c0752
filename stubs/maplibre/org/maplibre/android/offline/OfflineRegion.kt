// Stand-in for MapLibre's OfflineRegion: the native renderer cannot load on the JVM.
package org.maplibre.android.offline

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import org.maplibre.android.maps.latToY
import org.maplibre.android.maps.lngToX
import org.maplibre.geojson.CoordinateContainer
import org.maplibre.geojson.GeometryCollection
import org.maplibre.geojson.Point
import kotlin.math.floor

/**
 * A region of its manager. An active download completes its tiles in [STEPS] steps, one per post
 * on the main looper, so it can be stopped, deleted, refused (over the tile limit) or fail (no
 * network) in between.
 */
class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineGeometryRegionDefinition,
    metadata: ByteArray,
) {
    var metadata: ByteArray = metadata
        private set

    /**
     * Counts every slippy tile of the geometry's bounding box at each whole zoom, whereas the real
     * region counts only tiles the geometry touches, plus style, sprite and glyph resources.
     */
    private val requiredTiles = tileCount(definition)
    private var completedTiles = 0L
    private var downloadState = STATE_INACTIVE
    private var observer: OfflineRegionObserver? = null
    private var run = 0
    private var expired = false
    private var deleted = false

    fun setObserver(observer: OfflineRegionObserver?) { this.observer = observer }

    fun setDownloadState(state: Int) {
        if (deleted) return
        downloadState = state
        val current = ++run
        if (state != STATE_ACTIVE) return
        // Invalidated tiles are fetched again from the start.
        if (expired) { completedTiles = 0; expired = false }
        post { step(current) }
    }

    private fun step(current: Int) {
        if (deleted || current != run) return
        if (requiredTiles > manager.tileCountLimit) {
            observer?.mapboxTileCountLimitExceeded(manager.tileCountLimit)
            return
        }
        // Without a network no tile comes: the error is reported and the active download tries again.
        if (manager.app.getSystemService(ConnectivityManager::class.java).activeNetwork == null) {
            observer?.onError(OfflineRegionError("Connection", "No network"))
            return post(RETRY_MS) { step(current) }
        }
        // Progress rises by a quarter of the total, rounded up, at each post: 10 tiles report 3,
        // 6, 9, then 10, whereas the real region reports each resource as it arrives.
        completedTiles = minOf(requiredTiles, completedTiles + (requiredTiles + STEPS - 1) / STEPS)
        observer?.onStatusChanged(status())
        if (completedTiles < requiredTiles) post { step(current) }
    }

    private fun status() = OfflineRegionStatus(
        downloadState, completedTiles, completedTiles * BYTES_PER_TILE, requiredTiles,
    )

    fun getStatus(callback: OfflineRegionStatusCallback) {
        if (deleted) callback.onError(DELETED) else callback.onStatus(status())
    }

    fun invalidate(callback: OfflineRegionInvalidateCallback) {
        if (deleted) return callback.onError(DELETED)
        expired = true
        callback.onInvalidate()
    }

    fun updateMetadata(bytes: ByteArray, callback: OfflineRegionUpdateMetadataCallback) {
        if (deleted) return callback.onError(DELETED)
        metadata = bytes
        callback.onUpdate(bytes)
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        if (deleted) return callback.onError(DELETED)
        deleted = true
        manager.remove(id)
        callback.onDelete()
    }

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus)
        fun onError(error: String)
    }

    interface OfflineRegionInvalidateCallback {
        fun onInvalidate()
        fun onError(error: String)
    }

    interface OfflineRegionUpdateMetadataCallback {
        fun onUpdate(metadata: ByteArray)
        fun onError(error: String)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        private const val STEPS = 4L
        /**
         * Sizes here are a fixed 12,000 bytes per tile, not the bytes the real download receives.
         */
        private const val BYTES_PER_TILE = 12_000L
        private const val DELETED = "Region has been deleted"

        private const val RETRY_MS = 1_000L

        internal fun post(delayMs: Long = 0, block: () -> Unit) {
            Handler(Looper.getMainLooper()).postDelayed(block, delayMs)
        }

        /** Slippy tiles covering the geometry's bounding box at each whole zoom of the range. */
        private fun tileCount(d: OfflineGeometryRegionDefinition): Long {
            val pts = ArrayList<Point>().also { collect(d.geometry, it) }
            if (pts.isEmpty()) return 0
            var tiles = 0L
            for (z in floor(d.minZoom).toInt()..floor(d.maxZoom).toInt()) {
                val n = 1 shl z
                fun tile(v: Double) = floor(v * n).toInt().coerceIn(0, n - 1)
                val x0 = tile(lngToX(pts.minOf { it.longitude() }))
                val x1 = tile(lngToX(pts.maxOf { it.longitude() }))
                val y0 = tile(latToY(pts.maxOf { it.latitude() }))
                val y1 = tile(latToY(pts.minOf { it.latitude() }))
                tiles += (x1 - x0 + 1).toLong() * (y1 - y0 + 1)
            }
            return tiles
        }

        private fun collect(g: Any?, out: MutableList<Point>) {
            when (g) {
                is Point -> out.add(g)
                is GeometryCollection -> g.geometries().forEach { collect(it, out) }
                is CoordinateContainer<*> -> collect(g.coordinates(), out)
                is List<*> -> g.forEach { collect(it, out) }
            }
        }
    }
}
