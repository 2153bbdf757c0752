package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.runtime.MutableState
import info.galritro.journey.offline.OfflineMaps
import kotlinx.coroutines.CoroutineScope

/**
 * Reload offline maps from a coroutine effect.
 *
 * @property context The screen context to be passed to the reload function.
 * @property regionsState The list of available offline maps to be updated.
 * @property loadingState Loading flag passed to the reload function.
 */
internal class OfflineMapsScreenReload(
    private val context: Context,
    private val regionsState: MutableState<List<OfflineMaps.Region>>,
    private val loadingState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Reloads offline maps.
     *
     * @param scope The effect's [CoroutineScope].
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is not used; the reload runs in the effect's own coroutine, so it is
        // cancelled with the effect. Both state holders are handed over so the reload can write
        // the list and loading flag.
        reloadOfflineMaps(context, regionsState, loadingState)
    }
}
