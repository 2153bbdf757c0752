/*
 * Stops location updates for one listener when its Compose disposable effect ends; with a null
 * manager, disposal does nothing.
 */
package info.galritro.journey.ui.offline

import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class LocationUpdatesDisposer(
    private val scope: DisposableEffectScope,
    private val manager: LocationManager?,
    private val listener: LocationListener,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching catches any exception from removeUpdates, so dispose never throws.
        scope.runCatching {
            manager?.removeUpdates(listener)
        }
    }
}
