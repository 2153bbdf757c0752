/*
 * Lets MainActivity run the update check by passing itself to Updater.check inside a coroutine.
 */
package info.galritro.journey

import info.galritro.journey.sync.Updater

internal suspend fun MainActivity.checkForUpdates() {
    Updater.check(this)
}
