/*
 * Runs UploadWorker.doWork directly through TestListenableWorkerBuilder against the local stub.
 * The stub records trips by uuid, points by trip uuid, the registration count and deleted uuids,
 * and can refuse every call. Each test builds journeys through the DAO, uploads, and compares the
 * stub's records and the local sync state. setUp points ApiClient at the stub before any worker
 * runs.
 */
package info.galritro.journey.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import info.galritro.journey.api.ApiClient
import info.galritro.journey.data.AppDatabase
import info.galritro.journey.data.JourneyDao
import info.galritro.journey.data.TrackPoint
import info.galritro.journey.data.Trip
import info.galritro.journey.prefs.AppSettings
import info.galritro.journey.stub.ApiStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UploadWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = ApiStubServer().start()
    private lateinit var dao: JourneyDao

    @Before
    fun setUp() {
        ApiClient.baseUrl = server.baseUrl
        dao = AppDatabase.get(ctx).dao()
    }

    @After
    fun tearDown() {
        server.stop()
        // Closing the database after each test keeps its connection from outliving the test.
        AppDatabase.get(ctx).close()
    }

    private fun upload() = runBlocking { TestListenableWorkerBuilder<UploadWorker>(ctx).build().doWork() }

    /** A journey with one segment and [n] points under the journey's id. */
    private fun journey(n: Int): Long = runBlocking {
        val id = dao.insertTrip(Trip(name = "Поездка", startedAt = 1_000))
        dao.insertTrip(Trip(parentId = id, name = "Сегмент 1", startedAt = 1_000))
        repeat(n) { dao.insertPoint(TrackPoint(tripId = id, recordedAt = 1_000L + it, lat = 55.7, lng = 37.6)) }
        id
    }

    /**
     * The uuid is read back from the database because the server keys trips and points by it.
     */
    private fun uuid(id: Long) = runBlocking { dao.getTrip(id)!!.uuid }

    @Test
    fun pointsReachServerWithOneRegistration() {
        val id = journey(3)
        assertEquals(ListenableWorker.Result.success(), upload())
        val trips = server.trips.values
        // Both trips reach the server: the journey with no parent and the segment with the
        // journey's uuid as its parent.
        assertEquals(setOf(null, uuid(id)), trips.map { it.parent_uuid }.toSet())
        assertEquals(3, server.points[uuid(id)]!!.size)
        // After a successful upload no points are left unsynced.
        assertTrue(runBlocking { dao.unsyncedPoints(10) }.isEmpty())

        runBlocking { dao.insertPoint(TrackPoint(tripId = id, recordedAt = 5_000, lat = 55.8, lng = 37.7)) }
        assertEquals(ListenableWorker.Result.success(), upload())
        // The second run sends only the new point, and the device still registers only once in
        // total.
        assertEquals(1, server.registrations)
        assertEquals(4, server.points[uuid(id)]!!.size)
    }

    @Test
    fun finishedJourneyArrivesWithEndTimeAndPoints() {
        val id = journey(2)
        // The segment is finished at 9000 first, and then the journey is finished at the same
        // time.
        val segment = runBlocking { dao.getChildren(id).single().id.also { dao.finishTrip(it, 9_000) } }
        runBlocking { dao.finishTrip(id, 9_000) }
        assertEquals(ListenableWorker.Result.success(), upload())
        assertEquals(9_000L, server.trips[uuid(id)]!!.ended_at)
        assertEquals(uuid(id), server.trips[uuid(segment)]!!.parent_uuid)
        assertEquals(9_000L, server.trips[uuid(segment)]!!.ended_at)
        assertEquals(2, server.points[uuid(id)]!!.size)
    }

    @Test
    fun deletedJourneyIsDeletedOnServer() {
        val id = journey(2)
        upload()
        // The trip's points are marked uploaded, so this run carries only the deletion.
        runBlocking { dao.softDeleteTripWithChildren(id); dao.markTripPointsUploaded(id) }
        assertEquals(ListenableWorker.Result.success(), upload())
        assertTrue(server.trips.isEmpty())
        assertTrue(uuid(id) in server.deleted)
        // A deletion the server accepted is no longer pending locally.
        assertTrue(runBlocking { dao.pendingDeletions() }.isEmpty())
    }

    @Test
    fun refusingServerLeavesPointsForNextRun() {
        journey(3)
        server.refuseAll = true
        // A refused upload gives retry, and all three points stay unsynced for the next run.
        assertEquals(ListenableWorker.Result.retry(), upload())
        assertEquals(3, runBlocking { dao.unsyncedPoints(10) }.size)
        server.refuseAll = false
        assertEquals(ListenableWorker.Result.success(), upload())
        // Once the server accepts, the three points arrive once each under the single trip.
        assertEquals(3, server.points.values.single().size)
    }
}
