package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Disposable-effect body for the region picker, held as a class; it passes its captured values
 * straight to regionPickerEffect along with the effect scope.
 */
class RegionPickerScreenLambda3(
    private val context: Context,
    private val pair: Pair<*, *>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        regionPickerEffect(context, pair, state1, state2, state3, effectScope)
}
