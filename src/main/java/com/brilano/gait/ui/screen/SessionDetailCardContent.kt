/*
 * Renders the raw-data card on a session detail screen and shares the session's raw six-axis CSV.
 * OriginalDataCard reads the session's share and upload fields to choose button states, colours
 * and captions. It hands most actions back to the caller through callbacks, the save launcher, or
 * the pendingShareFile and showReanalyzeConfirm states; it shares directly only when there are no
 * unsaved edits. Sharing runs doShareRawCsv, then buildShareIntent, then a system chooser, then
 * onMarkShared. Save, share, upload and recompute are disabled when rawCsvFile is null; the
 * cloud-configuration link is not.
 */
package com.brilano.gait.ui.screen

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brilano.gait.data.GaitSession
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.AccentOrange
import com.brilano.gait.ui.theme.AccentRed
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.ui.theme.TextTertiary
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** 原始 CSV 数据卡内容：保存 / 分享原始六轴数据、上传到云端，以及「重算本条记录」入口。 */
@Composable
internal fun ColumnScope.OriginalDataCard(
    rawCsvFile: File?,
    session: GaitSession,
    uploadProgress: Int?,
    onUpload: () -> Unit,
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    csvName: String,
    pendingShareFile: MutableState<File?>,
    hasDirty: Boolean,
    shareDateFormat: SimpleDateFormat,
    context: Context,
    onMarkShared: () -> Unit,
    onConfigureCloud: () -> Unit,
    showReanalyzeConfirm: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text(
            text = "原始数据（六轴 · 50Hz）",
            style = MaterialTheme.typography.titleMedium,
            color = TextPrimary,
        )
        Spacer(Modifier.height(6.dp))
        // A null file means the record has no raw CSV, so a fixed explanatory line replaces the
        // name-and-size text.
        Text(
            text = rawCsvFile?.let { "${it.name} · ${formatFileSize(it.length())}" }
                ?: "本次记录没有原始数据文件（升级前保存的旧记录）",
            style = MaterialTheme.typography.bodySmall,
            color = TextTertiary,
        )
        // Only a positive sharedAtMs counts as a share time; zero is read as never shared, so no
        // line is shown.
        if (session.sharedAtMs > 0L) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "已于 ${shareDateFormat.format(Date(session.sharedAtMs))} 分享过",
                style = MaterialTheme.typography.bodySmall,
                color = TextTertiary,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // csvName is only the suggested document name passed to the launcher; the result Uri
            // is handled by whoever registered saveLauncher.
            OutlinedButton(
                modifier = Modifier.weight(1f),
                onClick = { saveLauncher.launch(csvName) },
                enabled = rawCsvFile != null,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AccentBlue),
            ) { Text("保存") }
            OutlinedButton(
                modifier = Modifier.weight(1f),
                onClick = {
                    val f = rawCsvFile ?: return@OutlinedButton
                    if (!hasDirty) {
                        // With no dirty edits the file is shared at once and the session is marked
                        // shared in the same click.
                        doShareRawCsv(context, f, onMarkShared)
                    } else {
                        // 有未保存的修改：先记下待分享文件，交由外层处理
                        pendingShareFile.value = f
                    }
                },
                enabled = rawCsvFile != null,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AccentGreen),
            ) { Text("分享") }
        }
        // The upload button is enabled only when a file exists, no upload is in progress, and the
        // record is either not uploaded or has a revision to upload. For example, an uploaded
        // record with canUploadRevision false is disabled.
        Spacer(Modifier.height(8.dp))
        // 上传中不可点；已上传后仅在记录有修改时允许再传新版
        OutlinedButton(
            onClick = onUpload,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = rawCsvFile != null &&
                uploadProgress == null &&
                (!session.isUploaded || session.canUploadRevision),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = when {
                    // canUploadRevision is tested before isUploaded, so an uploaded record with
                    // new edits turns orange, not green.
                    session.canUploadRevision -> AccentOrange
                    session.isUploaded -> AccentGreen
                    // A failed upload is red only when the record is neither revisable nor
                    // uploaded.
                    session.isUploadFailed -> AccentRed
                    else -> AccentBlue
                },
            ),
        ) {
            Text(
                text = when {
                    // An upload in progress overrides every session state in the label, including
                    // a pending revision.
                    uploadProgress != null -> "上传中…"
                    session.canUploadRevision -> "上传修改后的新版"
                    session.isUploaded -> "已上传 ✓"
                    else -> "上传"
                },
            )
        }
        if (uploadProgress != null) {
            Spacer(Modifier.height(6.dp))
            // The outer box is the track of the progress bar, drawn at a quarter of the tertiary
            // text alpha.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(TextTertiary.copy(alpha = 0.25f)),
            ) {
                // uploadProgress is treated as a percentage: a value of 40 gives a fill fraction
                // of 0.4, so the blue bar covers 40% of the track width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction = uploadProgress / 100f)
                        .fillMaxHeight()
                        .background(AccentBlue),
                )
            }
        }
        // 上传状态说明 + 云端配置入口
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = when {
                    // The caption checks states in the same order as the button label, so text and
                    // label always describe the same state.
                    uploadProgress != null -> "正在上传原始数据，请保持网络连接"
                    session.canUploadRevision -> "记录信息已修改，可再上传一次新版；云端文件名会带「（新版）」标记，处理数据时以新版为准"
                    session.isUploaded -> buildString {
                        append("已于 ${shareDateFormat.format(Date(session.uploadedAtMs))}")
                        // An uploadVersion of 2 or more words the upload as a new version; a
                        // version of 1 gives the plain wording.
                        append(if (session.uploadVersion >= 2) " 上传新版到云端" else " 上传到云端")
                        // The cloud path line is added only when remoteKey has non-blank content.
                        if (session.remoteKey.isNotBlank()) append("\n云端路径：${session.remoteKey}")
                    }
                    // A blank uploadError is shown as "未知" so the failure line is never left
                    // empty.
                    session.isUploadFailed -> "失败原因：${session.uploadError.ifBlank { "未知" }}"
                    else -> "把这条记录的原始 CSV 上传到云端备份"
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = TextTertiary,
            )
            // This link stays clickable in every state, including when there is no raw file.
            TextButton(onClick = onConfigureCloud) { Text("去配置") }
        }
        // The recompute button only sets a flag; the confirm dialog and the recompute itself
        // belong to the caller that observes showReanalyzeConfirm.
        Spacer(Modifier.height(8.dp))
        // 重算（算法更新后刷新老数据）：点击后先弹确认
        OutlinedButton(
            onClick = { showReanalyzeConfirm.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = rawCsvFile != null,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = TextSecondary),
        ) { Text("重算本条记录") }
        Text(
            text = "算法更新后，可用它把这条记录的指标按当前算法重算一遍",
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = TextTertiary,
        )
    }
}

