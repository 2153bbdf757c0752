/*
 * Shows the offline regions, the progress of any running download and a rename dialog. The list
 * and its loading flag live in local Compose state, which is handed to a reload call on every
 * ON_RESUME and whenever the downloader's state turns done or failed, after which that state is
 * consumed. Download state comes from the shared OfflineDownloader.state flow, collected only
 * while the lifecycle is at least started. Setting a region into renaming opens the dialog, and
 * confirming clears it before the rename runs in the screen's coroutine scope.
 */
package info.galritro.journey.ui.offline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import info.galritro.journey.offline.OfflineDownloader
import info.galritro.journey.offline.OfflineMaps
import kotlinx.coroutines.launch

/**
 * Список скачанных оффлайн-регионов и кнопка «Скачать новый» (переход к выбору области на
 * карте). Кнопка ↓ рядом с регионом — подкачать обновления (пересохранение тайлов); ✕ —
 * удалить регион.
 */
@Composable
fun OfflineMapsScreen(onBack: () -> Unit, onAdd: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty, and loading starts true, so the empty-list placeholder cannot flash before the
    // first reload finishes.
    val regions = remember { mutableStateOf<List<OfflineMaps.Region>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // A non-null value opens the rename dialog for that region. Null means no dialog is shown.
    val renaming = remember { mutableStateOf<OfflineMaps.Region?>(null) }
    val downloadState by OfflineDownloader.state.collectAsStateWithLifecycle()
    // При возврате с «Скачать новый» (или после отмены) — освежить список.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch(block = OfflineMapsScreenReload(context, regions, loading)) }
    // Когда подкачка/скачивание завершилась или упала — освежить список и опустошить состояние.
    LaunchedEffect(downloadState?.done, downloadState?.error) {
        // The effect is keyed only on done and error, so progress updates to fraction or bytes do
        // not restart it. It reruns only when one of those two fields changes, for example when
        // done goes from false to true.
        val s = downloadState
        if (s != null && (s.done || s.error != null)) {
            reloadOfflineMaps(context, regions, loading)
            // Runs after the reload in the same coroutine, so the finished or failed state is
            // consumed only after the list has been refreshed.
            OfflineDownloader.consume()
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Text("◀", color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp) }
            Text("Оффлайн-карты", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        // Карточка активной загрузки: пока идёт подкачка/скачивание — прогресс; при ошибке — текст.
        downloadState?.let { s ->
            if (!s.done && s.error == null) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The percentage truncates and the size uses decimal megabytes. For
                        // example, fraction 0.427 shows 42%, and 2 500 000 bytes shows 2 МБ.
                        Text(
                            "${s.name}: ${(s.fraction * 100).toInt()}% · ${s.bytes / 1_000_000} МБ",
                            color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, modifier = Modifier.weight(1f),
                        )
                        IconButton(onClick = { OfflineDownloader.cancel(context) }) {
                            Text("✕", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                        }
                    }
                    LinearProgressIndicator(progress = { s.fraction }, modifier = Modifier.fillMaxWidth())
                }
            }
            // Sits outside the progress check, so a failed download shows only this line and no
            // cancel button.
            s.error?.let { Text("Ошибка загрузки: $it", color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        }

        Button(onClick = onAdd, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text("＋ Скачать новый")
        }

        // While any download state exists, the list branch is taken even with no regions. The
        // placeholder therefore never covers an active or failed download.
        if (!loading.value && regions.value.isEmpty() && downloadState == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Скачанных регионов пока нет.\nОбведи на карте область или маршрут — он будет доступен без сети.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The snapshot read here is the same list that the key, content type and item
                // lambdas index into, so positions stay consistent within one composition.
                val list = regions.value
                items(
                    list.size,
                    key = OfflineMapsItemKey({ it.id }, list),
                    contentType = OfflineMapsItemContentType(OfflineMapsItemNoContentType, list),
                    itemContent = regionItemContent(list, scope, context, renaming, regions, loading),
                )
            }
        }
    }

    // Диалог переименования региона
    renaming.value?.let { region ->
        var name by remember(region.id) { mutableStateOf(region.name) }
        // The text field's state is remembered per region.id, so opening the dialog for another
        // region starts from that region's own name.
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text("Регион") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = {
                val newName = name.trim().ifBlank { region.name }; renaming.value = null
                scope.launch { RenameRegionAndReload(context, region, newName, regions, loading).execute() }
            }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("Отмена") } },
        )
    }
}
