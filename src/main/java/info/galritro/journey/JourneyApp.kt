/*
 * Sets up process-wide state when the application starts. It registers the recording and updates
 * notification channels, then schedules the background upload and update-check workers. The upload
 * period is read from persisted settings before scheduling, so the stored value is used.
 */
package info.galritro.journey

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import info.galritro.journey.prefs.AppSettings
import info.galritro.journey.sync.UpdateCheckWorker
import info.galritro.journey.sync.UploadWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class JourneyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_RECORDING,
                getString(R.string.notif_channel_recording),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_UPDATES,
                getString(R.string.notif_channel_updates),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
        // Schedule the upload worker with the persisted period, then the update checks.
        val periodMin = runBlocking {
            // runBlocking stalls the main thread until the first stored value arrives, and first()
            // takes only that value, so later changes are not picked up here.
            AppSettings.get(this@JourneyApp).uploadPeriodMin.first()
        }
        UploadWorker.schedulePeriodic(this, periodMin)
        UpdateCheckWorker.schedule(this)
    }

    companion object {
        /**
         * Notifications must be posted with these exact ids to reach the channels created in
         * onCreate.
         */
        const val CHANNEL_RECORDING = "recording"
        const val CHANNEL_UPDATES = "updates"
    }
}
