package info.galritro.journey.ui.onboarding

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Below API 33 there is no notification permission to ask for. */
private val permissions = if (Build.VERSION.SDK_INT >= 33) {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
} else {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Первый запуск: приветствие, затем шаг разрешений (геолокация и, с API 33, уведомления). Оба
 * исхода шага (ответ на запрос или «Пропустить») завершают онбординг через [onFinish].
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    var step by remember { mutableIntStateOf(0) }
    val askPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onFinish() }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, androidx.compose.ui.Alignment.CenterVertically),
    ) {
        if (step == 0) {
            Text("Journey", color = MaterialTheme.colorScheme.primary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Text(
                "Записывает поездки: трек, скорость, высоту и датчики; показывает их на карте и " +
                    "выгружает на сервер.",
                color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp,
            )
            Button(onClick = { step = 1 }, modifier = Modifier.fillMaxWidth(),
                content = OnboardingButtonLabels.startLabel)
        } else {
            Text("Геолокация", color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                "Чтобы записывать трек, приложению нужен доступ к точному местоположению; " +
                    "уведомления сообщат о новой версии.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp,
            )
            Button(onClick = { askPermissions.launch(permissions) },
                modifier = Modifier.fillMaxWidth(), content = OnboardingButtonLabels.allowLabel)
            TextButton(onClick = onFinish, modifier = Modifier.fillMaxWidth(),
                content = OnboardingButtonLabels.skipLabel)
        }
    }
}
