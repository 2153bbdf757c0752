/*
 * Wraps the MapLibre offline manager as suspend functions that list, rename, refresh, delete and
 * download offline map regions. Each callback-based MapLibre call is bridged with
 * suspendCancellableCoroutine, and every callback checks cont.isActive before resuming, because
 * resuming a continuation that already finished or was cancelled throws. Region names live in JSON
 * metadata, which metadataFor writes and nameFrom reads back. delete, rename and update first call
 * listRegions and find the region whose id matches; a missing id returns early.
 */
package info.galritro.journey.offline

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.offline.OfflineGeometryRegionDefinition
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.geojson.Geometry

/** Реестр сохранённых в приложении офлайн-регионов Maps (MapLibre). */
object OfflineMaps {

    /**
     * Snapshot of one stored region for callers. sizeBytes and complete fall back to 0 and false
     * when its status could not be read.
     */
    data class Region(
        val id: Long,
        val name: String,
        val sizeBytes: Long,
        val complete: Boolean,
    )

    /**
     * The MapLibre.getInstance call comes before OfflineManager.getInstance so the library is set
     * up first. The limit of 500_000 tiles per region is applied on every call. A region over that
     * limit ends up in mapboxTileCountLimitExceeded inside download.
     */
    private fun manager(context: Context): OfflineManager {
        MapLibre.getInstance(context)
        val m = OfflineManager.getInstance(context)
        m.setOfflineMapboxTileCountLimit(500_000)
        return m
    }

    /**
     * Adds createdAt next to the name. rename replaces the whole metadata, so it also refreshes
     * that timestamp.
     */
    private fun metadataFor(name: String): ByteArray =
        JSONObject().put("name", name).put("createdAt", System.currentTimeMillis())
            .toString().toByteArray(Charsets.UTF_8)

    /**
     * Falls back to "Регион" in three cases: null metadata, bytes that do not parse as JSON
     * (runCatching yields null), or a missing or blank name.
     */
    private fun nameFrom(meta: ByteArray?): String =
        runCatching { meta?.let { JSONObject(String(it, Charsets.UTF_8)).optString("name") } }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "Регион"

