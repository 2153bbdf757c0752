/*
 * Restarts the recording service for a journey still open in the database, provided fine location
 * is granted and recording is not already running.
 */
package info.galritro.journey

import androidx.core.content.ContextCompat
import info.galritro.journey.data.AppDatabase
import info.galritro.journey.recording.RecordingService
import info.galritro.journey.recording.RecordingState

internal suspend fun MainActivity.resumeRecordingIfOpen() {
    // Requires fine location permission.
    val hasFine = ContextCompat.checkSelfPermission(
        this, android.Manifest.permission.ACCESS_FINE_LOCATION,
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    if (!hasFine) return
    if (RecordingState.isRecording.value) return // service already running
    // Only whether an open journey exists matters here, and null stops the resume.
    AppDatabase.get(this).dao().openJourney() ?: return
    // Resume recording for the still-open journey.
    RecordingService.resume(this)
}
