package info.galritro.journey.ui.record

import android.location.GnssStatus
import info.galritro.journey.recording.RecordingState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/**
 * Колбэк статуса GNSS: число спутников уходит в общий [Ref] (его читает
 * приемник фиксов) и сразу в живую телеметрию RecordingState.
 */
internal class SatelliteCountCallback(
    private val sats: Ref.ObjectRef<Int?>,
) : GnssStatus.Callback() {
    /**
     * The count is stored before the live update, so the next location fix can fall back on it
     * even if the telemetry state is later overwritten.
     */
    override fun onSatelliteStatusChanged(status: GnssStatus) {
        val n = status.satelliteCount
        sats.element = n
        RecordingState.live.update { it.copy(satellites = n) }
    }
}
