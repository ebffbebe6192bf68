/*
 * Lays out the body of the leftover-draft prompt from values the caller computes beforehand: a
 * formatted duration, the minutes since the recording stopped, and whether recovery is running. It
 * shows the start time and frame count from DraftMeta, adds a gap warning when that gap is long
 * enough, then shows resume and finish buttons that call the caller's callbacks directly. The
 * discard button does not discard anything itself. It only sets the shared MutableState flag,
 * which DiscardConfirmAction and DismissConfirmAction each clear. While recovering is true, all
 * three buttons are disabled and a progress line appears.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brilano.gait.data.DraftMeta
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.AccentOrange
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.ui.theme.TextTertiary

import java.text.SimpleDateFormat
import java.util.Date

/**
 * 发现未完成的记录（杀进程/异常退出残留草稿）弹窗的内容区。
 */
internal class DraftRecoveryDialogContent(
    private val timeFormat: SimpleDateFormat,
    private val meta: DraftMeta,
    private val duration: String,
    private val suspendedMin: Long,
    private val recovering: Boolean,
    private val onResume: () -> Unit,
    private val onFinish: () -> Unit,
    private val showDiscardConfirm: MutableState<Boolean>
) {
    /**
     * This is a composable operator, so the holder is called like a function. Every shown value
     * comes from constructor vals, so showing different values takes a new instance.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "发现未完成的记录",
                color = TextPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "上次记录没有正常结束（应用被划掉或意外退出），数据已自动保存：",
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(10.dp))
            // recordingStartMs is epoch milliseconds passed through the supplied timeFormat. The
            // duration arrives already formatted, and frameCount is printed as it is.
            Text(
                "· 开始时间：${timeFormat.format(Date(meta.recordingStartMs))}" +
                    "\n· 已记录：$duration（${meta.frameCount} 帧）",
                color = TextPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            // The warning starts at 10 minutes: suspendedMin 9 shows nothing, and 10 shows a note
            // that resuming keeps the gap on the timeline, flagged as an interruption.
            if (suspendedMin >= 10) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "⚠ 距上次记录已过去约 $suspendedMin 分钟。\n选「继续监测」会把这段空白一并计入时间轴" +
                        "（数据质量里会标注为中断）；不想带上它就选「停止监测」。",
                    color = AccentOrange,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(20.dp))
            // Disabled while recovering, so taps during a restore are ignored. Each button has a
            // minimum height of 60dp.
            Button(
                onClick = onResume,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp),
                enabled = !recovering,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
            ) { Text("继续监测") }
            Spacer(Modifier.height(10.dp))
            // Finish goes to its own callback and follows the same enabled rule as resume.
            Button(
                onClick = onFinish,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp),
                enabled = !recovering,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentBlue)
            ) { Text("停止监测，查看本次记录（可保存为病历）") }
            // A centered status line is shown only while recovering, under the disabled buttons.
            if (recovering) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "正在恢复数据…",
                    modifier = Modifier.fillMaxWidth(),
                    color = TextTertiary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // remember keeps a single lambda across recompositions. Setting the flag to true is
            // this button's only effect, and clearing it is left to the confirm and dismiss
            // actions.
            Spacer(Modifier.height(6.dp))
            // 先弹出二次确认，再真正丢弃
            TextButton(
                onClick = remember { { showDiscardConfirm.value = true } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !recovering
            ) { Text("丢弃本次记录") }
        }
    }
}
