package info.galritro.journey.ui.trip

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Function object that replays drawTrack with fixed arguments, so the same track can be drawn
 * again on each DrawScope it receives.
 */
internal class TripDrawLambda(
    private val values: List<*>,
    private val index: Int,
    private val x: Double,
    private val y: Double,
) : (DrawScope) -> Unit {
    override fun invoke(ds: DrawScope) = drawTrack(values, index, x, y, ds)
}