/**
 * Builds a CSV share intent with a fixed subject and body, shows the chooser, then reports the
 * share.
 */
private fun doShareRawCsv(context: Context, f: File, onMarkShared: () -> Unit) {
    val intent = buildShareIntent(
        context = context,
        file = f,
        subject = "PD Monitor 原始 CSV · ${f.name}",
        mimeType = "text/csv",
        bodyText = "原始六轴数据（含 t_wall_ms / ax ay az / gx gy gz）\n" +
            "采样率 50Hz，可用于复核或二次处理。",
    )
    // The chooser lets the user pick a target app each time instead of reusing a remembered
    // default.
    context.startActivity(Intent.createChooser(intent, "分享原始 CSV"))
    // onMarkShared runs as soon as startActivity returns, so the share is recorded when the
    // chooser opens, whether or not the user finishes sharing.
    onMarkShared()
}

/** 以 FileProvider 授权的 content:// 地址分享 [file] 的 ACTION_SEND 意图。 */
internal fun buildShareIntent(context: Context, file: File, subject: String, mimeType: String, bodyText: String): Intent =
    Intent(Intent.ACTION_SEND).apply {
        // The MIME type is supplied by the caller, for example "text/csv" from doShareRawCsv.
        type = mimeType
        // The authority is the package name plus ".fileprovider" and must match the FileProvider
        // declared in the manifest. getUriForFile throws if the file lies outside that provider's
        // configured paths.
        putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file))
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, bodyText)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
