/*
 * Marks onboarding as finished by storing true in the given settings; it suspends until that write
 * completes.
 */
package info.galritro.journey

import info.galritro.journey.prefs.AppSettings

internal suspend fun completeOnboarding(settings: AppSettings) {
    settings.setOnboardingDone(true)
}