    /**
     * A listing error is turned into an empty list. Callers therefore treat an error the same as
     * having no regions, and cannot tell the two apart.
     */
    private suspend fun listRegions(context: Context): List<OfflineRegion> =
        suspendCancellableCoroutine { cont ->
            manager(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<out OfflineRegion>?) {
                    if (cont.isActive) cont.resume(offlineRegions?.toList().orEmpty())
                }
                override fun onError(error: String) {
                    if (cont.isActive) cont.resume(emptyList())
                }
            })
        }

    /**
     * Returns null on error rather than throwing, so list can still build an entry for that
     * region.
     */
    private suspend fun statusOf(region: OfflineRegion): OfflineRegionStatus? =
        suspendCancellableCoroutine { cont ->
            region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(status: OfflineRegionStatus) {
                    if (cont.isActive) cont.resume(status)
                }
                override fun onError(error: String) {
                    if (cont.isActive) cont.resume(null)
                }
            })
        }

    /**
     * Status is fetched one region at a time, in the order listRegions returns them. With three
     * regions, that means three sequential status round trips.
     */
    suspend fun list(context: Context): List<Region> = listRegions(context).map { r ->
        val st = statusOf(r)
        Region(
            id = r.id,
            name = nameFrom(r.metadata),
            sizeBytes = st?.completedResourceSize ?: 0L,
            complete = st?.isComplete ?: false,
        )
    }

    suspend fun delete(context: Context, id: Long) {
        // An unknown id is silently ignored.
        val region = listRegions(context).firstOrNull { it.id == id } ?: return
        suspendCancellableCoroutine { cont ->
            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() { if (cont.isActive) cont.resume(Unit) }
                // Completes the same way on success or on error, so the caller learns nothing
                // about the result.
                override fun onError(error: String) { if (cont.isActive) cont.resume(Unit) }
            })
        }
    }

    /** Переименование — это просто обновление metadata региона (id сохраняется). */
    suspend fun rename(context: Context, id: Long, name: String) {
        val region = listRegions(context).firstOrNull { it.id == id } ?: return
        suspendCancellableCoroutine { cont ->
            region.updateMetadata(
                metadataFor(name),
                object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
                    override fun onUpdate(metadata: ByteArray) { if (cont.isActive) cont.resume(Unit) }
                    override fun onError(error: String) { if (cont.isActive) cont.resume(Unit) }
                },
            )
        }
    }

    /**
     * Обновление данных (тайлов) существующего региона — invalidate помечает ресурсы
     * устаревшими.
     */
    suspend fun update(context: Context, id: Long): Result<Unit> {
        // Unlike delete and rename, an unknown id here is reported as a failure Result.
        val region = listRegions(context).firstOrNull { it.id == id }
            ?: return Result.failure(Exception("регион не найден"))
        return suspendCancellableCoroutine { cont ->
            region.invalidate(object : OfflineRegion.OfflineRegionInvalidateCallback {
                override fun onInvalidate() { if (cont.isActive) cont.resume(Result.success(Unit)) }
                override fun onError(error: String) { if (cont.isActive) cont.resume(Result.failure(Exception(error))) }
            })
        }
    }

    /** Скачать геометрию как офлайн-регион; результат приходит по завершении загрузки. */
    @Suppress("LongParameterList")
    suspend fun download(
        context: Context,
        name: String,
        geometry: Geometry,
        minZoom: Double,
        maxZoom: Double,
        pixelRatio: Float,
        onRegion: (Long) -> Unit = {},
        onProgress: (progress: Float, sizeBytes: Long) -> Unit,
    ): Result<Unit> {
        // Cancelling the calling coroutine does not stop createOfflineRegion. The region may still
        // be created afterwards, and onCreate handles that case.
        return suspendCancellableCoroutine { cont ->
            val definition = OfflineGeometryRegionDefinition(
                "https://maps.example/tiles/style.json?v=3", geometry, minZoom, maxZoom, pixelRatio,
            )
            manager(context).createOfflineRegion(
                definition,
                metadataFor(name),
                object : OfflineManager.CreateOfflineRegionCallback {
                    override fun onCreate(offlineRegion: OfflineRegion) {
                        // Cancelled before the region existed: no caller holds its id, so it is
                        // deleted here instead of downloaded.
                        if (cont.isCancelled) {
                            offlineRegion.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                                override fun onDelete() {}
                                override fun onError(error: String) {}
                            })
                            return
                        }
                        // The id is handed out before any tiles download, so a caller can delete
                        // or track the region while it is still in progress.
                        onRegion(offlineRegion.id)
                        offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                            override fun onStatusChanged(status: OfflineRegionStatus) {
                                // Clamping the required count to at least 1 avoids dividing by
                                // zero. For example, 0 required and 0 completed gives 0/1 = 0.
                                // With 200 required and 50 completed, p is 0.25.
                                val required = status.requiredResourceCount.coerceAtLeast(1)
                                val p = (status.completedResourceCount.toFloat() / required)
                                    .coerceIn(0f, 1f)
                                onProgress(p, status.completedResourceSize)
                                // The status callback keeps firing, but only the first complete
                                // status resumes the coroutine and switches the download off. Any
                                // later calls still reach onProgress.
                                if (status.isComplete && cont.isActive) {
                                    offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                                    cont.resume(Result.success(Unit))
                                }
                            }
                            // A failed download is switched off, so it stops downloading and
                            // reporting progress behind the published error.
                            override fun onError(error: OfflineRegionError) {
                                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                                if (cont.isActive) cont.resume(Result.failure(Exception(error.message)))
                            }
                            // This only publishes the failure. Unlike onError, it does not change
                            // the download state.
                            override fun mapboxTileCountLimitExceeded(limit: Long) {
                                if (cont.isActive) cont.resume(
                                    Result.failure(Exception("Слишком большой регион (лимит $limit тайлов)")),
                                )
                            }
                        })
                        // Downloading starts only after the observer is attached, so no early
                        // status change is missed.
                        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    }

                    // Region creation itself failed, so no id was ever passed to onRegion.
                    override fun onError(error: String) {
                        if (cont.isActive) cont.resume(Result.failure(Exception(error)))
                    }
                },
            )
        }
    }
}
