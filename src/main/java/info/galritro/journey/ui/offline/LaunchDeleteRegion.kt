package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.runtime.MutableState
import info.galritro.journey.offline.OfflineMaps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launch [region] deletion in a separate coroutine.
 *
 * @property scope The [CoroutineScope] to run in.
 * @property context The screen context to be passed to the delete and reload functions.
 * @property region Deleting region.
 * @property regionsState The list of available offline maps to be updated.
 * @property loadingState Loading flag passed to the reload function.
 */
internal class LaunchDeleteRegion(
    private val scope: CoroutineScope,
    private val context: Context,
    private val region: OfflineMaps.Region,
    private val regionsState: MutableState<List<OfflineMaps.Region>>,
    private val loadingState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Launches [DeleteRegionAndReload] in [scope].
     */
    override fun invoke() {
        // The job is launched without being stored or joined, so this action returns at once and
        // the list only changes after the reload. Cancelling the scope stops both the deletion and
        // the reload.
        scope.launch {
            DeleteRegionAndReload(context, region, regionsState, loadingState).execute()
        }
    }
}
