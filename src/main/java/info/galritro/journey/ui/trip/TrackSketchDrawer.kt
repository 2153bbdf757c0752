/*
 * Bundles a track, an index, a stroke width and padding into a DrawScope callback that hands them
 * all to drawTrack.
 */
package info.galritro.journey.ui.trip

import androidx.compose.ui.graphics.drawscope.DrawScope
import info.galritro.journey.data.LatLngRow

internal class TrackSketchDrawer(
    private val track: List<LatLngRow>,
    private val index: Int,
    private val strokeWidth: Double,
    private val padding: Double,
) : (DrawScope) -> Unit {
    override fun invoke(ds: DrawScope) = drawTrack(track, index, strokeWidth, padding, ds)
}
