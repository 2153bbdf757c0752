/*
 * Gathers a trip's recorded points into named GPX tracks and writes them with GpxExporter. It
 * returns the resulting Uri, or null when no track has any points.
 */
package info.galritro.journey.ui.trip

import android.content.Context
import android.net.Uri

import info.galritro.journey.data.JourneyDao
import info.galritro.journey.data.Trip
import info.galritro.journey.gpx.GpxExporter

internal suspend fun exportTripGpx(trip: Trip, dao: JourneyDao, context: Context): Uri? {
    val tracks = mutableListOf<GpxExporter.Track>()

    // A child trip's points are stored under its parent's id. The query therefore uses the parent
    // id and this trip's own time window.
    val rangeTripId = trip.parentId ?: trip.id
    // A trip with no end time reads every point up to Long.MAX_VALUE.
    val endMs = trip.endedAt ?: Long.MAX_VALUE
    val ownPts = dao.getPointsInRange(rangeTripId, trip.startedAt, endMs)
    if (ownPts.isNotEmpty()) tracks.add(GpxExporter.Track(trip.name, ownPts))

    // Only a top-level trip adds one more track for each child that is not deleted.
    if (trip.parentId == null) {
        val children = dao.getChildren(trip.id).filter { !it.deleted }
        for (child in children) {
            val cEndMs = child.endedAt ?: Long.MAX_VALUE
            val pts = dao.getPointsInRange(trip.id, child.startedAt, cEndMs)
            if (pts.isNotEmpty()) tracks.add(GpxExporter.Track(child.name, pts))
        }
    }

    if (tracks.isEmpty()) return null
    return GpxExporter.export(context, GpxExporter.safeFileName(trip.name), tracks)
}
