/*
 * Defines one trips row, either a journey (null parentId) or a segment of one. A null endedAt
 * means it is still open, and id 0 lets Room assign the key.
 */
package info.galritro.journey.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trips")
data class Trip(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val parentId: Long? = null,
    val uuid: String = "",
    val name: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val deleted: Boolean = false,
    val deletedSynced: Boolean = false,
    /** Share token. null = не шарится. */
    val shared: String? = null,
)
