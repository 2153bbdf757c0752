package info.galritro.journey.data

import androidx.room.Embedded

/** A trip with the number of its own points (observeTripStats). */
data class TripWithStats(@Embedded val trip: Trip, val pointCount: Int)
