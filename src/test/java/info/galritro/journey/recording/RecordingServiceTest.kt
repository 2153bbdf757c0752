/*
 * Runs the real RecordingService under Robolectric. The intents sent by the companion start and
 * stop calls are picked from the shadow application and delivered to a service built by
 * ServiceController. Locations are simulated through the shadow LocationManager, and results are
 * checked in the DAO and in RecordingState. The waitUntil helper advances the main looper, since
 * service and activity work completes there. RecordingState lives for the whole process, so setUp
 * and tearDown reset it.
 */
package info.galritro.journey.recording

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import info.galritro.journey.JourneyApp
import info.galritro.journey.MainActivity
import info.galritro.journey.R
import info.galritro.journey.data.AppDatabase
import info.galritro.journey.data.TrackPoint
import info.galritro.journey.data.Trip
import info.galritro.journey.offline.RegionGeometry
import info.galritro.journey.prefs.AppSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class RecordingServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dao get() = AppDatabase.get(app).dao()
    private val lm get() = app.getSystemService(LocationManager::class.java)
    /**
     * Assigned by deliver(first = true). A later deliver without that first call throws.
     */
    private lateinit var service: ServiceController<RecordingService>

    @Before
    fun setUp() {
        // Granted before each test, so starting the service does not run into a missing location
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        RecordingState.isRecording.value = false
    }

    /** Recording state and settings outlive the test in this process: leave them as found. */
    @After
    fun tearDown() {
        RecordingState.isRecording.value = false
        RecordingState.startedAt.value = null
        RecordingState.activeTripId.value = null
        // Run MainActivity's pending frame now, before this test's looper is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Makes up to 1000 rounds of 50 ms looper time plus a 10 ms real sleep, which is about 50 s of
     * looper time, before failing.
     */
    private fun waitUntil(cond: () -> Boolean) {
        repeat(1000) {
            // Advancing the looper's clock also lets MainActivity's frames run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            // The real sleep gives background threads, such as database writes, time to finish
            // between polls.
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The next intent sent to RecordingService (the app may start other services too). */
    private fun sent(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == RecordingService::class.java.name }

    /** Delivers the intent the companion sent to the real service, as the system would. */
    private fun deliver(first: Boolean = false, intent: Intent = sent()!!) {
        // Built only on first delivery. Later deliveries reuse the same instance, so a stop
        // reaches the service that is running.
        if (first) service = Robolectric.buildService(RecordingService::class.java, intent).create()
        // startCommand passes flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1)
    }

    private var fixes = 0L

    /** Fixes 10 s apart: the location manager drops those closer than the requested period. */
    private fun fix(lat: Double, lng: Double) {
        fixes++
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
            // Each simulated location is 10 s later on the elapsed clock. The first is at
            // 10,000,000,000 ns, the second at 20,000,000,000 ns.
            elapsedRealtimeNanos = fixes * 10_000_000_000L
        })
    }

    @Test
    fun startRecordsFixesUnderJourneyAndStopFinishesBoth() {
        RecordingService.start(app)
        deliver(first = true)
        waitUntil { RecordingState.isRecording.value }
        // The service must be in the foreground with its notification on the recording channel.
        val fg = shadowOf(service.get()).lastForegroundNotification
        assertEquals(JourneyApp.CHANNEL_RECORDING, fg.channelId)
        assertEquals(app.getString(R.string.notif_recording_title), shadowOf(fg).contentTitle)

        val journeyId = RecordingState.activeTripId.value!!
        val journey = runBlocking { dao.openJourney() }!!
        assertEquals(journeyId, journey.id)
        // The journey is top level; the recording itself goes into the open segment under it.
        assertNull(journey.parentId)
        assertEquals(RecordingState.activeSegmentId.value, runBlocking { dao.openSegment(journeyId) }!!.id)

        fix(55.75, 37.62)
        fix(55.76, 37.62)
        waitUntil { RecordingState.pointCount.value == 2 }
        val pts = runBlocking { dao.getTripPoints(journeyId) }
        assertEquals(listOf(55.75, 55.76), pts.map { it.lat })
        // 0.01 degrees of latitude is about 1.1 km. The running total must equal the haversine
        // distance between the two locations to within 0.5 m.
        val d = RegionGeometry.haversine(LatLng(55.75, 37.62), LatLng(55.76, 37.62))
        assertEquals(d, RecordingState.distanceMeters.value, 0.5)
        assertNotNull(RecordingState.lastFixAt.value)

        // Read before stopping, because stopping clears the active state.
        val segmentId = RecordingState.activeSegmentId.value!!
        RecordingService.stop(app)
        deliver()
        waitUntil { !RecordingState.isRecording.value }
        assertNotNull(runBlocking { dao.getTrip(journeyId) }!!.endedAt)
        assertNotNull(runBlocking { dao.getTrip(segmentId) }!!.endedAt)
        assertNull(RecordingState.activeTripId.value)
        assertEquals(0, RecordingState.pointCount.value)
        assertEquals(0.0, RecordingState.distanceMeters.value, 0.0)
        // The service must end itself after handling the stop intent.
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf)
        // No more points once stopped.
        fix(55.77, 37.62)
        // Idling delivers any pending location callback, so a point stored after the stop would
        // show up in the count.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, runBlocking { dao.pointCount(journeyId) })
    }

    @Test
    fun mainActivityStartResumesOpenJourneyWithNewSegment() {
        val journeyId = runBlocking {
            // With onboarding marked done, MainActivity skips onboarding when it starts.
            AppSettings.get(app).setOnboardingDone(true)
            // This sets up an open journey with no end time, one finished segment and one stored
            // point at 1500.
            val id = dao.insertTrip(Trip(name = "Открытая", startedAt = 1_000))
            dao.insertTrip(Trip(parentId = id, name = "Старый", startedAt = 1_000, endedAt = 2_000))
            dao.insertPoint(TrackPoint(tripId = id, recordedAt = 1_500, lat = 55.75, lng = 37.62))
            id
        }
        // Launching the activity must send a start intent to RecordingService by itself; the test
        // waits for that intent.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var resume: Intent? = null
        // sent() consumes the started-service queue, so the intent is kept in resume for delivery.
        waitUntil { resume = sent(); resume != null }
        deliver(first = true, intent = resume!!)
        waitUntil { RecordingState.isRecording.value }
        assertEquals(journeyId, RecordingState.activeTripId.value)
        // The stored point is counted before any new location arrives.
        assertEquals(1, RecordingState.pointCount.value)
        // The finished segment stays finished; a new one is opened for the resumed recording.
        val segments = runBlocking { dao.getChildren(journeyId) }
        assertEquals(2, segments.size)
        assertEquals(RecordingState.activeSegmentId.value, segments.single { it.endedAt == null }.id)

        fix(55.76, 37.62)
        waitUntil { RecordingState.pointCount.value == 2 }
        assertEquals(2, runBlocking { dao.pointCount(journeyId) })
        // Distance goes on from the last stored point.
        val d = RegionGeometry.haversine(LatLng(55.75, 37.62), LatLng(55.76, 37.62))
        // One new location gives the full distance, because the count starts from the stored point
        // at 55.75.
        assertEquals(d, RecordingState.distanceMeters.value, 0.5)
        // Stopping here ends the recording so it does not run on past this test; tearDown only
        // resets the state.
        RecordingService.stop(app)
        deliver()
        waitUntil { !RecordingState.isRecording.value }
    }
}
