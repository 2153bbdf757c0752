/*
 * Holds two ready-made composable labels typed as RowScope content, so either can be passed
 * directly as a Row-based slot, such as a Material 3 button's content.
 */
package info.galritro.journey.ui.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object RecordButtonLabels {
    /**
     * Uses the theme's secondary colour and leaves the font size unset, so it takes the
     * surrounding text size.
     */
    internal val finishTripLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Завершить поездку",
            color = MaterialTheme.colorScheme.secondary,
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Uses onPrimary, the colour meant for content on primary-coloured surfaces, and fixes the
     * size at 16 sp.
     */
    internal val startTripLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Начать поездку",
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
