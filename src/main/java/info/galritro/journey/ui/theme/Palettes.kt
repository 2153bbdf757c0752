package info.galritro.journey.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

// Тёмная схема Material3 из восьми цветов палитры.

internal fun paletteScheme(
    bg: Long,
    panel: Long,
    card: Long,
    line: Long,
    text: Long,
    sub: Long,
    accent: Long,
    mark: Long,
): ColorScheme = darkColorScheme(
    primary = Color(accent),
    onPrimary = Color(0xFF06130C),
    secondary = Color(mark),
    onSecondary = Color(0xFF06130C),
    background = Color(bg),
    onBackground = Color(text),
    surface = Color(panel),
    onSurface = Color(text),
    surfaceVariant = Color(card),
    onSurfaceVariant = Color(sub),
    outline = Color(line),
    outlineVariant = Color(line),
    // error — дефолт Material3
)
