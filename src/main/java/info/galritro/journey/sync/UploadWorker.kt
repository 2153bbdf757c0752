package info.galritro.journey.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Выгрузка незалитых поездок и точек; при ошибке WorkManager повторит позже. */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        SyncRepository(applicationContext).uploadPending()
        Result.success()
    } catch (e: Exception) {
        Result.retry()
    }

    companion object {
        const val PERIODIC_WORK = "upload_periodic"
        const val NOW_WORK = "upload_now"

        private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** UPDATE keeps one periodic work and gives it the new period. */
        fun schedulePeriodic(context: Context, periodMin: Int) {
            val request = PeriodicWorkRequestBuilder<UploadWorker>(periodMin.toLong(), TimeUnit.MINUTES)
                .setConstraints(network)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        fun uploadNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<UploadWorker>().setConstraints(network).build()
            WorkManager.getInstance(context).enqueueUniqueWork(NOW_WORK, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
