/*
 * Defines one recorded sample of a trip as a track_points row, linked to its trip by tripId. Only
 * time and position are required. Sensor readings default to null, and uploaded starts as false
 * until it is marked.
 */
package info.galritro.journey.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "track_points")
data class TrackPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tripId: Long,
    val recordedAt: Long,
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
    val uploaded: Boolean = false,
)
