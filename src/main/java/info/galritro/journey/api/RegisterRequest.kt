/*
 * Serializable record keyed by uuid; platform defaults to android, while name, model and
 * os_version default to null.
 */
package info.galritro.journey.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val uuid: String,
    val name: String? = null,
    val platform: String = "android",
    val model: String? = null,
    val os_version: String? = null,
)
