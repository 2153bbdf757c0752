/*
 * Hosts the Compose UI. Settings are obtained once and kept across recompositions, and their
 * palette and onboarding flows are collected with lifecycle awareness to drive the theme and
 * JourneyContent.
 */
package info.galritro.journey

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import info.galritro.journey.prefs.AppSettings
import info.galritro.journey.ui.theme.JourneyTheme
import info.galritro.journey.ui.theme.Palette

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val settings = remember { AppSettings.get(this) }
            // The scope is cancelled when this composition leaves, so any work launched in it
            // stops too.
            val scope = rememberCoroutineScope()
            // Palette.DEFAULT is shown until the stored palette is first emitted.
            val palette by settings.palette.collectAsStateWithLifecycle(Palette.DEFAULT)
            // A null value means the stored flag has not loaded yet, which is distinct from false.
            val onboardingDone by settings.onboardingDone.collectAsStateWithLifecycle(null)
            JourneyTheme(palette = palette) {
                JourneyContent(settings, this, scope, onboardingDone)
            }
        }
    }
}
