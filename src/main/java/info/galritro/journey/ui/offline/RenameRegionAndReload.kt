package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.runtime.MutableState
import info.galritro.journey.offline.OfflineMaps

/**
 * Rename [region] to [newName] and reload offline maps.
 *
 * @property context The screen context to be passed to the rename and reload functions.
 * @property region Renamed region.
 * @property newName New name of the [region].
 * @property regionsState The list of available offline maps to be updated.
 * @property loadingState Loading flag passed to the reload function.
 */
internal class RenameRegionAndReload(
    private val context: Context,
    private val region: OfflineMaps.Region,
    private val newName: String,
    private val regionsState: MutableState<List<OfflineMaps.Region>>,
    private val loadingState: MutableState<Boolean>
) {
    /**
     * Renames [region] to [newName], then reloads offline maps.
     */
    suspend fun execute() {
        // The rename is looked up by the region id, not by name, so the new name is not checked
        // here for emptiness or duplicates. The reload runs only after the rename returns, so the
        // list shows the new name.
        OfflineMaps.rename(context, region.id, newName)
        reloadOfflineMaps(context, regionsState, loadingState)
    }
}
