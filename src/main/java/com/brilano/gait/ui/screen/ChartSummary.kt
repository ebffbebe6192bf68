/*
 * Averages eLow and eHigh over all points to print their ratio to two decimals. It then draws both
 * series as two lines from the separate chartPoints list, so the ratio and the plot can cover
 * different point sets.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilano.gait.data.SeriesPoint
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentOrange
import com.brilano.gait.ui.theme.TextSecondary
import java.util.Locale

/** Shows the eLow / eHigh ratio and plots both series. */
@Composable
internal fun ChartSummary(
    points: List<SeriesPoint>,
    chartPoints: List<SeriesPoint>,
) {
    // An empty points list makes both averages NaN; NaN > 0.0 is false, so ratio falls back to
    // 0.0.
    val averageLow = points.map(SeriesPoint::eLow).average()
    val averageHigh = points.map(SeriesPoint::eHigh).average()
    // Example: averages 3.0 and 4.0 give 0.75; a zero or negative eHigh average shows 0.00.
    val ratio = if (averageHigh > 0.0) averageLow / averageHigh else 0.0
    Text(
        "eLow / eHigh 比值　${String.format(Locale.US, "%.2f", ratio)}",
        color = TextSecondary,
        fontSize = 15.sp,
        modifier = Modifier.padding(bottom = 10.dp),
    )
    GaitLineChart(
        title = "运动强度（eLow / eHigh）",
        unit = "",
        points = chartPoints,
        lines = listOf(
            ChartLine("eLow", AccentBlue, ELowSelector, true),
            ChartLine("eHigh", AccentOrange, EHighSelector, true),
        ),
        modifier = Modifier.fillMaxWidth().height(260.dp),
    )
}
