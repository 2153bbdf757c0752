/*
 * Soft-deletes a trip along with its children, marks the trip's points as uploaded, then asks
 * UploadWorker to upload right away.
 */
package info.galritro.journey.ui.trip

import android.content.Context

import info.galritro.journey.data.JourneyDao
import info.galritro.journey.sync.UploadWorker

internal suspend fun softDeleteTripAndUpload(dao: JourneyDao, tripId: Long, context: Context) {
    dao.softDeleteTripWithChildren(tripId)
    dao.markTripPointsUploaded(tripId)
    UploadWorker.uploadNow(context)
}
