/*
 * Renames a trip by passing the new name straight to the DAO.
 */
package info.galritro.journey.ui.trip

import info.galritro.journey.data.JourneyDao

internal suspend fun renameTripOnDao(dao: JourneyDao, tripId: Long, name: String) {
    dao.renameTrip(tripId, name)
}
