package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.runtime.MutableState
import info.galritro.journey.offline.OfflineMaps

/**
 * Update [region] and reload offline maps.
 *
 * @property context The screen context to be passed to the update and reload functions.
 * @property region Updated region.
 * @property regionsState The list of available offline maps to be updated.
 * @property loadingState Loading flag passed to the reload function.
 */
internal class UpdateRegionAndReload(
    private val context: Context,
    private val region: OfflineMaps.Region,
    private val regionsState: MutableState<List<OfflineMaps.Region>>,
    private val loadingState: MutableState<Boolean>
) {
    /**
     * Updates [region], ignoring the update result, then reloads offline maps.
     *
     * Called from the [LaunchUpdateRegion] action.
     */
    suspend fun execute() {
        // The update result is dropped, so the reload below always runs after the update returns,
        // whether or not the region changed. If the update throws, no reload happens and the list
        // stays as it was.
        OfflineMaps.update(context, region.id)
        reloadOfflineMaps(context, regionsState, loadingState)
    }
}
