package info.galritro.journey.data

/**
 * A track_points row as the point queries return it; field names and types follow the columns.
 */
data class TripPoint(
    val id: Long,
    val tripId: Long,
    val recordedAt: Long,
    val lat: Double,
    val lng: Double,
    val altitude: Double?,
    val accuracy: Float?,
    val speed: Float?,
    val bearing: Float?,
    val satellites: Int?,
    val pitch: Float?,
    val roll: Float?,
    val azimuth: Float?,
    val pressure: Float?,
    val uploaded: Boolean,
)
