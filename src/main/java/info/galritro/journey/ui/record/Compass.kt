package info.galritro.journey.ui.record

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import kotlin.math.cos
import kotlin.math.sin

/** Вертикальное сжатие диска компаса — имитация наклона. */
private const val TILT = 0.62f

/**
 * Компас. Диск поворачивается на [heading] (0 = «С» сверху), стрелка телефона зафиксирована сверху.
 * [needle] — необязательная вторая стрелка в той же системе углов.
 */
@Composable
fun Compass(
    heading: Float? = null,
    needle: Float? = null,
    modifier: Modifier = Modifier,
) {
    val primary = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val faint = MaterialTheme.colorScheme.outline
    val accent = MaterialTheme.colorScheme.secondary
    val h = heading ?: 0f

    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2
            val cy = size.height / 2
            // Радиус по ширине, но не вылезая за высоту после сплющивания.
            val r = minOf(cx, cy / TILT) * 0.92f

            // Всю геометрию рисуем в «наклонённой» системе, потом разворачиваем обратно.
            val pivot = Offset(cx, cy)
            // Everything inside is squashed vertically by TILT about the centre, so circles become
            // ellipses and text is flattened too.
            scale(scaleX = 1f, scaleY = TILT, pivot = pivot) {

                // Внешний круг — линия
                drawCircle(faint, radius = r, center = Offset(cx, cy), style = Stroke(3f))

                // Деления по 30°, тик длиннее на 90°, поворачиваемся вместе с направлением
                for (deg in 0 until 360 step 30) {
                    // Subtracting heading turns the dial against the device; minus 90 moves angle
                    // zero from the +x axis to the top. With heading 90, the 90° tick lands at the
                    // top.
                    val a = Math.toRadians((deg - h - 90).toDouble())
                    // Every third 30° tick, at 0, 90, 180 and 270, is drawn longer and darker.
                    val major = deg % 90 == 0
                    val inner = r - if (major) 22f else 12f
                    val col = if (major) muted else faint
                    drawLine(
                        col,
                        Offset(cx + (cos(a) * inner).toFloat(), cy + (sin(a) * inner).toFloat()),
                        Offset(cx + (cos(a) * r).toFloat(), cy + (sin(a) * r).toFloat()),
                        strokeWidth = 3f,
                    )
                }

                // Направления — в позиции деления, поворачиваются как тик
                val labels = listOf(0 to "С", 90 to "В", 180 to "Ю", 270 to "З")
                // A fresh Paint is built on every draw pass; only its colour changes inside the
                // loop.
                val paint = Paint().apply {
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                    textSize = 38f
                }
                for ((deg, t) in labels) {
                    val a = Math.toRadians((deg - h - 90).toDouble())
                    val rr = r - 44f
                    // Only the north letter gets the accent colour.
                    paint.color = if (deg == 0) accent.toArgb() else muted.toArgb()
                    drawContext.canvas.nativeCanvas.drawText(
                        t,
                        cx + (cos(a) * rr).toFloat(),
                        cy + (sin(a) * rr).toFloat() + 14f,
                        paint,
                    )
                }

                // needle и heading лежат в одной системе «сверху 0°, по часовой»,
                // поэтому просто вычитаем.
                if (needle != null) {
                    // Both angles run clockwise from the top, so the needle's position on the dial
                    // is needle minus heading.
                    drawNeedle(
                        cx, cy, r * 0.78f,
                        angleDeg = needle - h,
                        color = accent,
                        thin = true,
                    )
                }

                // Стрелка телефона: фиксирована сверху.
                drawNeedle(cx, cy, r * 0.7f, angleDeg = 0f, color = primary)
            }
        }
    }
}

/**
 * Стрелка-наконечник: нос на расстоянии [len] от центра, две задние точки и сам центр.
 * [thin] делает её уже и короче сзади.
 */
private fun DrawScope.drawNeedle(
    cx: Float,
    cy: Float,
    len: Float,
    angleDeg: Float,
    color: Color,
    thin: Boolean = false,
) {
    // Shifting by 90 makes angleDeg 0 point straight up on screen.
    val a = (angleDeg - 90).toDouble() // ноль — вверх, в градусах
    val back = if (thin) 0.22f else 0.4f // доля длины для задних точек

    // Угол задних точек относительно носа, в градусах.
    val span = if (thin) 165.0 else 150.0

    fun tip(deg: Double, k: Float) = Offset(
        cx + (cos(Math.toRadians(a + deg)) * len * k).toFloat(),
        cy + (sin(Math.toRadians(a + deg)) * len * k).toFloat(),
    )

    val nose = tip(0.0, 1f)
    // Back corners lie span degrees either side of the nose, at back × len from the centre.
    // Example: len 100, not thin, gives points 40 px out at ±150°.
    val left = tip(span, back)
    val right = tip(-span, back)
    val center = Offset(cx, cy)

    val p = Path().apply {
        moveTo(nose.x, nose.y)
        lineTo(left.x, left.y)
        // Returning to the centre between the back corners gives the notched arrow tail.
        lineTo(center.x, center.y)
        lineTo(right.x, right.y)
        close()
    }
    drawPath(p, color)
}
