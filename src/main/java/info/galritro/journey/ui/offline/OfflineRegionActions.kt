package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.runtime.MutableState
import info.galritro.journey.offline.OfflineMaps
import kotlinx.coroutines.CoroutineScope

internal suspend fun reloadOfflineMaps(
    context: Context,
    regions: MutableState<List<OfflineMaps.Region>>,
    loading: MutableState<Boolean>,
) {
    // The loading flag is cleared only after the list arrives, so the empty-state hint cannot
    // flash before the first load completes.
    regions.value = OfflineMaps.list(context)
    loading.value = false
}

internal fun renameRegionAction(
    region: OfflineMaps.Region,
    renamingState: MutableState<OfflineMaps.Region?>,
): () -> Unit = SetRenamingRegionAction(region, renamingState)

internal fun updateRegionAction(
    scope: CoroutineScope,
    context: Context,
    region: OfflineMaps.Region,
    regionsState: MutableState<List<OfflineMaps.Region>>,
    loadingState: MutableState<Boolean>,
): () -> Unit = LaunchUpdateRegion(scope, context, region, regionsState, loadingState)

internal fun deleteRegionAction(
    scope: CoroutineScope,
    context: Context,
    region: OfflineMaps.Region,
    regionsState: MutableState<List<OfflineMaps.Region>>,
    loadingState: MutableState<Boolean>,
): () -> Unit = LaunchDeleteRegion(scope, context, region, regionsState, loadingState)

internal fun setRenamingRegion(renamingState: MutableState<OfflineMaps.Region?>, region: OfflineMaps.Region) {
    renamingState.value = region
}
