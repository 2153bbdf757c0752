package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.runtime.MutableState
import info.galritro.journey.offline.OfflineMaps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launch [region] update in a separate coroutine.
 *
 * @property scope The [CoroutineScope] to run in.
 * @property context The screen context to be passed to the update and reload functions.
 * @property region Updating region.
 * @property regionsState The list of available offline maps to be updated.
 * @property loadingState Loading flag passed to the reload function.
 */
internal class LaunchUpdateRegion(
    private val scope: CoroutineScope,
    private val context: Context,
    private val region: OfflineMaps.Region,
    private val regionsState: MutableState<List<OfflineMaps.Region>>,
    private val loadingState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Launches [UpdateRegionAndReload] in [scope].
     */
    override fun invoke() {
        // The launched job is not kept, so repeated taps start independent update coroutines that
        // may finish in any order. Each one ends with its own reload, and the last reload to
        // finish sets the list.
        scope.launch {
            UpdateRegionAndReload(context, region, regionsState, loadingState).execute()
        }
    }
}
