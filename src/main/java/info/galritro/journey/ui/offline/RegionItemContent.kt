/*
 * Builds the per-index item content for a lazy list of offline regions. Each row shows the
 * region's name, size and whether it is incomplete. Tapping the text starts a rename through the
 * shared renaming state. Two buttons re-download or delete the region. Those actions get the
 * shared regions list and loading flag, so they can update the screen after they run.
 */
package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.galritro.journey.offline.OfflineMaps
import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda reads items[index] directly, so the index must lie within items or the row
 * throws.
 */
internal fun regionItemContent(
    items: List<OfflineMaps.Region>,
    scope: CoroutineScope,
    context: Context,
    renamingState: MutableState<OfflineMaps.Region?>,
    regionsState: MutableState<List<OfflineMaps.Region>>,
    loadingState: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val region = items[index]
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keyed on the region, so the click handler is rebuilt only when this row's region object
        // changes, not on every recomposition.
        val onRename = remember(region) { renameRegionAction(region, renamingState) }
        Column(
            modifier = Modifier.weight(1f).clickable(onClick = onRename),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(region.name, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
            // Size uses decimal megabytes; for example 12_400_000 bytes gives 12.4 and shows "12
            // МБ", while 300_000 gives 0.3 and keeps one decimal, "0.3 МБ". format uses the
            // default locale, so the decimal separator can vary.
            val mb = region.sizeBytes / 1_000_000.0
            val sizeStr = if (mb >= 1) "%.0f МБ".format(mb) else "%.1f МБ".format(mb)
            // An incomplete region gets a suffix and the error colour; a complete one shows the
            // size alone in the variant colour.
            Text(
                sizeStr + if (!region.complete) " · не докачан" else "",
                color = if (!region.complete) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        // regionsState and loadingState are left out of the keys because they are the same
        // MutableState objects for the list's lifetime; only scope, context or region changes
        // rebuild the action.
        val onDownload = remember(scope, context, region) {
            updateRegionAction(scope, context, region, regionsState, loadingState)
        }
        IconButton(onClick = onDownload) {
            androidx.compose.material3.Icon(Icons.Default.CloudDownload, null,
                tint = MaterialTheme.colorScheme.primary)
        }
        // Keyed the same way as the download action.
        val onDelete = remember(scope, context, region) {
            deleteRegionAction(scope, context, region, regionsState, loadingState)
        }
        IconButton(onClick = onDelete) {
            androidx.compose.material3.Icon(Icons.Default.Delete, null,
                tint = MaterialTheme.colorScheme.error)
        }
    }
}
