package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.runtime.MutableState
import info.galritro.journey.offline.OfflineMaps

/**
 * Delete [region] and reload offline maps.
 *
 * @property context The screen context to be passed to the delete and reload functions.
 * @property region Deleted region.
 * @property regionsState The list of available offline maps to be updated.
 * @property loadingState Loading flag passed to the reload function.
 */
internal class DeleteRegionAndReload(
    private val context: Context,
    private val region: OfflineMaps.Region,
    private val regionsState: MutableState<List<OfflineMaps.Region>>,
    private val loadingState: MutableState<Boolean>
) {
    /**
     * Deletes [region], then reloads offline maps.
     *
     * Called from the [LaunchDeleteRegion] action.
     */
    suspend fun execute() {
        // The deletion must finish before the reload starts, otherwise the reloaded list could
        // still hold the deleted region. If the delete throws, the reload is skipped and the
        // region stays shown.
        OfflineMaps.delete(context, region.id)
        reloadOfflineMaps(context, regionsState, loadingState)
    }
}
