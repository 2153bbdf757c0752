package info.galritro.journey.ui.trip

/**
 * Summary figures for one trip; the names suggest metres and milliseconds.
 */
internal data class TripStats(
    val distanceM: Double,
    val durationMs: Long,
    val gainM: Double,
    val maxSpeed: Float,
    val avgSpeedMs: Double,
    val count: Int,
)
