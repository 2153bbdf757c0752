// Stand-in for MapLibre's OfflineManager: the native renderer cannot load on the JVM.
package org.maplibre.android.offline

import android.content.Context

/**
 * Keeps the regions in memory, one manager per application (the real one keeps them in the app's
 * database). A creation is reported later on the main looper, and downloads step on it; the other
 * callbacks are answered at once on the calling thread.
 */
class OfflineManager private constructor(internal val app: Context) {
    private val regions = LinkedHashMap<Long, OfflineRegion>()
    private var nextId = 1L

    /** The real default limit is 6000 tiles. */
    internal var tileCountLimit = 6000L
        private set

    fun setOfflineMapboxTileCountLimit(limit: Long) { tileCountLimit = limit }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        callback.onList(regions.values.toTypedArray())
    }

    fun createOfflineRegion(
        definition: OfflineGeometryRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback,
    ) {
        // As in the real SDK, the region is made in the background and reported later.
        OfflineRegion.post {
            val region = OfflineRegion(this, nextId++, definition, metadata)
            regions[region.id] = region
            callback.onCreate(region)
        }
    }

    internal fun remove(id: Long) { regions.remove(id) }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<out OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    companion object {
        private var instance: OfflineManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.app === app } ?: OfflineManager(app).also { instance = it }
        }
    }
}
