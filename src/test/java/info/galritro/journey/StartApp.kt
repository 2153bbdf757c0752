/*
 * Starts MainActivity under Robolectric with native graphics against a local API stub, lets the
 * main looper run, and then copies the window into a bitmap. The bitmap is written as a PNG to the
 * path in the journey.screenshot system property, or to target/screenshots/start.png.
 */
package info.galritro.journey

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.ext.junit.runners.AndroidJUnit4
import info.galritro.journey.api.ApiClient
import info.galritro.journey.stub.ApiStubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): Robolectric creates the real JourneyApp and MainActivity, with the sync API
 * stand-in on 127.0.0.1, and saves a PNG of the screen. Left out of `mvn test`; run it by name.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val server = ApiStubServer().start()
        ApiClient.baseUrl = server.baseUrl
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val main = shadowOf(Looper.getMainLooper())
            // Twenty rounds of idling plus 50 ms sleeps give background work about a second of
            // real time to post its results back to the main thread before the capture.
            repeat(20) { main.idle(); Thread.sleep(50) }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            // The value stays at -1 if the callback never runs, so the check below then fails.
            var result = -1
            PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            // The copy result is delivered through a main-looper handler, so the looper must idle
            // before result is read.
            main.idle()
            check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
            val out = File(System.getProperty("journey.screenshot", "target/screenshots/start.png")).absoluteFile
            // mkdirs creates the output directory when it does not exist yet.
            out.parentFile!!.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Journey started; screenshot: ${out.path}")
        } finally {
            server.stop()
        }
    }
}
