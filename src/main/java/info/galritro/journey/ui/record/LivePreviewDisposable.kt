/*
 * Detaches the sensor, location and GNSS-status listeners when the Compose effect leaves
 * composition.
 */
package info.galritro.journey.ui.record

import android.hardware.SensorManager
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

/** Отписка слушателей при выходе из композиции. */
internal class LivePreviewDisposable(
    private val sm: SensorManager?,
    private val sensorListener: LiveSensorListener,
    private val lm: LocationManager?,
    private val locListener: LiveLocationListener,
    private val gnss: SatelliteCountCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // A null manager skips its step.
        sm?.unregisterListener(sensorListener)
        // Each removal has its own try, so an exception from one still lets the next run.
        try { lm?.removeUpdates(locListener) } catch (_: Exception) {}
        try { lm?.unregisterGnssStatusCallback(gnss) } catch (_: Exception) {}
    }
}
