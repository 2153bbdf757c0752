/*
 * Decides what the activity shows from a three-state onboarding flag and, once onboarding is done,
 * runs the app's in-memory navigation. AppScreens holds the current Screen in composition state.
 * The Screen subclasses form a tree through parent, and the back handler climbs that tree one step
 * at a time. Screen callbacks and the bottom bar set the state directly. On entering the app it
 * starts an update check and resumes an open recording.
 */
package info.galritro.journey

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import info.galritro.journey.prefs.AppSettings
import info.galritro.journey.ui.offline.OfflineMapsScreen
import info.galritro.journey.ui.offline.RegionPickerScreen
import info.galritro.journey.ui.onboarding.OnboardingScreen
import info.galritro.journey.ui.record.RecordScreen
import info.galritro.journey.ui.settings.SettingsScreen
import info.galritro.journey.ui.trip.TripScreen
import info.galritro.journey.ui.trip.TripsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Экраны приложения; parent — куда ведёт «назад». */
private sealed class Screen(val parent: Screen?) {
    /**
     * Record is the root of the tree: with no parent, system back is not intercepted while it is
     * shown.
     */
    data object Record : Screen(null)
    data object Trips : Screen(Record)
    /**
     * A data class keyed by trip id, so two Trip values are equal only for the same id; the bottom
     * bar therefore tests it with is rather than equality.
     */
    data class Trip(val id: Long) : Screen(Trips)
    data object Settings : Screen(Record)
    /**
     * OfflineMaps hangs under Settings and RegionPicker under OfflineMaps, so back from the picker
     * takes two presses to reach Settings.
     */
    data object OfflineMaps : Screen(Settings)
    data object RegionPicker : Screen(OfflineMaps)
}

/**
 * Nothing while the onboarding flag is still loading, the onboarding until it is done, then the app.
 */
@Composable
fun JourneyContent(
    settings: AppSettings,
    activity: MainActivity,
    scope: CoroutineScope,
    onboardingDone: Boolean?,
) {
    // The box paints the theme background in every state, including the empty one shown while the
    // flag is still null.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when (onboardingDone) {
            null -> Unit
            // onFinish only launches completeOnboarding in the caller's scope; onboarding stays on
            // screen until the caller passes onboardingDone as true.
            false -> OnboardingScreen(onFinish = { scope.launch { completeOnboarding(settings) } })
            true -> AppScreens(settings, activity)
        }
    }
}

@Composable
private fun AppScreens(settings: AppSettings, activity: MainActivity) {
    // Keyed on Unit, the effect runs once each time AppScreens enters composition. The update
    // check runs as a child coroutine, so resumeRecordingIfOpen starts without waiting for it.
    LaunchedEffect(Unit) {
        launch { activity.checkForUpdates() }
        activity.resumeRecordingIfOpen()
    }
    // Held with remember, so navigation starts again at Record whenever AppScreens enters
    // composition.
    var screen by remember { mutableStateOf<Screen>(Screen.Record) }
    // Enabled only when the current screen has a parent, so the elvis fallback to Record only
    // satisfies the nullable type.
    BackHandler(enabled = screen.parent != null) { screen = screen.parent ?: Screen.Record }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            when (val s = screen) {
                Screen.Record -> RecordScreen(settings)
                // The id reported by TripsScreen becomes a new Trip screen.
                Screen.Trips -> TripsScreen(onOpen = { screen = Screen.Trip(it) })
                is Screen.Trip -> TripScreen(s.id, onBack = { screen = Screen.Trips })
                Screen.Settings -> SettingsScreen(settings, onOfflineMaps = { screen = Screen.OfflineMaps })
                Screen.OfflineMaps -> OfflineMapsScreen(
                    onBack = { screen = Screen.Settings },
                    onAdd = { screen = Screen.RegionPicker },
                )
                // Both leaving and finishing the picker return to OfflineMaps.
                Screen.RegionPicker -> RegionPickerScreen(
                    onBack = { screen = Screen.OfflineMaps },
                    onDone = { screen = Screen.OfflineMaps },
                )
            }
        }
        NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
            Tab("Запись", Icons.Default.Place, screen == Screen.Record) { screen = Screen.Record }
            // The trips tab stays selected while a single trip is open. The Settings tab is
            // selected only on Settings itself, so no tab is selected on the offline-map screens.
            Tab("Поездки", Icons.Default.List, screen == Screen.Trips || screen is Screen.Trip) { screen = Screen.Trips }
            Tab("Настройки", Icons.Default.Settings, screen == Screen.Settings) { screen = Screen.Settings }
        }
    }
}

/**
 * Declared on RowScope because NavigationBarItem needs that scope. The icon has no content
 * description because the label text already names the tab.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.Tab(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null) },
        label = { Text(label) },
    )
}
