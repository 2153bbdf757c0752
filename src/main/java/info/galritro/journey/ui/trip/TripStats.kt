/*
 * Computes summary figures for a trip from its points: distance, elapsed time, climb, top and
 * average speed, and point count.
 */
package info.galritro.journey.ui.trip

import info.galritro.journey.data.TripPoint
import info.galritro.journey.offline.RegionGeometry
import org.maplibre.android.geometry.LatLng

/**
 * maxSpeed is 0f when no point carries a speed.
 */
internal data class TripStats(
    val distanceM: Double,
    val durationMs: Long,
    val gainM: Double,
    val maxSpeed: Float,
    val avgSpeedMs: Double,
    val count: Int,
)

/**
 * Stats of a trip from its points in recorded order: distance sums the great-circle legs,
 * gain sums only rises between known altitudes, speeds are m/s.
 */
internal fun tripStatsOf(points: List<TripPoint>): TripStats {
    var distance = 0.0
    var gain = 0.0
    var lastAlt: Double? = null
    for (i in points.indices) {
        val p = points[i]
        if (i > 0) distance += RegionGeometry.haversine(
            LatLng(points[i - 1].lat, points[i - 1].lng), LatLng(p.lat, p.lng))
        // A point without altitude still adds distance but is skipped for gain, and lastAlt
        // bridges the gap. For example, altitudes 100, null, 105 give 5 m of gain.
        val alt = p.altitude ?: continue
        val prev = lastAlt
        if (prev != null && alt > prev) gain += alt - prev
        lastAlt = alt
    }
    /**
     * A single point or an empty list gives 0 ms here.
     */
    val durationMs = if (points.isEmpty()) 0L else points.last().recordedAt - points.first().recordedAt
    /**
     * The average speed is 0.0 when no time has passed. Otherwise it is distance over seconds:
     * 1200 m over 600000 ms gives 2.0 m/s.
     */
    return TripStats(
        distanceM = distance,
        durationMs = durationMs,
        gainM = gain,
        maxSpeed = points.mapNotNull { it.speed }.maxOrNull() ?: 0f,
        avgSpeedMs = if (durationMs > 0) distance / (durationMs / 1000.0) else 0.0,
        count = points.size,
    )
}
