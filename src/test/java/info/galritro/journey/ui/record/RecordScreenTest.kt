/*
 * Robolectric tests of RecordScreen inside a ComponentActivity built with Robolectric's
 * controller, so the tests can reach its window, its permission requests and the services it
 * starts. Input is injected through shadows (sensor events, GNSS status, simulated fixes and
 * network callbacks), and the tests wait for the screen text, RecordingState values or the
 * MapLibre map found in the view tree to follow. The main looper is paused, so until, settle and
 * map run it by hand while waiting; setUp and tearDown reset RecordingState around each test
 * because it outlives any one test.
 */
package info.galritro.journey.ui.record

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import info.galritro.journey.data.AppDatabase
import info.galritro.journey.data.TrackPoint
import info.galritro.journey.data.Trip
import info.galritro.journey.prefs.AppSettings
import info.galritro.journey.recording.RecordingService
import info.galritro.journey.recording.RecordingState
import info.galritro.journey.ui.theme.JourneyTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class RecordScreenTest {
    /**
     * Creates no activity: content is set on the hand-built activity below, and the rule only
     * finds nodes and waits.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * One controller per test instance; setUp drives it to resumed and tearDown drives it to
     * destroyed.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java)
    private val activity get() = controller.get()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Fetched through AppSettings.get on each use; the keep-screen-on test writes through it.
     */
    private val settings get() = AppSettings.get(app)
    private val sm get() = activity.getSystemService(SensorManager::class.java)
    private val lm get() = activity.getSystemService(LocationManager::class.java)

    @Before
    fun setUp() {
        controller.setup()
        // RecordingState lives beyond one test, so it is reset before each one.
        RecordingState.isRecording.value = false
        RecordingState.activeTripId.value = null
    }

    /**
     * Leaves no live composition and no pending frame behind: Compose's main dispatcher is
     * process-wide and would stay waiting for a frame dropped with this test's looper.
     */
    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        // The permission test sets isRecording by hand, so it is cleared again here.
        RecordingState.isRecording.value = false
        settle()
    }

    private fun show(granted: Boolean = true) {
        // Granted before content is set, so the screen has the permission from its first
        // composition; with granted = false nothing is granted and starting must ask for it.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.setContent { JourneyTheme { RecordScreen(settings) } }
    }

    /** compose.waitUntil does not run the paused main looper; conditions off the semantics tree need it. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** After a state write from outside composition, let the looper's clock run so the screen settles. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Looks only at the semantics tree, with exact text matching, and does not idle the main
     * looper the way until does.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Searches depth-first from the window's decor view and returns the first MapView found, or
     * null when no map is shown.
     */
    private fun mapView(): MapView? {
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    /**
     * getMapAsync answers through the main looper, so the looper is idled before reading; null
     * means there is no map view or no map yet.
     */
    private fun map(): MapLibreMap? {
        var m: MapLibreMap? = null
        mapView()?.getMapAsync { m = it }
        shadowOf(Looper.getMainLooper()).idle()
        return m
    }

    /** The shown map's camera once the screen has put it on the fix. */
    private fun cameraTilt(): Double? = map()?.cameraPosition?.takeIf { it.target?.latitude == 55.75 }?.tilt

    /**
     * elapsedRealtimeNanos is kept equal to time in milliseconds, so both clocks agree on the gap
     * between fixes; the longitude stays 37.62 and the altitude 150.
     */
    private fun fix(time: Long, lat: Double) = shadowOf(lm).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            this.time = time; elapsedRealtimeNanos = time * 1_000_000; latitude = lat; longitude = 37.62; altitude = 150.0
        },
    )

    @Test
    fun sensorsLocationAndSatellitesReachTheScreen() {
        // Added before show, so the screen finds both sensors when it registers its listeners.
        for (type in intArrayOf(Sensor.TYPE_PRESSURE, Sensor.TYPE_ROTATION_VECTOR)) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(type))
        }
        show()
        waitFor("Начать поездку")
        val pressure = sm.getDefaultSensor(Sensor.TYPE_PRESSURE)
        // A reading of 1013.5 must appear as "1013.5 гПа".
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, floatArrayOf(1013.5f)).build())
        // 90° about z: azimuth = -90°, brought into 0..360.
        val rot = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(rot, floatArrayOf(0f, 0f, 0.70710677f, 0.70710677f)).build(),
        )
        val gnss = GnssStatus.Builder().apply {
            // Seven GPS satellites with svids 1 to 7, all built the same way; the screen's count
            // must read 7.
            repeat(7) { addSatellite(GnssStatus.CONSTELLATION_GPS, it + 1, 30f, 45f, 0f, true, true, true, false, 0f, false, 0f) }
        }.build()
        shadowOf(lm).simulateGnssStatus(gnss)
        // Two fixes without speed: speed is derived from the distance over the 5 s between them.
        fix(1_000, 55.75)
        fix(6_000, 55.7505)
        // Computed with the same Location.distanceBetween: 0.0005° of latitude is about 55.7 m,
        // and 55.7 / 5 × 3.6 gives about 40 km/h, formatted with one decimal.
        val d = FloatArray(1).also { Location.distanceBetween(55.75, 37.62, 55.7505, 37.62, it) }[0]
        waitFor("%.1f км/ч".format(d / 5f * 3.6f))
        // "7" is the satellite count and "150 м" is the fix's altitude.
        for (t in listOf("1013.5 гПа", "270°", "7", "150 м")) waitFor(t)
        // The screen publishes the newest fix to RecordingState.live even though no recording is
        // running.
        assertEquals(55.7505, RecordingState.live.value.lat!!, 1e-9)
        assertEquals(6_000L, RecordingState.live.value.time)
    }

    /**
     * nextStartedService removes the intent it returns, so each call sees the next start; a start
     * of any other service gives null, which fails the !! at the callers.
     */
    private fun nextServiceAction(): String? = shadowOf(app).nextStartedService
        ?.takeIf { it.component?.className == RecordingService::class.java.name }?.action

    @Test
    fun startAsksPermissionFirstThenStartsAndFinishStops() {
        show(granted = false)
        compose.onNodeWithText("Начать поездку").performClick()
        // until keeps idling the main looper until the permission request appears.
        until { shadowOf(activity).lastRequestedPermission != null }
        val req = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), req.requestedPermissions.toList())
        // peek leaves the queue untouched, so nothing has been started before the answer arrives.
        assertNull(shadowOf(app).peekNextStartedService())

        // The user allows: the launcher's result starts the recording.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // ComponentActivity passes this callback to its activity result registry, which delivers
        // the answer to the screen's permission launcher.
        compose.runOnUiThread {
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        settle()
        until { shadowOf(app).peekNextStartedService() != null }
        // Consumes the START intent, so the next call sees only what finishing sends.
        assertTrue(nextServiceAction()!!.endsWith("START"))
        // RecordingService is not run here; setting the flag by hand is what brings up the finish
        // button.
        RecordingState.isRecording.value = true
        compose.onNodeWithText("Завершить поездку").performClick()
        assertTrue(nextServiceAction()!!.endsWith("STOP"))
    }

    @Test
    fun tabsSwitchCompassAndMapsWithTrackAndOfflineBanner() {
        // One trip with two points ordered by time, so the map's track is a two-point line.
        val id = runBlocking {
            val dao = AppDatabase.get(app).dao()
            dao.insertTrip(Trip(name = "Идёт", startedAt = 1_000)).also { id ->
                dao.insertPoint(TrackPoint(tripId = id, recordedAt = 1_000, lat = 55.74, lng = 37.61))
                dao.insertPoint(TrackPoint(tripId = id, recordedAt = 2_000, lat = 55.75, lng = 37.62))
            }
        }
        // The screen draws this trip's stored points as the track.
        RecordingState.activeTripId.value = id
        // Robolectric's default network is not validated: make it a working one first.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        show()
        fix(1_000, 55.75)
        waitFor("Компас")
        // The compass tab is shown first and holds no map view.
        assertNull(mapView())
        compose.onNodeWithText("3D").performClick()
        // 3D tilts the camera to 60° once the camera is on the fix at 55.75.
        until { cameraTilt() == 60.0 }
        // The track source's GeoJSON holds the points in the order they were recorded.
        val track = map()!!.style!!.getSourceAs<GeoJsonSource>("track-src")!!.geoJson as LineString
        assertEquals(listOf(55.74, 55.75), track.coordinates().map { it.latitude() })
        compose.onNodeWithText("Нет сети — оффлайн-карты").assertDoesNotExist()
        compose.onNodeWithText("2D").performClick()
        until { cameraTilt() == 0.0 }

        // The network drops and a fix comes before the offline style has loaded: the map says it
        // shows offline maps, and the new style gets the track and the camera the fix.
        compose.runOnUiThread {
            // Every registered callback is told the network is lost; both writes happen in one
            // UI-thread run, so the fix arrives before the offline style has loaded.
            shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
            fix(2_000, 55.751)
        }
        settle()
        waitFor("Нет сети — оффлайн-карты")
        until { map()!!.cameraPosition.target?.latitude == 55.751 }
        // The style switch must rebuild the track source.
        assertNotNull(map()!!.style!!.getSourceAs<GeoJsonSource>("track-src")!!.geoJson)
        compose.onNodeWithText("Компас").performClick()
        // Leaving the map tab removes the MapView from the window.
        until { mapView() == null }
    }

    @Test
    fun keepScreenOnSetsAndClearsOnLeaving() {
        // Stored before content is set; the finally block turns it off again even when a wait
        // times out.
        runBlocking { settings.setKeepScreenOn(true) }
        try {
            // Snapshot state read inside the content, so setting it to false removes RecordScreen
            // while the activity's view stays.
            var shown by mutableStateOf(true)
            lateinit var view: View
            activity.setContent {
                // The view that hosts the composition, whose keepScreenOn the screen is expected
                // to set.
                view = LocalView.current
                JourneyTheme { if (shown) RecordScreen(settings) }
            }
            until { view.keepScreenOn }
            shown = false
            // Clearing must come from RecordScreen leaving composition, since the view itself
            // stays.
            until { !view.keepScreenOn }
        } finally {
            runBlocking { settings.setKeepScreenOn(false) }
        }
    }
}
