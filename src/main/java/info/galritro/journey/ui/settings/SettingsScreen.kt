package info.galritro.journey.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import info.galritro.journey.prefs.AppSettings
import info.galritro.journey.sync.UploadWorker
import info.galritro.journey.ui.theme.Palette
import kotlinx.coroutines.launch

private val RECORD_PERIODS_SEC = listOf(1, 5, 10, 30)

/** WorkManager runs periodic work at most every 15 minutes. */
private val UPLOAD_PERIODS_MIN = listOf(15, 60, 180, 720)

/** Настройки: палитра, период записи, экран, период выгрузки, id устройства, оффлайн-карты. */
@Composable
fun SettingsScreen(settings: AppSettings, onOfflineMaps: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette by settings.palette.collectAsStateWithLifecycle(Palette.DEFAULT)
    val recordPeriod by settings.recordPeriodSec.collectAsStateWithLifecycle(AppSettings.DEFAULT_RECORD_PERIOD_SEC)
    val keepScreenOn by settings.keepScreenOn.collectAsStateWithLifecycle(false)
    val uploadPeriod by settings.uploadPeriodMin.collectAsStateWithLifecycle(AppSettings.DEFAULT_UPLOAD_PERIOD_MIN)
    val deviceId by produceState<String?>(null) { value = settings.deviceId() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Настройки", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        Section("Палитра")
        Palette.entries.forEach { p ->
            Row(
                Modifier.fillMaxWidth().clickable { scope.launch { settings.setPalette(p) } },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = p == palette, onClick = null)
                Text(p.title, color = MaterialTheme.colorScheme.onSurface)
            }
        }

        Section("Период записи")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RECORD_PERIODS_SEC.forEach { sec ->
                FilterChip(
                    selected = sec == recordPeriod,
                    onClick = { scope.launch { settings.setRecordPeriodSec(sec) } },
                    label = { Text("$sec с") },
                )
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Не выключать экран", color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
            Switch(checked = keepScreenOn, onCheckedChange = { v -> scope.launch { settings.setKeepScreenOn(v) } })
        }

        Section("Период выгрузки")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            UPLOAD_PERIODS_MIN.forEach { min ->
                FilterChip(
                    selected = min == uploadPeriod,
                    onClick = {
                        scope.launch {
                            settings.setUploadPeriodMin(min)
                            UploadWorker.schedulePeriodic(context, min)
                        }
                    },
                    label = { Text("$min мин") },
                )
            }
        }

        Section("Устройство")
        Text(
            deviceId ?: "…",
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)).padding(8.dp),
        )

        Button(onClick = onOfflineMaps, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Оффлайн-карты") }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 8.dp))
}
