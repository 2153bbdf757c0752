package info.galritro.journey.ui.trip

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import info.galritro.journey.data.AppDatabase
import info.galritro.journey.data.Trip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Страница поездки: карта трека, статистика, сегменты; переименовать, удалить, экспорт GPX.
 */
@Composable
fun TripScreen(tripId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dao = remember { AppDatabase.get(context).dao() }
    val trip by remember(tripId) { dao.observeTrip(tripId) }.collectAsStateWithLifecycle(null)
    val rows by remember(tripId) { dao.observeTrack(tripId) }.collectAsStateWithLifecycle(emptyList())
    val points by remember(tripId) { dao.observeTripPoints(tripId) }.collectAsStateWithLifecycle(emptyList())
    var segments by remember { mutableStateOf<List<Trip>>(emptyList()) }
    LaunchedEffect(tripId) { segments = dao.getChildren(tripId) }
    var renaming by remember { mutableStateOf(false) }

    val track = remember(rows) { rows.map { it.lat to it.lng } }
    val stats = remember(points) { tripStatsOf(points) }
    val onColor = MaterialTheme.colorScheme.onBackground
    val subColor = MaterialTheme.colorScheme.onSurfaceVariant

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Text("◀", color = onColor, fontSize = 18.sp) }
            Text(trip?.name ?: "", color = onColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // The header stays; the rest scrolls.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            trip?.let { Text(formatDate(it.startedAt), color = subColor, fontSize = 13.sp) }

            TrackMap(
                track = track,
                accentColor = MaterialTheme.colorScheme.primary.toArgb(),
                finishColor = MaterialTheme.colorScheme.secondary.toArgb(),
                modifier = Modifier.fillMaxWidth().height(260.dp).padding(vertical = 8.dp),
            )

            Column(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                    .padding(12.dp)
            ) {
                StatLine("Расстояние", "%.2f км".format(stats.distanceM / 1000))
                val min = stats.durationMs / 60_000
                StatLine("Время", "%d:%02d".format(min / 60, min % 60))
                StatLine("Набор высоты", "%.0f м".format(stats.gainM))
                // Speeds are m/s; 3.6 turns them into km/h.
                StatLine("Макс. скорость", "%.1f км/ч".format(stats.maxSpeed * 3.6))
                StatLine("Средняя скорость", "%.1f км/ч".format(stats.avgSpeedMs * 3.6))
                StatLine("Точек", stats.count.toString())
            }

            if (segments.isNotEmpty()) {
                Text("Сегменты", color = onColor, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                for (s in segments) {
                    val end = s.endedAt?.let { formatDate(it) } ?: "идёт"
                    Text("${s.name} · ${formatDate(s.startedAt)} – $end", color = subColor, fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 2.dp))
                }
            }

            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { renaming = true }) { Text("Переименовать") }
                OutlinedButton(onClick = {
                    val t = trip ?: return@OutlinedButton
                    // Main explicitly: the Toast and the chooser need the main thread after the IO part.
                    scope.launch(Dispatchers.Main) {
                        // File writing stays off the main thread.
                        val uri = withContext(Dispatchers.IO) { exportTripGpx(t, dao, context) }
                        if (uri == null) {
                            Toast.makeText(context, "В поездке нет точек", Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("application/gpx+xml")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(send, "Поделиться GPX"))
                    }
                }) { Text("GPX") }
                OutlinedButton(onClick = {
                    scope.launch {
                        softDeleteTripAndUpload(dao, tripId, context)
                        onBack()
                    }
                }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    if (renaming) {
        val current = trip?.name ?: ""
        var name by remember { mutableStateOf(current) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            title = { Text("Название поездки") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = {
                val newName = name.trim().ifBlank { current }; renaming = false
                scope.launch { renameTripOnDao(dao, tripId, newName) }
            }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("Отмена") } },
        )
    }
}

@Composable
private fun StatLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
    }
}
