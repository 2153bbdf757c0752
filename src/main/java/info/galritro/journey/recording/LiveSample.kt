/*
 * Holds one snapshot of location and sensor readings; every field defaults to null, so a reading
 * not yet received stays null instead of zero.
 */
package info.galritro.journey.recording

data class LiveSample(
    val time: Long? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val altitude: Double? = null,
    val speed: Float? = null,
    val bearing: Float? = null,
    val accuracy: Float? = null,
    val satellites: Int? = null,
    val pitch: Float? = null,
    val roll: Float? = null,
    val azimuth: Float? = null,
    val pressure: Float? = null
)
