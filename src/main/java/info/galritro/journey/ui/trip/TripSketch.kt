package info.galritro.journey.ui.trip

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import info.galritro.journey.data.LatLngRow
import kotlin.math.cos
import kotlin.math.min

/** Sketch colours, alternating down the list. */
private val SKETCH_COLORS = listOf(Color(0xFF2BB46B), Color(0xFFF2A93B))

/**
 * Draws a trip's track as a small north-up polyline fitted into the DrawScope.
 * pts: the track points, index: the trip's position in the list (picks the colour),
 * strokeWidth: stroke width in px, padding: padding in px on each side.
 */
internal fun drawTrack(pts: List<LatLngRow>, index: Int, strokeWidth: Double, padding: Double, ds: DrawScope) {
    if (pts.isEmpty()) return
    // floorMod keeps a negative index in range, so colours alternate from any index: index 3 gives
    // colour 1, and index -1 also gives colour 1.
    val color = SKETCH_COLORS[Math.floorMod(index, SKETCH_COLORS.size)]
    val stroke = strokeWidth.toFloat()
    val pad = padding.toFloat()
    // A single point has no extent to scale, so it is drawn as a dot at the centre whose radius
    // equals the stroke width.
    if (pts.size == 1) {
        ds.drawCircle(color, stroke, ds.center)
        return
    }
    // Longitude degrees shrink towards the poles; scaling by cos(mean latitude) keeps the shape.
    val k = cos(Math.toRadians(pts.map { it.lat }.average()))
    val xs = pts.map { it.lng * k }
    val ys = pts.map { it.lat }
    val minX = xs.min()
    val minY = ys.min()
    val w = xs.max() - minX
    val h = ys.max() - minY
    val availW = ds.size.width - 2 * pad
    val availH = ds.size.height - 2 * pad
    // Padding of half the canvas or more leaves no room to draw into, so nothing is drawn.
    if (availW <= 0f || availH <= 0f) return
    // One scale for both axes keeps the aspect; a track that never moved collapses to the centre.
    val scale = when {
        // A scale of 0 puts every point at pad + avail/2, which is the centre.
        w == 0.0 && h == 0.0 -> 0.0
        // A track with no east-west extent is fitted by height alone, since dividing by w would
        // divide by zero.
        w == 0.0 -> availH / h
        h == 0.0 -> availW / w
        else -> min(availW / w, availH / h)
    }
    // The fitted box is centred in the spare room. For example, w = 0.002, h = 0.001 and availW =
    // availH = 100 give scale = 50000, so the track is 100 × 50 with offY = pad + 25.
    val offX = pad + (availW - w * scale) / 2
    val offY = pad + (availH - h * scale) / 2
    fun at(i: Int) = Offset(
        (offX + (xs[i] - minX) * scale).toFloat(),
        // Screen y grows downwards, so north (larger latitude) is flipped to the top.
        (offY + (h - (ys[i] - minY)) * scale).toFloat(),
    )
    val path = Path()
    at(0).let { path.moveTo(it.x, it.y) }
    for (i in 1 until pts.size) at(i).let { path.lineTo(it.x, it.y) }
    ds.drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
