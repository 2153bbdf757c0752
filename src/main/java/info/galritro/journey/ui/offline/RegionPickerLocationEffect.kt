/*
 * Wraps regionPickerEffect in a function object so it can be passed to DisposableEffect. The
 * object holds the context, the start viewport and the shared map, style and last-known-location
 * states, and forwards them together with the effect scope.
 */
package info.galritro.journey.ui.offline

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

class RegionPickerLocationEffect(
    private val context: Context,
    private val startViewport: Pair<LatLng, Boolean>,
    private val mapState: MutableState<MapLibreMap?>,
    private val styleState: MutableState<Style?>,
    private val lastKnownState: MutableState<LatLng?>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Each call returns whatever regionPickerEffect returns as the dispose handle.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        regionPickerEffect(context, startViewport, mapState, styleState, lastKnownState, effectScope)
}
