/*
 * Declares the queries run against trips and track_points, and Room generates their
 * implementation. Trips form two levels: a journey has a null parentId, and its segments point to
 * it through parentId. A trip whose endedAt is null is still open. Deleted trips stay in the table
 * with the deleted flag set, so most trip reads filter on deleted = 0. Points carry an uploaded
 * flag that unsyncedPoints reads and that markUploaded or markTripPointsUploaded sets.
 */
package info.galritro.journey.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface JourneyDao {

    @Insert
    suspend fun insertTrip(trip: Trip): Long

    /**
     * Does not filter on deleted, so a trip in the trash is still returned by id.
     */
    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun getTrip(id: Long): Trip?

    @Query("SELECT * FROM trips WHERE id = :id")
    fun observeTrip(id: Long): Flow<Trip?>

    /** Верхнеуровневые поездки, не в корзине. */
    @Query("SELECT * FROM trips WHERE deleted = 0 AND parentId IS NULL ORDER BY startedAt DESC")
    fun observeTrips(): Flow<List<Trip>>

    /**
     * Ascending order lists segments in the order they began, unlike the newest-first lists.
     */
    @Query("SELECT * FROM trips WHERE parentId = :parentId AND deleted = 0 ORDER BY startedAt ASC")
    suspend fun getChildren(parentId: Long): List<Trip>

    /** Активный (ещё идущий) journey-контейнер, если есть. */
    @Query("SELECT * FROM trips WHERE parentId IS NULL AND endedAt IS NULL AND deleted = 0 ORDER BY startedAt DESC LIMIT 1")
    suspend fun openJourney(): Trip?

    @Query("SELECT * FROM trips WHERE parentId = :journeyId AND endedAt IS NULL AND deleted = 0 ORDER BY startedAt DESC LIMIT 1")
    suspend fun openSegment(journeyId: Long): Trip?

    @Query("UPDATE trips SET name = :name WHERE id = :id")
    suspend fun renameTrip(id: Long, name: String)

    @Query("UPDATE trips SET endedAt = :endedAt WHERE id = :id")
    suspend fun finishTrip(id: Long, endedAt: Long)

    /**
     * One statement flags the trip and its direct children only. Resetting deletedSynced puts the
     * deletion back into pendingDeletions.
     */
    @Query("UPDATE trips SET deleted = 1, deletedSynced = 0 WHERE id = :id OR parentId = :id")
    suspend fun softDeleteTripWithChildren(id: Long)

    @Query("UPDATE trips SET uuid = :uuid WHERE id = :id")
    suspend fun setTripUuid(id: Long, uuid: String)

    /** Все незалитые точки. */
    @Query("SELECT * FROM track_points WHERE uploaded = 0 ORDER BY recordedAt LIMIT :limit")
    suspend fun unsyncedPoints(limit: Int): List<TrackPoint>

    @Query("UPDATE track_points SET uploaded = 1 WHERE tripId = :tripId")
    suspend fun markTripPointsUploaded(tripId: Long)

    @Insert
    suspend fun insertPoint(point: TrackPoint)

    /**
     * Results map onto TripPoint rather than onto the TrackPoint entity.
     */
    @Query("SELECT * FROM track_points WHERE tripId = :tripId ORDER BY recordedAt")
    suspend fun getTripPoints(tripId: Long): List<TripPoint>

    @Query("SELECT * FROM track_points WHERE tripId = :tripId ORDER BY recordedAt")
    fun observeTripPoints(tripId: Long): Flow<List<TripPoint>>

    /** Точки journey и его сегментов за интервал. */
    @Query("SELECT * FROM track_points WHERE tripId IN (SELECT id FROM trips WHERE id = :journeyId OR parentId = :journeyId) AND recordedAt BETWEEN :from AND :to ORDER BY recordedAt")
    fun observePointsInRange(journeyId: Long, from: Long, to: Long): Flow<List<TripPoint>>

    /**
     * BETWEEN includes both ends, so with from=1000 and to=2000 points at exactly 1000 and 2000
     * are returned. The subquery covers the journey's own id plus its direct segments, whether or
     * not they are deleted.
     */
    @Query("SELECT * FROM track_points WHERE tripId IN (SELECT id FROM trips WHERE id = :journeyId OR parentId = :journeyId) AND recordedAt BETWEEN :from AND :to ORDER BY recordedAt")
    suspend fun getPointsInRange(journeyId: Long, from: Long, to: Long): List<TripPoint>

    /**
     * Passing null clears the token.
     */
    @Query("UPDATE trips SET shared = :token WHERE id = :id")
    suspend fun setTripShared(id: Long, token: String?)

    /**
     * Setting deletedSynced removes these rows from pendingDeletions.
     */
    @Query("UPDATE trips SET deletedSynced = 1 WHERE id IN (:ids)")
    suspend fun markDeletionsSynced(ids: List<Long>)

    @Query("SELECT * FROM trips WHERE id IN (:ids) AND deleted = 0")
    suspend fun tripsByIds(ids: List<Long>): List<Trip>

    @Query("UPDATE track_points SET uploaded = 1 WHERE id IN (:ids)")
    suspend fun markUploaded(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM track_points WHERE tripId = :tripId")
    suspend fun pointCount(tripId: Long): Int

    @Query("SELECT * FROM trips WHERE deleted = 1 AND deletedSynced = 0")
    suspend fun pendingDeletions(): List<Trip>

    /** Поездки с числом точек. */
    @Query("""
        SELECT t.*, IFNULL(p.c, 0) AS pointCount
        FROM trips t
        LEFT JOIN (SELECT tripId, COUNT(*) AS c FROM track_points GROUP BY tripId) p ON p.tripId = t.id
        WHERE t.deleted = 0
        ORDER BY t.startedAt DESC
    """)
    /**
     * The LEFT JOIN with IFNULL keeps trips that have no points and gives them a pointCount of 0
     * instead of dropping them. parentId is not filtered, so segments appear here, unlike in
     * observeTrips.
     */
    fun observeTripStats(): Flow<List<TripWithStats>>

    /** Незавершённые поездки. */
    @Query("SELECT * FROM trips WHERE endedAt IS NULL AND deleted = 0 ORDER BY startedAt DESC")
    suspend fun activeTrips(): List<Trip>

    /** Координаты трека для карты. */
    @Query("""
        SELECT lat, lng FROM track_points
        WHERE tripId = :tripId
        ORDER BY recordedAt
    """)
    /**
     * Selects only lat and lng, which Room maps by column name onto LatLngRow.
     */
    fun observeTrack(tripId: Long): Flow<List<LatLngRow>>
}
