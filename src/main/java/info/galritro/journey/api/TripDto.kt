package info.galritro.journey.api

import kotlinx.serialization.Serializable

/**
 * Wire form of one trip.
 */
@Serializable
data class TripDto(
    val uuid: String,
    val parent_uuid: String? = null,
    val name: String,
    val started_at: Long,
    val ended_at: Long? = null,
    val distance_m: Double = 0.0,
    val shared: String? = null,
)
