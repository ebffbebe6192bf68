/*
 * Draws the three-dot unlock overlay. It first draws solid green segments between the selected
 * dots in selection order, then a fainter line from the last selected dot to the finger. Each dot
 * is drawn last as a filled circle with an outline and a 1-based number. The selected index list
 * and the finger position come from shared MutableState objects that the pointer-input handler
 * writes. Selected dots appear green and the others dark with a grey ring.
 */
package com.brilano.gait.ui.screen

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import com.brilano.gait.ui.theme.AccentGreen

internal class AntiTouchLockOverlayCanvas(
    private val dots: List<androidx.compose.ui.geometry.Offset>,
    private val selected: MutableState<List<Int>>,
    private val fingerPos: MutableState<Offset?>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.apply {
            // Only consecutive selections are joined, so a selection of [0, 1, 2] draws two
            // segments (0→1 and 1→2), and fewer than two selections draws none. Selected values
            // index straight into dots, so each one must be a valid dot index.
            for (i in 1 until selected.value.size) {
                drawLine(
                    color = AccentGreen,
                    start = dots[selected.value[i - 1]],
                    end = dots[selected.value[i]],
                    strokeWidth = 10f,
                    cap = StrokeCap.Round,
                )
            }

            // The trailing line needs both a selected dot and a known finger position. The handler
            // sets fingerPos to null on release, which removes it.
            val lastSel = selected.value.lastOrNull()
            val pos = fingerPos.value
            if (lastSel != null && pos != null) {
                drawLine(
                    color = AccentGreen.copy(alpha = 0.45f),
                    start = dots[lastSel],
                    end = pos,
                    strokeWidth = 8f,
                    cap = StrokeCap.Round,
                )
            }

            // Centre alignment puts each label's horizontal middle on the dot centre.
            val labelPaint = Paint().apply {
                color = android.graphics.Color.WHITE
                textSize = 54f
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
                typeface = Typeface.DEFAULT_BOLD
            }

            // Dots are drawn after the lines so the circles cover the line ends at each centre.
            dots.forEachIndexed { idx, c ->
                val sel = selected.value.contains(idx)
                // Selected dots get an almost opaque green fill and the rest a dark, nearly opaque
                // fill. Both use the same 52-pixel radius as the ring.
                drawCircle(
                    color = if (sel) AccentGreen.copy(alpha = 0.95f) else Color(0xF21B2229),
                    radius = 52f,
                    center = c,
                )
                drawCircle(
                    color = if (sel) AccentGreen else Color(0xFFA8B3BE),
                    radius = 52f,
                    center = c,
                    style = Stroke(width = 5f),
                )
                // The y value passed to drawText is the text baseline. Adding 19 lowers the
                // baseline so the 54-size digits sit roughly centred on the dot. Labels count from
                // 1, so index 0 shows "1".
                drawContext.canvas.nativeCanvas.drawText(
                    (idx + 1).toString(),
                    c.x,
                    c.y + 19f,
                    labelPaint,
                )
            }
        }
    }
}
