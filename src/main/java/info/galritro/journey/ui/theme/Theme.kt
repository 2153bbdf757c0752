package info.galritro.journey.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Тема приложения: цветовая схема выбранной палитры и типографика
 * Material3 по умолчанию.
 */
@Composable
fun JourneyTheme(
    palette: Palette = Palette.DEFAULT,
    content: @Composable () -> Unit,
) {
    // Only the color scheme varies; typography is always the Material3 default.
    MaterialTheme(
        colorScheme = palette.scheme,
        typography = Typography(),
        content = content,
    )
}
