package info.galritro.journey

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the view's keep-screen-on flag when the effect is disposed.
 */
internal class KeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    /**
     * Only clears the flag; setting it on is left to whoever creates this effect.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
