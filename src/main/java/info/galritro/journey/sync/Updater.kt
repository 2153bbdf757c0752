package info.galritro.journey.sync

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import info.galritro.journey.JourneyApp
import info.galritro.journey.R
import info.galritro.journey.api.ApiClient
import info.galritro.journey.api.LatestResponse

object Updater {
    const val NOTIFICATION_ID = 2001

    /**
     * Posts a notification when the API offers a newer version_code than the installed one. A
     * failed request, an equal or older version or a denied notification permission posts nothing.
     */
    suspend fun check(context: Context) {
        val latest: LatestResponse = try {
            ApiClient.create(null).latest()
        } catch (e: Exception) {
            return
        }
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (latest.version_code <= PackageInfoCompat.getLongVersionCode(info)) return
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val open = PendingIntent.getActivity(
            context, 0, Intent(Intent.ACTION_VIEW, Uri.parse(latest.url)), PendingIntent.FLAG_IMMUTABLE,
        )
        val text = latest.changelog ?: "Нажми, чтобы скачать"
        val notification = NotificationCompat.Builder(context, JourneyApp.CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.ic_stat_journey)
            .setContentTitle("Доступна версия ${latest.version_name}")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
