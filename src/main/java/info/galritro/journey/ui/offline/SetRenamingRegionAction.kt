package info.galritro.journey.ui.offline

import androidx.compose.runtime.MutableState
import info.galritro.journey.offline.OfflineMaps

/**
 * Set [region] as selected for renaming.
 *
 * @property region Selected region.
 * @property renamingState Will be set to [region].
 */
internal class SetRenamingRegionAction(
    private val region: OfflineMaps.Region,
    private val renamingState: MutableState<OfflineMaps.Region?>
) : () -> Unit {
    /**
     * Marks [region] as the one being renamed.
     */
    override fun invoke() = setRenamingRegion(renamingState, region)
}
