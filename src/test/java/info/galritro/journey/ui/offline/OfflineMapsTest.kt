/*
 * Robolectric Compose tests of offline map regions: the region picker and the regions list are
 * driven by taps, swipes and text input, and OfflineDownloader is also called directly to start,
 * cancel and fail downloads. Each result is checked on screen, through the app's OfflineMaps.list
 * and through MapLibre's OfflineManager via storedRegions, so what the app reports is compared
 * with what the map library stores. OfflineDownloader.state is one shared value read across tests,
 * and the cancel and network tests step the main looper by hand with Robolectric's looper shadow
 * to see a download partway or after a failure.
 */
package info.galritro.journey.ui.offline

import android.app.Application
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import info.galritro.journey.offline.OfflineDownloader
import info.galritro.journey.offline.OfflineMaps
import info.galritro.journey.offline.RegionGeometry
import info.galritro.journey.ui.theme.JourneyTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import info.galritro.journey.withComponentActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.geojson.Polygon
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class OfflineMapsTest {
    /**
     * One application context serves the screens, OfflineDownloader, OfflineMaps and
     * OfflineManager, so every check reads the same region storage that the screens wrote.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Not annotated as a rule itself: JUnit applies it only through the chain in rules, so it is
     * not set up twice.
     */
    val compose = createComposeRule()

    @get:Rule val rules: RuleChain = withComponentActivity(compose)

    /** The list and the picker as the app joins them: ＋ opens the picker, its Скачать returns. */
    private fun showScreens() = compose.setContent {
        JourneyTheme {
            var picking by remember { mutableStateOf(true) }
            // Both picker callbacks just close it, so returning to the list does not show which
            // one fired; only the list's second callback opens the picker again.
            if (picking) RegionPickerScreen({ picking = false }, { picking = false })
            else OfflineMapsScreen({}, { picking = true })
        }
    }

    /**
     * A closed ring, since its last point repeats the first, spanning 0.1° of latitude and 0.2° of
     * longitude; the tests that start downloads directly build their region from it.
     */
    private val ring = listOf(LatLng(53.0, 57.0), LatLng(53.1, 57.0), LatLng(53.1, 57.2), LatLng(53.0, 57.0))

    /**
     * Returns out right after the call, so the list holds regions only if the callback ran before
     * listOfflineRegions returned; an error is ignored and gives an empty list, the same as having
     * no regions.
     */
    private fun storedRegions(): List<OfflineRegion> {
        var out: List<OfflineRegion> = emptyList()
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<out OfflineRegion>?) { out = offlineRegions.orEmpty().toList() }
            override fun onError(error: String) {}
        })
        return out
    }

    // The picker's tests run on a tall screen, so the map shows above its bottom panel (on such a
    // screen Robolectric never settles an opened dialog, hence the list's own test).
    @Test @Config(qualifiers = "w360dp-h800dp")
    fun tappedRegionDownloadsAndIsListedWithItsSize() {
        showScreens()
        compose.onRoot().performTouchInput {
            // Three taps near the top of the screen, so they land on the map and not on the bottom
            // panel; the panel's tile count must appear after them.
            click(Offset(60f, 60f)); click(Offset(260f, 80f)); click(Offset(160f, 240f))
        }
        compose.onNodeWithText("тайлов", substring = true).assertExists()
        // Starts the download and, through the picker's callback, switches back to the list.
        compose.onNodeWithText("Скачать").performClick()
        // Back on the list, the download has run to its end and the region is listed with its size.
        compose.onNodeWithText("Регион ", substring = true).assertExists()
        compose.onNodeWithText(" МБ", substring = true).assertExists()
        compose.onNodeWithText("не докачан", substring = true).assertDoesNotExist()
        // single() fails unless storage holds exactly one region, so a duplicate made by the taps
        // would also fail here.
        val region = runBlocking { OfflineMaps.list(app) }.single()
        assertTrue(region.complete && region.sizeBytes > 0)
        // A finished download clears the shared state back to null.
        assertNull(OfflineDownloader.state.value)
    }

    @Test
    fun listRenamesUpdatesDeletes() {
        // The download is started before content is set, so the list finds the region from its
        // first composition; the rename below acts on that stored region.
        compose.runOnUiThread { OfflineDownloader.start(app, "Регион 1", RegionGeometry.build(ring, true, 0.0)!!, 6.0, 12.0, 1f) }
        compose.setContent { JourneyTheme { OfflineMapsScreen({}, {}) } }
        compose.onNodeWithText("Регион 1").performClick()
        // onNode needs exactly one match, so the rename dialog must contain a single editable
        // field.
        compose.onNode(hasSetTextAction()).performTextReplacement("Дача")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Дача").assertExists()
        assertEquals("Дача", runBlocking { OfflineMaps.list(app) }.single().name)

        // Clickable nodes beside the name, in tree order: the first is taken as the button that
        // invalidates the region and the second as delete, so reordering the row's buttons breaks
        // this test.
        val actions = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Дача")))
        actions[0].performClick()
        compose.waitForIdle()
        // The stand-in keeps an invalidation only as its private mark.
        val expired = OfflineRegion::class.java.getDeclaredField("expired").apply { isAccessible = true }
        // single() also shows that invalidating neither added nor removed a region.
        assertEquals(true, expired.get(storedRegions().single()))

        actions[1].performClick()
        compose.onNodeWithText("Дача").assertDoesNotExist()
        compose.onNodeWithText("Скачанных регионов пока нет", substring = true).assertExists()
        // Deleting clears MapLibre's storage as well, not only the list.
        assertTrue(storedRegions().isEmpty())
    }

    @Test @Config(qualifiers = "w360dp-h800dp")
    fun drawnLineGivesCorridorRegion() {
        showScreens()
        compose.onNodeWithText("✋ Линия").performClick()
        // A horizontal swipe at one height, so every drawn point shares a latitude and the
        // corridor widens only to the north and south.
        compose.onRoot().performTouchInput { swipe(Offset(40f, 150f), Offset(320f, 150f), 400) }
        compose.onNodeWithText("тайлов", substring = true).assertExists()
        compose.onNodeWithText("Скачать").performClick()
        compose.onNodeWithText("Регион ", substring = true).assertExists()
        // A level line 1.5 km wide: the polygon spans the corridor's width north to south.
        val ring = (storedRegions().single().definition.geometry as Polygon).coordinates()[0]
        val lat = ring.map { it.latitude() }
        // Both points lie on one meridian, so the distance is purely north to south; the longitude
        // 57.0 only has to be the same for both.
        val width = RegionGeometry.haversine(LatLng(lat.min(), 57.0), LatLng(lat.max(), 57.0))
        assertEquals(1500.0, width, 60.0)
    }

    @Test
    fun cancelDuringDownloadDeletesHalfMadeRegion() {
        OfflineDownloader.start(app, "Половина", RegionGeometry.build(ring, true, 0.0)!!, 6.0, 12.0, 1f)
        val looper = shadowOf(Looper.getMainLooper())
        // Runs at most five main-looper tasks and stops once progress leaves zero, so the download
        // is caught partway rather than run to its end.
        repeat(5) { if ((OfflineDownloader.state.value?.fraction ?: 0f) == 0f) looper.runOneTask() }
        // Fails if those tasks were enough to finish the download.
        assertTrue(OfflineDownloader.state.value!!.fraction < 1f)
        // The region is already in storage while it downloads, which is why cancelling must delete
        // it.
        assertEquals(1, storedRegions().size)

        OfflineDownloader.cancel(app)
        // Runs whatever the cancel queued before the checks below.
        looper.idle()
        assertNull(OfflineDownloader.state.value)
        assertTrue(storedRegions().isEmpty())

        // Cancelled before the region is reported: the region made after it is deleted, not downloaded.
        OfflineDownloader.start(app, "Рано", RegionGeometry.build(ring, true, 0.0)!!, 6.0, 12.0, 1f)
        // Posted rather than called, so the cancel runs from the queue, behind the work that start
        // has already posted.
        Handler(Looper.getMainLooper()).post { OfflineDownloader.cancel(app) }
        looper.idle()
        assertNull(OfflineDownloader.state.value)
        assertTrue(storedRegions().isEmpty())
    }

    @Test
    fun networkErrorFailsTheDownloadAndStopsIt() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Marks the default network inactive before start, which the downloader must report as the
        // error "No network".
        shadowOf(cm).setDefaultNetworkActive(false)
        OfflineDownloader.start(app, "Без сети", RegionGeometry.build(ring, true, 0.0)!!, 6.0, 12.0, 1f)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        assertEquals("No network", OfflineDownloader.state.value!!.error)
        // Back online, the failed region stays as it was.
        shadowOf(cm).setDefaultNetworkActive(true)
        // Five seconds of looper time let any delayed work run; the error must still stand
        // afterwards.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals("No network", OfflineDownloader.state.value!!.error)
        // The failed region stays stored, with nothing downloaded.
        assertEquals(0L, runBlocking { OfflineMaps.list(app) }.single().sizeBytes)
    }
}
