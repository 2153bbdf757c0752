/*
 * Calls Updater.check directly against the local API stub and reads the posted notifications from
 * the shadow NotificationManager. Whether a notification appears depends on the stubbed latest
 * release, on the notification permission and on whether the request reaches the server.
 */
package info.galritro.journey.sync

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import info.galritro.journey.JourneyApp
import info.galritro.journey.api.ApiClient
import info.galritro.journey.api.LatestResponse
import info.galritro.journey.stub.ApiStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdaterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own stub, which tearDown
     * stops.
     */
    private val server = ApiStubServer().start()
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val url = "https://journey.invalid/journey-1.1.apk"

    @Before
    fun setUp() {
        ApiClient.baseUrl = server.baseUrl
        // The permission is granted by default; only the second test takes it away.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun newerReleasePostsNotificationOpeningUrl() {
        // A release with version code 2 is expected to produce exactly one notification.
        server.latest = LatestResponse(version_code = 2, version_name = "1.1", changelog = "Исправления", url = url)
        runBlocking { Updater.check(app) }
        val n = posted.single()
        assertEquals(JourneyApp.CHANNEL_UPDATES, n.channelId)
        assertTrue(shadowOf(n).contentTitle.contains("1.1"))
        assertEquals("Исправления", shadowOf(n).contentText)
        // Tapping the notification must open the release URL with ACTION_VIEW.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(url, open.dataString)
    }

    @Test
    fun sameVersionDeniedPermissionOrFailedRequestPostNothing() {
        server.latest = LatestResponse(version_code = 1, version_name = "1.0", url = url)
        runBlocking { Updater.check(app) }
        server.latest = LatestResponse(version_code = 2, version_name = "1.1", url = url)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { Updater.check(app) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the stub stopped, the request has no server to reach.
        server.stop()
        runBlocking { Updater.check(app) }
        assertTrue(posted.isEmpty())
    }
}
