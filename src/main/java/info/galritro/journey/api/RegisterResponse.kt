/*
 * Serializable pair of device_id and token, with server_time defaulting to null when absent.
 */
package info.galritro.journey.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val device_id: Long,
    val token: String,
    val server_time: String? = null,
)
