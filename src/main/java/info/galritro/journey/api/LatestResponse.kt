/*
 * Serializable release record; version_code, version_name and url are required, while absent
 * optional fields decode as null.
 */
package info.galritro.journey.api

import kotlinx.serialization.Serializable

@Serializable
data class LatestResponse(
    val version_code: Long,
    val version_name: String,
    val changelog: String? = null,
    val size: Long? = null,
    val sha256: String? = null,
    val url: String,
    val released_at: String? = null,
)
