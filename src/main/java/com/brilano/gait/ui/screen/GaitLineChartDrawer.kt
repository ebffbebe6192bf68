/*
 * Draws a time-series line chart into a Compose DrawScope. It insets a plot area from the canvas
 * edges, then draws six horizontal grid lines with value labels, the left and bottom axes, six
 * time ticks labelled in seconds, one polyline per ChartLine and one dashed horizontal line per
 * mean. Curves, ticks and mean lines all go through the same xPos and yPos mappings, so they share
 * one scale. That scale comes from the last point's t and the largest value across all lines.
 * Nothing is drawn when there are no points or lines, or when the canvas leaves no positive plot
 * width or height.
 */
package com.brilano.gait.ui.screen

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilano.gait.data.SeriesPoint
import com.brilano.gait.ui.theme.DarkBorder
import com.brilano.gait.ui.theme.TextSecondary

/** 用 DrawScope 画坐标轴 + 多线曲线。 */
internal class GaitLineChartDrawer(
    private val points: List<SeriesPoint>,
    private val lines: List<ChartLine>,
    private val means: List<Pair<ChartLine, Double>>,
) : (DrawScope) -> Unit {

    override fun invoke(ds: DrawScope) {
        with(ds) {
            if (points.isEmpty() || lines.isEmpty()) return
            val leftPad = 64.dp.toPx()
            // rightPad and bottomPad are absolute pixel coordinates of the plot's right and bottom
            // edges, not padding widths; e.g. at density 3 on a 400px wide canvas, 10dp is 30px,
            // so rightPad is 370.
            val rightPad = ds.size.width - 10.dp.toPx()
            val topPad = 8.dp.toPx()
            val bottomPad = ds.size.height - 30.dp.toPx()
            val plotW = rightPad - leftPad
            val plotH = bottomPad - topPad
            if (plotW <= 0 || plotH <= 0) return

            // The x scale ends at the last point's t, so any earlier point with a larger t is
            // clamped to the right edge by xPos; a maximum below 1 is raised to 1 so the division
            // in xPos never uses zero.
            val tMax = points.last().t.toFloat().coerceAtLeast(1f)
            // 各曲线最大值中的最大者；非正时退回 1
            var yMaxRaw = 0f
            for (ln in lines) {
                // maxOf scans every point once per line; a negative line maximum never beats the
                // starting 0, so all-negative data falls back to 1 below.
                val lineMax = points.maxOf { p -> ln.yOf(p) }.toFloat()
                if (lineMax > yMaxRaw) yMaxRaw = lineMax
            }
            if (yMaxRaw <= 0f) yMaxRaw = 1f
            // Adds 15% headroom above the highest value, e.g. a peak of 2.0 gives yMax 2.3, so the
            // top curve stays below the plot's top edge.
            val yMax = yMaxRaw * 1.15f
            val yMin = 0f

            // Both mappings clamp the ratio to 0..1, so out-of-range values, including negatives
            // below yMin, are pinned to the plot border instead of being drawn outside it; y grows
            // downward, so v = yMax maps to topPad.
            fun xPos(t: Float) = leftPad + (t / tMax).coerceIn(0f, 1f) * plotW
            fun yPos(v: Float) = bottomPad - ((v - yMin) / (yMax - yMin)).coerceIn(0f, 1f) * plotH

            val gridColor = DarkBorder
            val labelColor = TextSecondary
            // Platform Paint objects are needed because the text is drawn on the native canvas;
            // right alignment keeps Y labels flush against the axis, and center alignment puts X
            // labels under their ticks.
            val labelPaint = Paint().apply {
                color = labelColor.toArgb()
                textSize = 12.sp.toPx()
                isAntiAlias = true
                textAlign = Paint.Align.RIGHT
            }
            val labelCenterPaint = Paint().apply {
                color = labelColor.toArgb()
                textSize = 12.sp.toPx()
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
            }

            // ── Y 轴网格 + 标签（6 条） ─────────────────────────────────────
            val ySteps = 5
            for (i in 0..ySteps) {
                // Evenly spaced values from 0 to yMax; with yMax 2.3 the six values are 0, 0.46,
                // 0.92, 1.38, 1.84 and 2.3.
                val v = yMin + (yMax - yMin) * i / ySteps
                val y = yPos(v)
                ds.drawLine(
                    color = gridColor,
                    start = Offset(leftPad, y),
                    end = Offset(rightPad, y),
                    strokeWidth = 1f
                )
                // The label's right edge sits 8dp left of the axis, and it is shifted 4dp down so
                // the 12sp text lines up with its grid line.
                ds.drawContext.canvas.nativeCanvas.drawText(
                    formatTick(v),
                    leftPad - 8.dp.toPx(),
                    y + 4.dp.toPx(),
                    labelPaint
                )
            }

            // 左 / 底坐标轴
            ds.drawLine(
                color = labelColor,
                start = Offset(leftPad, topPad),
                end = Offset(leftPad, bottomPad),
                strokeWidth = 2f
            )
            ds.drawLine(
                color = labelColor,
                start = Offset(leftPad, bottomPad),
                end = Offset(rightPad, bottomPad),
                strokeWidth = 2f
            )

            // ── X 轴刻度（6 个） ────────────────────────────────────────────
            val xSteps = 5
            for (i in 0..xSteps) {
                // Splits tMax into five steps, and the labels truncate toward zero, e.g. tMax 12
                // gives 0s, 2s, 4s, 7s, 9s, 12s.
                val v = tMax * i / xSteps
                val x = xPos(v)
                ds.drawLine(
                    color = labelColor,
                    start = Offset(x, bottomPad),
                    end = Offset(x, bottomPad + 5.dp.toPx()),
                    strokeWidth = 2f
                )
                ds.drawContext.canvas.nativeCanvas.drawText(
                    "${v.toInt()}s",
                    x,
                    bottomPad + 20.dp.toPx(),
                    labelCenterPaint
                )
            }

            // ── 各曲线 ───────────────────────────────────────────────────
            for (line in lines) {
                val path = Path()
                points.forEachIndexed { idx, p ->
                    val x = xPos(p.t.toFloat())
                    val y = yPos(line.yOf(p).toFloat())
                    // The first point starts the path and each later point adds a straight
                    // segment, so a single-point series produces no segment.
                    if (idx == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                ds.drawPath(
                    path = path,
                    color = line.color,
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
            }

            // ── 均值虚线 ─────────────────────────────────────────────────
            if (means.isNotEmpty()) {
                // A single 14px-on, 10px-off dash pattern is shared by every mean line.
                val dash = PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f)
                for ((ln, mean) in means) {
                    // Means use the same clamped y mapping, so a mean above yMax or below 0 is
                    // drawn on the plot border.
                    val y = yPos(mean.toFloat())
                    ds.drawLine(
                        color = ln.color.copy(alpha = 0.85f),
                        start = Offset(leftPad, y),
                        end = Offset(rightPad, y),
                        strokeWidth = 2f,
                        pathEffect = dash
                    )
                }
            }
        }
    }
}
