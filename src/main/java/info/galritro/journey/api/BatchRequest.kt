package info.galritro.journey.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One upload: trips to create or update, points, and uuids of trips deleted on the device.
 */
@Serializable
data class BatchRequest(
    val trips: List<TripDto> = emptyList(),
    val points: List<PointDto> = emptyList(),
    @SerialName("deleted_trip_uuids") val deletedTripUuids: List<String> = emptyList(),
)
