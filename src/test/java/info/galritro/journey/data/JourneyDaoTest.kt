/*
 * Tests the Room DAO through AppDatabase.get on the test application context. It covers reading
 * trips and points back, child and time ordering, inclusive range queries, observed statistics,
 * opening a hand-built version 1 database file, soft deletion and upload marks. Each test inserts
 * its own rows and assumes it starts from an empty database.
 */
package info.galritro.journey.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class JourneyDaoTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private val dao get() = AppDatabase.get(context).dao()

    /**
     * Only the trip and the time vary. The coordinates are fixed, and the optional sensor fields
     * stay unset.
     */
    private fun point(tripId: Long, at: Long) = TrackPoint(tripId = tripId, recordedAt = at, lat = 55.0, lng = 37.0)

    @Test
    fun journeySegmentsAndPointsReadBackAndRangeTakesBothEndsAndSegments() = runBlocking {
        val journey = dao.insertTrip(Trip(name = "J", startedAt = 1000))
        // The two segments are inserted in reverse order of start time, so the child ordering
        // checked below cannot come from insertion order.
        val late = dao.insertTrip(Trip(parentId = journey, name = "S1", startedAt = 1500))
        val early = dao.insertTrip(Trip(parentId = journey, name = "S2", startedAt = 1200, endedAt = 1400))
        // K has a point in the same time range as the journey; the range checks must not pick it
        // up.
        val other = dao.insertTrip(Trip(name = "K", startedAt = 1000))
        val full = TrackPoint(
            tripId = journey, recordedAt = 1000, lat = 55.75, lng = 37.62, altitude = 150.5, accuracy = 4.5f,
            speed = 1.25f, bearing = 90f, satellites = 9, pitch = -2.5f, roll = 3.5f, azimuth = 180.25f, pressure = 1013.25f,
        )
        dao.insertPoint(full)
        // This point at 900 is inserted after the one at 1000, so the read below shows sorting by
        // recordedAt.
        dao.insertPoint(point(journey, 900))
        dao.insertPoint(point(late, 2000))
        dao.insertPoint(point(early, 1500))
        dao.insertPoint(point(late, 2001))
        dao.insertPoint(point(other, 1500))

        // Children come back by start time: S2 at 1200 comes before S1 at 1500.
        assertEquals(listOf("S2", "S1"), dao.getChildren(journey).map { it.name })
        assertEquals(Trip(id = early, parentId = journey, name = "S2", startedAt = 1200, endedAt = 1400), dao.getTrip(early))
        val points = dao.getTripPoints(journey)
        // getTripPoints returns only points stored under the journey id itself (900 and 1000); the
        // segments' points are excluded.
        assertEquals(listOf(900L, 1000L), points.map { it.recordedAt })
        with(full) {
            assertEquals(
                TripPoint(points[1].id, tripId, recordedAt, lat, lng, altitude, accuracy, speed, bearing, satellites, pitch, roll, azimuth, pressure, false),
                points[1],
            )
        }
        // The helper leaves altitude unset, so it reads back as null rather than zero.
        assertEquals(null, points[0].altitude)
        // The range is inclusive at both ends and also takes the segments' points. 1000 (journey),
        // 1500 (S2) and 2000 (S1) qualify. 900, 2001 and K's 1500 do not.
        assertEquals(listOf(1000L, 1500L, 2000L), dao.getPointsInRange(journey, 1000, 2000).map { it.recordedAt })
        assertEquals(listOf(1000L, 1500L, 2000L), dao.observePointsInRange(journey, 1000, 2000).first().map { it.recordedAt })
    }

    @Test
    fun tripStatsGiveZeroPointsAndEmitAgainAfterWrite() = runBlocking {
        val trip = dao.insertTrip(Trip(name = "T", startedAt = 1))
        // An unlimited channel means the collector never suspends on send while the test is
        // between receives.
        val seen = Channel<List<TripWithStats>>(Channel.UNLIMITED)
        // Collecting on IO keeps runBlocking's own thread free to receive and to insert.
        val job = launch(Dispatchers.IO) { dao.observeTripStats().collect { seen.send(it) } }
        try {
            // A trip with no points still appears, with a count of 0 rather than being left out.
            assertEquals(listOf(0), withTimeout(5000) { seen.receive() }.map { it.pointCount })
            dao.insertPoint(point(trip, 5))
            val next = withTimeout(5000) { seen.receive() }
            // A point insert makes the observed query emit again with the new count.
            assertEquals(listOf(trip to 1), next.map { it.trip.id to it.pointCount })
        } finally {
            job.cancel()
        }
    }

    @Test
    fun versionOneDatabaseOpensAfterMigrationWithItsRows() = runBlocking {
        // The file name must be the one AppDatabase opens, so Room finds this file instead of
        // creating its own.
        val file = context.getDatabasePath("journey.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE trips (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, parentId INTEGER, name TEXT NOT NULL, startedAt INTEGER NOT NULL, endedAt INTEGER)")
            execSQL("CREATE TABLE track_points (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tripId INTEGER NOT NULL, recordedAt INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, altitude REAL, accuracy REAL, speed REAL, bearing REAL, satellites INTEGER, pitch REAL, roll REAL, azimuth REAL, pressure REAL, uploaded INTEGER NOT NULL)")
            // An explicit id of 7 lets the test look the row up after migration.
            execSQL("INSERT INTO trips (id, name, startedAt, endedAt) VALUES (7, 'old', 100, 200)")
            execSQL("INSERT INTO track_points (tripId, recordedAt, lat, lng, uploaded) VALUES (7, 150, 1.5, 2.5, 1)")
            // Setting user_version to 1 makes Room treat the file as schema version 1 and migrate
            // it on open.
            version = 1
            close()
        }

        assertEquals(Trip(id = 7, name = "old", startedAt = 100, endedAt = 200), dao.getTrip(7))
        // The stored integer 1 reads back as uploaded = true.
        assertEquals(listOf(true), dao.getTripPoints(7).map { it.uploaded })
        dao.insertPoint(point(7, 160))
        // Inserting after the migration works, and the count covers the old row and the new one.
        assertEquals(2, dao.pointCount(7))
    }

    @Test
    fun softDeleteQueuesJourneyAndSegmentsAndMarkUploadedKeepsLaterPoints() = runBlocking {
        val journey = dao.insertTrip(Trip(name = "J", startedAt = 1))
        val segment = dao.insertTrip(Trip(parentId = journey, name = "S", startedAt = 2))
        // N is a grandchild of J, used to show how far the soft delete reaches.
        val nested = dao.insertTrip(Trip(parentId = segment, name = "N", startedAt = 3))
        val kept = dao.insertTrip(Trip(name = "K", startedAt = 4))

        dao.softDeleteTripWithChildren(journey)
        // Only K is still listed after the delete.
        assertEquals(listOf(kept), dao.observeTrips().first().map { it.id })
        assertEquals(emptyList<Trip>(), dao.getChildren(journey))
        // N is one level further down and stays visible under S.
        assertEquals(listOf(nested), dao.getChildren(segment).map { it.id })
        // The ids are sorted because pendingDeletions gives no order this test relies on.
        assertEquals(listOf(journey, segment), dao.pendingDeletions().map { it.id }.sorted())
        // An empty list must go through without error and leave both deletions pending.
        dao.markDeletionsSynced(emptyList())
        dao.markDeletionsSynced(listOf(journey))
        assertEquals(listOf(segment), dao.pendingDeletions().map { it.id })

        dao.insertPoint(point(kept, 1))
        dao.insertPoint(point(kept, 2))
        // The batch is taken before the point at 3 exists. markUploaded marks only the listed ids,
        // so that later point stays unsynced.
        val batch = dao.unsyncedPoints(500)
        dao.insertPoint(point(kept, 3))
        dao.markUploaded(batch.map { it.id })
        assertEquals(listOf(3L), dao.unsyncedPoints(500).map { it.recordedAt })
    }
}
