/*
 * Checks tripStatsOf on points from pt, which varies only time, longitude, altitude and speed, so
 * each leg's distance is an arc along one fixed latitude.
 */
package info.galritro.journey.ui.trip

import androidx.test.ext.junit.runners.AndroidJUnit4
import info.galritro.journey.data.TripPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TripStatsTest {
    private fun pt(t: Long, lng: Double, alt: Double?, speed: Float?) =
        TripPoint(0, 1, t, 0.0, lng, alt, null, speed, null, null, null, null, null, null, false)

    @Test
    fun sumsLegsAndOnlyRisesSkippingUnknownAltitude() {
        // Three legs of 0.001° along the equator; altitude 100 → 90 → (unknown) → 95.
        val s = tripStatsOf(listOf(
            pt(0, 0.000, 100.0, 2f), pt(10_000, 0.001, 90.0, 5f),
            pt(20_000, 0.002, null, null), pt(30_000, 0.003, 95.0, 3f),
        ))
        // 0.001° of equatorial arc, about 111.3 m.
        val leg = 6_378_137.0 * Math.toRadians(0.001)
        assertEquals(3 * leg, s.distanceM, 0.01)
        assertEquals(30_000L, s.durationMs)
        // Only the climb from 90 to 95 counts, skipping past the unknown altitude; the drop from
        // 100 to 90 adds nothing.
        assertEquals(5.0, s.gainM, 1e-9)
        assertEquals(5f, s.maxSpeed)
        // About 333.9 m over 30 s.
        assertEquals(3 * leg / 30, s.avgSpeedMs, 1e-3)
        assertEquals(4, s.count)
    }

    @Test
    fun zeroDurationGivesZeroAverageSpeed() {
        // Both points share one time, so the duration is zero and no speed is given.
        val s = tripStatsOf(listOf(pt(5_000, 0.0, null, null), pt(5_000, 0.001, null, null)))
        assertEquals(0L, s.durationMs)
        assertEquals(0.0, s.avgSpeedMs, 0.0)
        assertEquals(0f, s.maxSpeed)
    }
}
