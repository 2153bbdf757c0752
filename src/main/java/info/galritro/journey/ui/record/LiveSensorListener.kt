/*
 * Turns pressure and rotation-vector sensor events into updates of the shared live telemetry, and
 * ignores every other sensor type. The caller supplies the rot and orient arrays, and every
 * rotation event reuses them as scratch buffers. They must therefore have lengths that
 * getRotationMatrixFromVector and getOrientation accept: 9 or 16 for the matrix, and 3 for the
 * angles.
 */
package info.galritro.journey.ui.record

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import info.galritro.journey.recording.RecordingState
import kotlinx.coroutines.flow.update

/** Приемник сенсоров для живой телеметрии RecordingState. */
internal class LiveSensorListener(
    private val rot: FloatArray,
    private val orient: FloatArray,
) : SensorEventListener {

        override fun onSensorChanged(e: SensorEvent) {
            when (e.sensor.type) {
                Sensor.TYPE_PRESSURE -> {
                    // For TYPE_PRESSURE, values[0] is in hPa.
                    val hpa = e.values[0]
                    RecordingState.live.update { it.copy(pressure = hpa) }
                }
                Sensor.TYPE_ROTATION_VECTOR -> {
                    SensorManager.getRotationMatrixFromVector(rot, e.values)
                    // orient holds azimuth, pitch and roll in radians, and azimuth runs from −π to
                    // π. So −π/2 becomes −90°, plus 360 gives 270°.
                    SensorManager.getOrientation(rot, orient)
                    // Азимут приводится к 0..360°, тангаж и крен — в градусах
                    val az = ((Math.toDegrees(orient[0].toDouble()) + 360.0) % 360.0).toFloat()
                    val pitchDeg = Math.toDegrees(orient[1].toDouble()).toFloat()
                    val rollDeg = Math.toDegrees(orient[2].toDouble()).toFloat()
                    // All three angles are written in one update, so readers never see a new
                    // azimuth with an old pitch or roll.
                    RecordingState.live.update {
                        it.copy(azimuth = az, pitch = pitchDeg, roll = rollDeg)
                    }
                }
                else -> Unit
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }
