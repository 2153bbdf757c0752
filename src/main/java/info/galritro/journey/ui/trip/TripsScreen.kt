package info.galritro.journey.ui.trip

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import info.galritro.journey.data.AppDatabase
import info.galritro.journey.data.JourneyDao
import info.galritro.journey.data.TripWithStats
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Список поездок (journey верхнего уровня, новые сверху) с числом точек и эскизом трека.
 * Нажатие открывает страницу поездки.
 */
@Composable
fun TripsScreen(onOpen: (Long) -> Unit) {
    val context = LocalContext.current
    val dao = remember { AppDatabase.get(context).dao() }
    // The initial null means nothing has been loaded yet, which keeps the empty message from
    // flashing before the first emission.
    val all by remember { dao.observeTripStats() }.collectAsStateWithLifecycle(null)
    // observeTripStats also returns segments; the list shows journeys only.
    val trips = all?.filter { it.trip.parentId == null }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Text(
            "Поездки", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 14.dp),
        )
        // While loading (null), the empty LazyColumn is shown instead of the "no trips" message.
        if (trips != null && trips.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Поездок пока нет.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying by trip id keeps each row's remembered track flow with its own trip when
                // new trips push the list down. The index only picks the sketch colour.
                itemsIndexed(trips.orEmpty(), key = { _, t -> t.trip.id }) { index, t ->
                    TripRow(dao, t, index, onOpen)
                }
            }
        }
    }
}

@Composable
private fun TripRow(dao: JourneyDao, t: TripWithStats, index: Int, onOpen: (Long) -> Unit) {
    // The flow is recreated only when the row's trip id changes. It starts with an empty list, so
    // the sketch draws nothing until the track arrives.
    val track by remember(t.trip.id) { dao.observeTrack(t.trip.id) }.collectAsStateWithLifecycle(emptyList())
    val density = LocalDensity.current
    // Converting through density keeps the stroke and padding the same physical size at every
    // screen density.
    val strokePx = with(density) { 2.dp.toPx() }.toDouble()
    val paddingPx = with(density) { 4.dp.toPx() }.toDouble()
    Row(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .clickable { onOpen(t.trip.id) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(
            Modifier.size(56.dp).background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp)),
            onDraw = TrackSketchDrawer(track, index, strokePx, paddingPx),
        )
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(t.trip.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
            Text(
                "${formatDate(t.trip.startedAt)} · точек: ${t.pointCount}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            )
        }
    }
}

/**
 * A new formatter is made on each call, so no SimpleDateFormat (which is not thread-safe) is
 * shared. It uses the default locale and time zone.
 */
internal fun formatDate(ms: Long): String =
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(ms))
