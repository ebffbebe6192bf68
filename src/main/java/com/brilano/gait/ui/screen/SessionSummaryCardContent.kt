/*
 * Renders the summary body for one gait session: a start-time heading, a fixed sequence of
 * label/value rows, then up to two warnings. Every value comes straight from GaitSession fields
 * except the average turn duration, which comes from SessionEvents. The caller supplies the date
 * formatter, so its pattern and time zone decide how the heading reads.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SessionEvents
import com.brilano.gait.ui.theme.AccentOrange
import com.brilano.gait.ui.theme.TextPrimary
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Invoke takes the caller's ColumnScope but lays out its own Column with 20dp padding inside it.
 */
internal class SessionSummaryCardContent(
    private val dateFormat: SimpleDateFormat,
    private val session: GaitSession,
    private val events: SessionEvents,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // startTimeMs is read as milliseconds since the epoch, as Date(long) expects.
            Text(
                text = dateFormat.format(Date(session.startTimeMs)),
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(12.dp))
            DetailRow("有效数据时长", formatDuration(session.validDurationSeconds))
            DetailRow("其中行走时长", formatDuration(session.walkingSeconds))
            DetailRow("总步数", session.totalSteps.toString())
            // String.format uses the default locale, so the decimal separator follows the device;
            // for example, a cadence of 92.34 shows as "92.3 步/分钟".
            DetailRow(
                "平均步频",
                "${String.format("%.1f", session.averageCadence)} 步/分钟",
            )
            // %.2f rounds to two decimals, so 1.236 becomes "1.24 m/s".
            DetailRow(
                "平均步速",
                "${String.format("%.2f", session.averageSpeed)} m/s",
            )
            DetailRow(
                "平均步长",
                "${String.format("%.2f", session.averageStepLength)} m",
            )
            DetailRow(
                "步长变异性",
                "${String.format("%.1f", session.stepVariability)}%",
            )
            DetailRow("转身次数", session.turnCount.toString())
            // A null average shows "--" in place of a number; otherwise the value gets two
            // decimals and a seconds suffix.
            DetailRow(
                "平均转身时长",
                events.averageTurnDurationSec?.let {
                    "${String.format("%.2f", it)} 秒"
                } ?: "--",
            )
            // toInt truncates toward zero, so a score of 87.9 shows as "87 / 100".
            DetailRow("步态评分", "${session.gaitScore.toInt()} / 100")
            // An empty or whitespace-only note is skipped. Otherwise the note gets a warning sign
            // and appears before the short-data warning.
            if (session.note.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "⚠ ${session.note}",
                    color = AccentOrange,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The comparison is strict, so exactly 5 seconds shows no warning while 4.9 does; this
            // warning can appear together with the note.
            if (session.validDurationSeconds < 5) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "⚠ 有效数据过短（＜5秒），本记录可能不可靠",
                    color = AccentOrange,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
