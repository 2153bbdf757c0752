/*
 * Drives MainActivity end to end through the Compose test rule, finding controls by their exact
 * visible text and checking the results in AppSettings, WorkManager and the notification manager.
 * The waitFor and click helpers poll the semantics tree for up to five seconds, because screens
 * and stored values appear asynchronously. Each test begins on the onboarding screen where
 * "Начать" shows. Tests that need the main screens first click through onboarding. Settings and
 * scheduled work are read back through the same app context the activity uses.
 */
package info.galritro.journey

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import info.galritro.journey.api.ApiClient
import info.galritro.journey.api.LatestResponse
import info.galritro.journey.prefs.AppSettings
import info.galritro.journey.stub.ApiStubServer
import info.galritro.journey.sync.UpdateCheckWorker
import info.galritro.journey.sync.UploadWorker
import info.galritro.journey.ui.theme.Palette
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * A fixed screen size in dp keeps the composed layout the same from run to run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * The rule launches MainActivity before each test body, so JourneyApp's startup has already
     * run by the time a test starts.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so each use calls AppSettings.get for the application of the running test
     * instead of keeping a reference from construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<JourneyApp>()
    private val settings get() = AppSettings.get(app)

    /**
     * fetchSemanticsNodes returns the matching nodes without asserting. An empty list only means
     * "not yet", and waitUntil throws after 5000 ms if the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitFor(text)
        // Taking the first match keeps a label that appears more than once from failing the
        // lookup, which onNodeWithText would do.
        compose.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * single() fails on zero or several entries under the unique name, so it also checks that
     * rescheduling replaced the work instead of adding to it. For example, 10,800,000 ms converts
     * to 180 minutes.
     */
    private fun uploadIntervalMin(): Long = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork(UploadWorker.PERIODIC_WORK).get().single()
        .periodicityInfo!!.repeatIntervalMillis.let { TimeUnit.MILLISECONDS.toMinutes(it) }

    /**
     * Nothing is clicked here: the channels and both schedules must come from app launch alone.
     */
    @Test
    fun launchMakesChannelsAndSchedulesWorkers() {
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(JourneyApp.CHANNEL_RECORDING))
        assertNotNull(nm.getNotificationChannel(JourneyApp.CHANNEL_UPDATES))
        assertEquals(AppSettings.DEFAULT_UPLOAD_PERIOD_MIN.toLong(), uploadIntervalMin())
        // Exactly one update-check entry may exist under its unique name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateCheckWorker.WORK).get().size)
    }

    /**
     * "Пропустить" on the permission page must store the flag, and after the activity is rebuilt
     * the onboarding must not come back.
     */
    @Test
    fun onboardingSkippedOnceNeverShowsAgain() {
        click("Начать")
        waitFor("Разрешить")
        click("Пропустить")
        waitFor("Поездки")
        assertEquals(true, runBlocking { settings.onboardingDone.first() })
        // recreate destroys and rebuilds the activity, so the screen shown next is chosen from the
        // stored flag and not from in-memory UI state.
        compose.activityRule.scenario.recreate()
        waitFor("Поездки")
        assertEquals(0, compose.onAllNodesWithText("Пропустить").fetchSemanticsNodes().size)
    }

    @Test
    fun onboardingAllowWithPermissionGrantedFinishes() {
        val server = ApiStubServer().start()
        // Points the app's API calls at the local stub for this test.
        ApiClient.baseUrl = server.baseUrl
        // The end of the test expects exactly one notification on the updates channel once the
        // permission is granted.
        server.latest = LatestResponse(version_code = 2, version_name = "1.1", url = "https://journey.invalid/1.1.apk")
        try {
            click("Начать")
            click("Разрешить")
            compose.waitForIdle()
            // Robolectric records the activity's last permission request, including its request
            // code, which the simulated answer must echo.
            val request = shadowOf(compose.activity).lastRequestedPermission
            val asked = request.requestedPermissions
            // The request may ask for more than notifications; only POST_NOTIFICATIONS is required
            // to be among them.
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked)
            // The system's dialog answered "allow": it grants what was asked and reports back.
            shadowOf(app).grantPermissions(*asked)
            // The result callback runs on the main thread, as a real dialog result would arrive.
            compose.runOnUiThread {
                @Suppress("DEPRECATION")
                compose.activity.onRequestPermissionsResult(
                    request.requestCode, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
            }
            waitFor("Поездки")
            assertEquals(true, runBlocking { settings.onboardingDone.first() })
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            // The notification is posted asynchronously after onboarding ends, so this polls
            // before single() demands exactly one.
            compose.waitUntil(5_000) { nm.allNotifications.isNotEmpty() }
            assertEquals(JourneyApp.CHANNEL_UPDATES, nm.allNotifications.single().channelId)
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the stub running.
            server.stop()
        }
    }

    @Test
    fun settingsAreStoredAndTakeEffect() {
        // The three clicks pass onboarding and open the settings screen.
        click("Начать"); click("Пропустить"); click("Настройки")
        click(Palette.OLED.title)
        click("10 с")
        click("180 мин")
        // DataStore writes are asynchronous; the test waits for the last choice to be stored
        // before reading the other two.
        compose.waitUntil(5_000) { runBlocking { settings.uploadPeriodMin.first() } == 180 }
        assertEquals(Palette.OLED, runBlocking { settings.palette.first() })
        assertEquals(10, runBlocking { settings.recordPeriodSec.first() })
        // The periodic upload work is rescheduled to the new period asynchronously, so it is
        // polled until the interval reads 180 minutes.
        compose.waitUntil(5_000) { uploadIntervalMin() == 180L }
        // The settings screen must show the stored device id as text.
        waitFor(runBlocking { settings.deviceId() })
    }

    @Test
    fun everyScreenCanBeReachedAndLeft() {
        click("Начать"); click("Пропустить")
        waitFor("Начать поездку")
        click("Поездки")
        click("Настройки")
        click("Оффлайн-карты")
        // The label begins with a full-width plus sign, so an ASCII "+" would not match.
        click("＋ Скачать новый")
        click("Назад")
        waitFor("＋ Скачать новый")
        // System back pops one screen at a time: the first press returns to where "Оффлайн-карты"
        // shows, the second to the screen with "Начать поездку".
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Оффлайн-карты")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Начать поездку")
    }
}
