package info.galritro.journey.offline

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.maplibre.geojson.Geometry

/**
 * Holds an in-flight offline-pack download in a process-wide scope, independent of any UI.
 * The UI reads progress from [state]; [cancel] stops the download explicitly.
 */
object OfflineDownloader {
    data class State(
        val name: String,
        val fraction: Float,
        val bytes: Long,
        val done: Boolean = false,
        val error: String? = null,
    )

    /** Region id of the pack currently downloading, reported by the download's creation
     *  callback so [cancel] can delete the pack by id. Cleared when the download finishes/fails. */
    @Volatile private var activeRegionId: Long? = null

    /**
     * Main dispatcher keeps state writes and job bookkeeping on one thread; SupervisorJob lets one
     * failed download leave the scope usable for the next.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    /** Live progress of the current download, or null when idle / dismissed. */
    val state = MutableStateFlow<State?>(null)

    /** True while a download is running. */
    val isActive: Boolean get() = job?.isActive == true

    /** Start a download unless one is already running. */
    fun start(
        context: Context,
        name: String,
        geometry: Geometry,
        minZoom: Double,
        maxZoom: Double,
        pixelRatio: Float,
    ) {
        // A second start while one runs is ignored entirely, including its name and geometry.
        if (isActive) return
        val app = context.applicationContext
        state.value = State(name, 0f, 0L)
        job = scope.launch {
            // Carry the created region id out via onRegion so cancel() can delete a pack
            // that is mid-download.
            val result = OfflineMaps.download(app, name, geometry, minZoom, maxZoom, pixelRatio,
                onRegion = { id -> activeRegionId = id },
            ) { f, bytes ->
                // A cancelled pack keeps reporting until its deletion lands; that must not bring
                // the cleared state back.
                if (isActive) state.value = State(name, f, bytes)
            }
            // Cleared before publishing the result so a cancel after completion finds no id and
            // deletes nothing.
            activeRegionId = null
            state.value = result.fold(
                onSuccess = { State(name, 1f, state.value?.bytes ?: 0L, done = true) },
                onFailure = { State(name, state.value?.fraction ?: 0f, state.value?.bytes ?: 0L, error = it.message ?: "Ошибка") },
            )
        }
    }

    /** Cancel the running download and delete its region. */
    fun cancel(context: Context) {
        // The job is cancelled before the id is read, so the id captured below is the one for the
        // pack being stopped.
        job?.cancel()
        job = null
        val regionId = activeRegionId
        activeRegionId = null
        state.value = null
        // Delete the in-progress pack by its exact id, not by name, so a same-named pack
        // that is already complete is never touched.
        if (regionId != null) {
            val app = context.applicationContext
            // Deletion runs in the process scope, so it survives the caller's UI going away.
            scope.launch { OfflineMaps.delete(app, regionId) }
        }
    }

    /** Clear a finished/failed state so the modal can be dismissed. */
    fun consume() { if (!isActive) state.value = null }
}
