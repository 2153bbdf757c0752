/*
 * Holds ready-made content lambdas for onboarding buttons, each drawing one fixed text label in
 * RowScope with colors taken from the current MaterialTheme.
 */
package info.galritro.journey.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object OnboardingButtonLabels {

    @JvmField
    val skipLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Пропустить",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Start and allow share one style; onPrimary text is meant to sit on a primary-filled button.
     */
    @JvmField
    val startLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Начать",
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    @JvmField
    val allowLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Разрешить",
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
