/*
 * Turns each location fix into an update of the shared live telemetry in RecordingState. Speed
 * comes from the fix itself or, when the fix has none, from the distance and time since the
 * previous fix. The previous fix and the latest satellite count live in Ref holders supplied by
 * the caller; the satellite holder is written by SatelliteCountCallback, so each fix carries
 * whatever count arrived last. Fields a fix lacks keep their previous values.
 */
package info.galritro.journey.ui.record

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import info.galritro.journey.recording.RecordingState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/** Приемник навигационных фиксов для живой телеметрии RecordingState. */
internal class LiveLocationListener(
    private val prevLoc: Ref.ObjectRef<Location?>,
    private val sats: Ref.ObjectRef<Int?>,
) : LocationListener {

        override fun onLocationChanged(loc: Location) {
            // Wall-clock receipt time, kept apart from loc.time, which is the fix's own timestamp.
            RecordingState.lastFixAt.value = System.currentTimeMillis()
            val now = loc.time
            // Скорость: явная из фикса, иначе — смещение от прошлого фикса / шаг по времени
            val computedSpeed = if (loc.hasSpeed()) {
                loc.speed
            } else {
                val last = prevLoc.element
                // With no previous fix, or a timestamp that did not advance, speed stays null,
                // which avoids dividing by zero or a negative interval.
                if (last != null && now > last.time) {
                    // For example, 50 m covered in 5000 ms gives 50 / 5 = 10 m/s.
                    last.distanceTo(loc) / ((now - last.time) / 1000f)
                } else null
            }
            // Stored after the speed calculation, even when the fix has its own speed, so the next
            // fix is measured against this one.
            prevLoc.element = loc
            RecordingState.live.update {
                it.copy(
                    time = now,
                    lat = loc.latitude,
                    lng = loc.longitude,
                    altitude = if (loc.hasAltitude()) loc.altitude else it.altitude,
                    speed = computedSpeed ?: it.speed,
                    bearing = if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1f) {
                        // Bearing is accepted only when the fix reports a speed above 1 m/s;
                        // otherwise the previous bearing is kept.
                        loc.bearing
                    } else {
                        it.bearing
                    },
                    accuracy = if (loc.hasAccuracy()) loc.accuracy else it.accuracy,
                    satellites = sats.element ?: it.satellites,
                )
            }
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) = Unit

        @Deprecated("deprecated in API 29")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }
