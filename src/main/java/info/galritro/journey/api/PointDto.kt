package info.galritro.journey.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire form of one track point; trip_uuid names the trip it belongs to.
 */
@Serializable
data class PointDto(
    @SerialName("trip_uuid") val tripUuid: String,
    @SerialName("recorded_at") val recordedAt: Long,
    val lat: Double,
    val lng: Double,
    val altitude: Double? = null,
    val accuracy: Float? = null,
    val speed: Float? = null,
    val bearing: Float? = null,
    val satellites: Int? = null,
    val pitch: Float? = null,
    val roll: Float? = null,
    val azimuth: Float? = null,
    val pressure: Float? = null,
)
