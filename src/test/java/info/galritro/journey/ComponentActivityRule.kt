package info.galritro.journey

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** The manifest has no ComponentActivity (no manifest merge): register it before [compose] launches it. */
fun withComponentActivity(compose: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    val app = ApplicationProvider.getApplicationContext<Application>()
    // As the outer rule, this runs before the compose rule launches the activity.
    // addActivityIfNotPresent makes repeating it harmless.
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    base
}.around(compose)
