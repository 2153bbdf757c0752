/*
 * Robolectric Compose tests of the trips list, a trip's page and its GPX export, run over trips
 * written straight into the app database through the DAO. journey adds a finished trip with evenly
 * spaced points, and segment adds a child trip under it. The tests then drive the screens and
 * check the UI together with what the DAO, WorkManager or the exported file hold afterwards.
 * Export finishes on the paused main looper, so the export tests idle it inside their waits for
 * the share chooser or the toast.
 */
package info.galritro.journey.ui.trip

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import info.galritro.journey.data.AppDatabase
import info.galritro.journey.data.TrackPoint
import info.galritro.journey.data.Trip
import info.galritro.journey.sync.UploadWorker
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(AndroidJUnit4::class)
class TripsScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    val compose = createComposeRule()

    @get:Rule val rules: RuleChain = withComponentActivity(compose)
    /**
     * Fetched through AppDatabase.get on each use, so every helper writes to the database the
     * screens read.
     */
    private val dao get() = AppDatabase.get(app).dao()

    /** A finished journey with [n] points 10 s apart, 0.001° north each, under its own id. */
    private fun journey(name: String, start: Long, n: Int): Long = runBlocking {
        // endedAt is one minute after start whatever n is, so the trip is finished even when it
        // has no points.
        val id = dao.insertTrip(Trip(name = name, startedAt = start, endedAt = start + 60_000))
        repeat(n) {
            // Point i is at start + 10 s·i, at latitude 55.7 + 0.001·i and altitude 100 + i; with
            // n = 3 the latitudes are 55.700, 55.701 and 55.702.
            dao.insertPoint(TrackPoint(tripId = id, recordedAt = start + it * 10_000L,
                lat = 55.7 + it * 0.001, lng = 37.6, altitude = 100.0 + it))
        }
        id
    }

    private fun segment(parent: Long, name: String, start: Long) = runBlocking {
        // A trip with parentId set and a 50 s range; the list hides it and the parent's page shows
        // it.
        dao.insertTrip(Trip(parentId = parent, name = name, startedAt = start, endedAt = start + 50_000))
    }

    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        // Matches substrings, so a wait for "Ночь" also ends on any longer text that holds it;
        // with present = false it waits until every match is gone.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** waitUntil does not run the paused main looper, where the export's last part is posted. */
    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun listOpenRenameDelete() {
        journey("Утро", 1_000_000, 3)
        val evening = journey("Вечер", 2_000_000, 2)
        segment(evening, "Сегмент 1", 2_000_000)
        // The list and the page joined as the app joins them: a tap opens, back returns.
        compose.setContent {
            JourneyTheme {
                var open by remember { mutableStateOf<Long?>(null) }
                open?.let { TripScreen(it) { open = null } } ?: TripsScreen { open = it }
            }
        }
        waitFor("Утро")
        waitFor("Вечер")
        compose.onNodeWithText("Сегмент 1", substring = true).assertDoesNotExist()
        // Top edge in root coordinates; a smaller value is higher on the screen.
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("newest first", top("Вечер") < top("Утро"))

        compose.onNodeWithText("Вечер").performClick()
        waitFor("Сегмент 1", true)
        // Two points 0.001° of latitude apart, about 111 m, shown with two decimals.
        compose.onNodeWithText("0.11 км").assertExists() // one 0.001° leg ≈ 111 m
        compose.onNodeWithText("Переименовать").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Ночь")
        compose.onNodeWithText("OK").performClick()
        waitFor("Ночь")
        // Back on the list, the renamed journey must appear and its segment must not.
        compose.onNodeWithText("◀").performClick()
        waitFor("Сегмент 1", false)
        waitFor("Ночь")

        compose.onNodeWithText("Ночь").performClick()
        waitFor("Удалить")
        compose.onNodeWithText("Удалить").performScrollTo().performClick()
        waitFor("Утро")
        waitFor("Ночь", false)
        // The row stays in the database with deleted set, rather than being removed.
        assertTrue(runBlocking { dao.getTrip(evening) }!!.deleted)
        // Deleting queues one unique upload under UploadWorker.NOW_WORK; get() blocks on
        // WorkManager's future.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadWorker.NOW_WORK).get()
        assertEquals(1, work.size)
    }

    @Test
    fun exportSharesGpxWithJourneyAndSegmentTracks() {
        // Points at +0, +10 s, +20 s; the segment's range starts at +10 s.
        val id = journey("Поход <1> & 2", 1_000_000, 3)
        // Starts at +10 s, so its range holds the journey's second and third points.
        segment(id, "Сегмент", 1_010_000)
        compose.setContent { JourneyTheme { TripScreen(id) {} } }
        waitFor("Поход <1> & 2")
        compose.onNodeWithText("GPX").performScrollTo().performClick()
        var chooser: Intent? = null
        // nextStartedActivity removes what it returns, so the first non-null result is kept in
        // chooser.
        compose.waitUntil(5_000) { idleMain(); chooser = shadowOf(app).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/gpx+xml", send.type)
        // The receiving app is granted read access to the file's content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("info.galritro.journey.files", uri.authority)
        // "Поход <1> & 2" becomes "Поход_1_2": the angle brackets and the ampersand are dropped,
        // and each gap becomes a single underscore.
        assertEquals("Поход_1_2.gpx", uri.lastPathSegment)

        // The file under the shared cache folder (the provider's stream needs --add-opens java.io).
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(File(app.cacheDir, "gpx/${uri.lastPathSegment}"))
        assertEquals("http://www.topografix.com/GPX/1/1", doc.documentElement.namespaceURI)
        val trks = doc.getElementsByTagName("trk").let { l -> (0 until l.length).map { l.item(it) as Element } }
        assertEquals(listOf("Поход <1> & 2", "Сегмент"), trks.map { it.getElementsByTagName("name").item(0).textContent })
        // Three points for the journey and two for the segment.
        assertEquals(listOf(3, 2), trks.map { it.getElementsByTagName("trkpt").length })
        val first = trks[0].getElementsByTagName("trkpt").item(0) as Element
        assertEquals(55.7, first.getAttribute("lat").toDouble(), 1e-9)
        assertEquals(37.6, first.getAttribute("lon").toDouble(), 1e-9)
        // ele comes from the first point's altitude of 100.0.
        assertEquals("100.0", first.getElementsByTagName("ele").item(0).textContent)
        // recordedAt of 1 000 000 ms is 1 000 s, which is 16 min 40 s after the epoch, written in
        // UTC.
        assertEquals("1970-01-01T00:16:40Z", first.getElementsByTagName("time").item(0).textContent)
    }

    @Test
    fun exportWithoutPointsShowsMessageAndSharesNothing() {
        val id = journey("Пусто", 1_000_000, 0)
        compose.setContent { JourneyTheme { TripScreen(id) {} } }
        waitFor("Пусто")
        compose.onNodeWithText("GPX").performScrollTo().performClick()
        // Waits for the toast, idling the main looper because the export reports through it.
        compose.waitUntil(5_000) { idleMain(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("В поездке нет точек", ShadowToast.getTextOfLatestToast())
        // No chooser was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
