package info.galritro.journey

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit

/**
 * Robolectric 4.18.1 does not create the manifest's <provider>s before Application.onCreate()
 * (robolectric#8461), so androidx.startup's InitializationProvider / WorkManagerInitializer never run.
 * AndroidTestEnvironment has an (internal, default-off) switch that does exactly what the device does;
 * turn it on. Selected for @RunWith(AndroidJUnit4::class) via -Dandroid.junit.runner=<this class>.
 *
 * The sandbox keeps static fields between tests, so the app's process-wide singletons (database,
 * settings and their DataStore) are dropped first: every test starts as a fresh install.
 */
class ProvidersRobolectricTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        // The switch has no public setter, so it is called by reflection. It has to be set before
        // super.beforeTest creates the Application.
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        val loader = sandbox.robolectricClassLoader
        // The app's classes are loaded through the sandbox's loader, because the singletons to
        // reset live in the sandbox's copies.
        fun field(owner: String, name: String) =
            loader.loadClass(owner).getDeclaredField(name).apply { isAccessible = true }
        field("info.galritro.journey.data.AppDatabase", "instance").let { f ->
            (f.get(null))?.let { db -> db.javaClass.getMethod("close").invoke(db) }
            f.set(null, null)
        }
        field("info.galritro.journey.prefs.AppSettings", "instance").set(null, null)
        // The top-level dataStore property keeps its DataStore in the delegate's INSTANCE field;
        // clearing it makes the next access create a new one.
        val delegate = field("info.galritro.journey.prefs.AppSettingsKt", "dataStore\$delegate").get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        // The sandbox is kept for finallyAfterTest, which is not given one.
        this.sandbox = sandbox
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private var sandbox: AndroidSandbox? = null

    /**
     * Compose's main dispatcher is process-wide. First the main looper runs what the test and the
     * application's teardown left on it. The sandbox then clears the looper and the Choreographer; a
     * dispatch that Compose still marks as scheduled there would never arrive and no later test
     * would get a frame, so the marks are cleared too.
     */
    override fun finallyAfterTest(method: FrameworkMethod) {
        val loader = sandbox!!.robolectricClassLoader
        // Runs pending main-looper work, advancing its clock by up to 1 s.
        loader.loadClass("org.robolectric.shadows.ShadowLooper")
            .getMethod("idleMainLooper", Long::class.javaPrimitiveType, TimeUnit::class.java)
            .invoke(null, 1L, TimeUnit.SECONDS)
        // The marks are cleared after super, once the sandbox has dropped the looper and
        // Choreographer they refer to.
        super.finallyAfterTest(method)
        val dispatcherClass = loader.loadClass("androidx.compose.ui.platform.AndroidUiDispatcher")
        val main = dispatcherClass.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
        val lazy = loader.loadClass("kotlin.Lazy")
        // If Main was never created, no dispatch can be marked and there is nothing to clear.
        if (lazy.getMethod("isInitialized").invoke(main) != true) return
        val context = lazy.getMethod("getValue").invoke(main)
        // Main holds a CoroutineContext; the dispatcher is its ContinuationInterceptor element.
        val key = loader.loadClass("kotlin.coroutines.ContinuationInterceptor").getField("Key").get(null)
        val dispatcher = loader.loadClass("kotlin.coroutines.CoroutineContext")
            .getMethod("get", loader.loadClass("kotlin.coroutines.CoroutineContext\$Key")).invoke(context, key)
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            dispatcherClass.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
    }
}
