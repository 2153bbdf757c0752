/*
 * Ends a MapLibre MapView's lifecycle when its Compose effect is disposed, calling pause, stop and
 * destroy in that order.
 */
package info.galritro.journey.ui.offline

import androidx.compose.runtime.DisposableEffectResult
import org.maplibre.android.maps.MapView

class MapViewDisposer(private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
