/*
 * Renders the detail page for one recorded gait session, along with the chart, form and formatting
 * helpers it uses. SessionDetailScreen decodes the stored series and events and lays out a speed
 * chart, a summary card, the RecordInfoCard editor and an original-data card. It also owns the
 * dialog flags for leaving, deleting, reanalyzing and sharing. RecordInfoCard reports through
 * onDirtyChange whether its form differs from the saved session, and the screen keeps that in
 * infoDirty. requestLeave consults this flag before navigating back, and shareRawCsv applies the
 * same rule to sharing by parking the file until a confirmation dialog decides. Saving, export,
 * upload and reanalysis are all handed out through the callback parameters, while GaitLineChart
 * draws every line on one shared y-scale.
 */
package com.brilano.gait.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SeriesPoint
import com.brilano.gait.data.SessionSeriesCodec
import com.brilano.gait.data.SubjectRecord
import com.brilano.gait.data.SubjectSnapshot
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.LightBackground
import com.brilano.gait.ui.theme.LightSurface
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.ui.theme.TextTertiary
import com.brilano.gait.viewmodel.SubjectProfile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 测量时手机放置方式的候选项。 */
val PHONE_POSITIONS = listOf("裤子口袋", "手持", "其他")

/** 健康状况中表示健康人的取值。 */
const val HEALTH_HEALTHY = "健康人"

/** 单次采集会话的详情页。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionDetailScreen(
    session: GaitSession,
    rawCsvFile: File? = null,
    defaultCsvName: String = "",
    subjects: List<SubjectRecord> = emptyList(),
    lastSubject: SubjectSnapshot = SubjectSnapshot(),
    onSaveCsv: (Uri) -> Unit = {},
    onSaveInfo: (RecordInfo) -> Unit = {},
    onSaveAsSubject: (SubjectProfile) -> Unit = {},
    onMarkShared: () -> Unit = {},
    onReanalyze: () -> Unit = {},
    /** 当前记录的云端上传进度（null 表示未在上传）。 */
    uploadProgress: Int? = null,
    onUpload: () -> Unit = {},
    /** 跳转到云端设置。 */
    onConfigureCloud: () -> Unit = {},
    onBack: () -> Unit,
    onDelete: () -> Unit,
) {
    // SimpleDateFormat is not thread-safe and is costly to build, so one instance is kept per
    // composition and is only used on the composition thread.
    val dateFormat = remember { SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.getDefault()) }
    val shareDateFormat = remember { SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault()) }
    // Decoded again when the stored series changes (e.g. after reanalysis).
    val points = remember(session.seriesJson) { SessionSeriesCodec.decodeSeries(session.seriesJson) }
    // Keyed on eventsJson alone, so the events are decoded again only when the stored event text
    // changes, independently of the series.
    val events = remember(session.eventsJson) { SessionSeriesCodec.decodeEvents(session.eventsJson) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // The MutableState object itself is kept so it can be handed to OriginalDataCard; setting it
    // there to true opens the reanalysis dialog below.
    val showReanalyze = remember { mutableStateOf(false) }
    var showReanalyzeConfirm by showReanalyze
    val context = LocalContext.current
    var infoDirty by remember { mutableStateOf(false) }
    // A plain snapshot of infoDirty read during this composition; the BackHandler and the top-bar
    // lambda capture this value and get the fresh one on the next recomposition.
    val dirty = infoDirty
    var showLeaveConfirm by remember { mutableStateOf(false) }
    // Holds the file waiting for a share decision; it is passed as a MutableState so another
    // composable can fill it, and a non-null value shows the unsaved-changes share dialog.
    val pendingShare = remember { mutableStateOf<File?>(null) }
    var pendingShareFile by pendingShare
    // CSV 导出：通过系统"创建文档"选择保存位置，写入交给 onSaveCsv。
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) onSaveCsv(uri)
    }
    // 未指定文件名时默认 pd_gait_yyyyMMdd_HHmmss.csv。
    val csvName = defaultCsvName.ifBlank {
        "pd_gait_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(Date(session.startTimeMs)) + ".csv"
    }
    // Intercepts the system back gesture so it follows the same dirty check as the top-bar back
    // button instead of leaving straight away.
    BackHandler { requestLeave(dirty, onBack) { showLeaveConfirm = it } }
    // Confirming with 放弃 calls onBack without saving, which discards whatever the form holds.
    if (showLeaveConfirm) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showLeaveConfirm = false
                    onBack()
                }) { Text("放弃") }
            },
            dismissButton = { TextButton(onClick = { showLeaveConfirm = false }) { Text("取消") } },
            title = { Text("未保存的修改") },
            text = { Text("返回将丢弃未保存的修改。") },
            containerColor = LightSurface,
        )
    }
    // 表单有未保存修改时，分享原始数据前先提示。
    pendingShareFile?.let { f ->
        AlertDialog(
            onDismissRequest = { pendingShareFile = null },
            confirmButton = { TextButton(onClick = { pendingShareFile = null }) { Text("返回保存") } },
            dismissButton = {
                TextButton(onClick = {
                    pendingShareFile = null
                    performShareRawCsv(context, onShared = onMarkShared, file = f)
                }) { Text("仍然分享") }
            },
            title = { Text("未保存的修改") },
            text = { Text("记录信息尚未保存，分享的文件不包含未保存的修改。") },
            containerColor = LightSurface,
        )
    }
    // Deletion only happens from the confirm button, so dismissing the dialog or tapping outside
    // it leaves the record untouched.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    onDelete()
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") }
            },
            title = { Text("删除记录") },
            text = { Text("删除后无法恢复。") },
            containerColor = LightSurface,
        )
    }
    // The flag is cleared before onReanalyze runs, so the dialog is gone even if reanalysis
    // recomposes the screen with a new seriesJson.
    if (showReanalyzeConfirm) {
        // 重新分析前先确认。
        AlertDialog(
            onDismissRequest = { showReanalyzeConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showReanalyzeConfirm = false
                    onReanalyze()
                }) { Text("重新分析") }
            },
            dismissButton = { TextButton(onClick = { showReanalyzeConfirm = false }) { Text("取消") } },
            title = { Text("重新分析") },
            text = { Text("确定重新分析该记录吗？") },
            containerColor = LightSurface,
        )
    }
    // The top bar's 返回 runs requestLeave just like the BackHandler, so both exits share one
    // unsaved-changes rule.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("记录详情") },
                navigationIcon = {
                    TextButton(onClick = { requestLeave(dirty, onBack) { showLeaveConfirm = it } }) { Text("返回") }
                },
                actions = {
                    TextButton(onClick = { showDeleteConfirm = true }) { Text("删除") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LightSurface),
            )
        },
        containerColor = LightBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // An empty decoded series replaces the main chart with a placeholder card; the
            // collapsible section further down is skipped in the same case.
            if (points.isEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = LightSurface),
                ) {
                    Text(
                        "暂无曲线数据",
                        modifier = Modifier.padding(20.dp),
                        color = TextTertiary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // The main chart has a single line without showMean, so it shows neither a legend
                // nor a mean line.
                GaitLineChart("步速曲线", "m/s", points,
                    listOf(ChartLine("步速", AccentGreen, { it.speed })),
                    modifier = Modifier.fillMaxWidth().height(260.dp))
            }

            // 采集概况
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = LightSurface),
            ) {
                // SessionSummaryCardContent returns content that is invoked with the card's column
                // scope as its argument.
                SessionSummaryCardContent(dateFormat, session, events)(this)
            }

            // onDirtyChange stores the form's dirty state in infoDirty, which drives both the back
            // guard and the share guard on this screen.
            RecordInfoCard(
                session,
                subjects,
                lastSubject,
                onSave = onSaveInfo,
                onSaveAsSubject = onSaveAsSubject,
                onDirtyChange = { infoDirty = it },
            )

            // 原始数据：保存 CSV、分享、上传与重新分析。
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = LightSurface),
            ) {
                // The launcher, the default file name and the two state holders pendingShare and
                // showReanalyze are passed together, so actions inside this card can open the
                // dialogs declared above.
                OriginalDataCard(
                    rawCsvFile, session, uploadProgress, onUpload, csvLauncher, csvName, pendingShare, dirty,
                    shareDateFormat, context, onMarkShared, onConfigureCloud, showReanalyze,
                )
            }

            // Only composed when there is data; OtherDataSection starts collapsed, so these charts
            // are not composed until the user expands it.
            if (points.isNotEmpty()) {
                OtherDataSection {
                    // Same speed series as the main chart, but with showMean on, which adds the
                    // mean text and the dashed mean line.
                    GaitLineChart("步速", "m/s", points,
                        listOf(ChartLine("步速", AccentGreen, { it.speed }, showMean = true)),
                        modifier = Modifier.fillMaxWidth().height(220.dp))
                    ChartSummary(points, points)
                }
            }
        }
    }
}

/** 通过 FileProvider 调起系统分享面板分享原始 CSV，成功后回调 onShared。 */
internal fun performShareRawCsv(context: Context, onShared: () -> Unit, file: File) {
    // Any exception, for example FileProvider rejecting a file outside its configured paths, ends
    // in a toast and onShared is not called.
    try {
        // The authority is the package name plus .fileprovider, so it must match the provider
        // declared for this app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context, context.packageName + ".fileprovider", file,
        )
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            // Without the read grant, the receiving app could not open the content URI passed in
            // EXTRA_STREAM.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser lets the user choose a target app; the title is shown on the share sheet.
        context.startActivity(Intent.createChooser(share, "分享原始步态数据"))
        // Runs once startActivity returns without throwing, which means the share sheet opened,
        // not that the user finished sharing.
        onShared()
    } catch (e: Exception) {
        Toast.makeText(context, "分享失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/** 分享原始数据：有未保存修改时先挂起待确认，否则直接分享。 */
internal fun shareRawCsv(dirty: Boolean, setPending: (File?) -> Unit, context: Context, onShared: () -> Unit, file: File) {
    // When dirty, the file is only parked through setPending; the actual share then depends on the
    // user choosing 仍然分享 in the dialog.
    if (dirty) setPending(file) else performShareRawCsv(context, onShared, file)
}

/** 离开页面：有未保存修改则弹确认，否则直接返回。 */
internal fun requestLeave(dirty: Boolean, onBack: () -> Unit, setConfirm: (Boolean) -> Unit) {
    // setConfirm(true) only opens the dialog; onBack runs later if the user confirms, or never if
    // they cancel.
    if (dirty) setConfirm(true) else onBack()
}

/** 可折叠的"其他数据"区域，默认收起。 */
@Composable
private fun OtherDataSection(content: @Composable () -> Unit) {
    // Not keyed, so the expanded state lasts while this section stays in the composition and
    // resets to collapsed when it leaves.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { expanded = !expanded }
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("其他数据", color = TextTertiary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.weight(1f))
            Text(if (expanded) "收起 ^" else "展开 v", color = TextTertiary, style = MaterialTheme.typography.bodySmall)
        }
        // The content is composed only while expanded, so collapsing removes it from the
        // composition entirely.
        if (expanded) {
            Spacer(Modifier.height(4.dp))
            content()
        }
    }
}

/** 曲线的着色图例点。 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 16 dp rounded square filled with the line colour, matching the stroke colour drawn on
        // the canvas.
        Box(Modifier.size(16.dp).background(color, RoundedCornerShape(4.dp)))
        Spacer(Modifier.width(6.dp))
        Text(label, color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 折线图卡片：标题与单位、多条曲线时的图例、均值摘要和曲线。 */
@Composable
fun GaitLineChart(
    title: String,
    unit: String,
    points: List<SeriesPoint>,
    lines: List<ChartLine>,
    modifier: Modifier = Modifier,
) {
    // 仅对 showMean 的曲线计算均值
    val means: List<Pair<ChartLine, Double>> = if (points.isEmpty()) {
        // With no points there is nothing to average, so no mean text and no dashed line are
        // produced.
        emptyList()
    } else {
        // Each mean is taken over every point of that one line; for example, speeds 1.0, 1.2 and
        // 1.4 give 1.2.
        lines.filter { it.showMean }.map { line ->
            line to points.map { line.yOf(it).toDouble() }.average()
        }
    }
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LightSurface),
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.weight(1f))
                if (unit.isNotEmpty()) {
                    Text("($unit)", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
            // A legend only appears when there is more than one line; a single line is named by
            // the title alone.
            if (lines.size > 1) {
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    lines.forEach { line -> LegendDot(line.color, line.label) }
                }
            }
            if (means.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // Several means are joined with a middle dot, for example 步速均值 1.20 for one line.
                Text(
                    means.joinToString(" · ") { (line, mean) -> "${line.label}均值 %.2f".format(mean) },
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(4.dp))
            // weight(1f) gives the canvas whatever height is left after the header, legend and
            // mean text.
            Canvas(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // At least two points are needed because x divides by points.size - 1; with a
                // single point that divisor would be zero.
                if (points.size < 2 || lines.isEmpty()) return@Canvas
                // The values of all lines are pooled, so every line shares one y-scale and lines
                // stay comparable.
                val values = lines.flatMap { line -> points.map { line.yOf(it).toFloat() } }
                var minY = values.min()
                var maxY = values.max()
                // A flat series would give range 0 and divide by zero in yToPx, so the scale is
                // widened by one unit each way; all values at 1.2 become a 0.2 to 2.2 axis with
                // the line in the middle.
                if (maxY - minY < 1e-6f) {
                    minY -= 1f
                    maxY += 1f
                }
                val range = maxY - minY
                // The left 36 dp is kept for the tick labels, and lines and grid start after it.
                val axisWidth = 36.dp.toPx()
                val plotWidth = size.width - axisWidth
                // Maps minY to the bottom and maxY to the top; with minY 0, range 2 and height 200
                // px, v = 0.5 gives 200 - 0.25 × 200 = 150 px.
                fun yToPx(v: Float): Float = size.height - (v - minY) / range * size.height
                // Tick text is drawn through the native canvas, which needs an
                // android.graphics.Paint; its size is converted from dp on every draw.
                val tickPaint = android.graphics.Paint().apply {
                    isAntiAlias = true
                    textSize = 10.dp.toPx()
                    color = TextTertiary.toArgb()
                }
                // 纵轴四等分网格线与刻度
                for (i in 0..4) {
                    val v = minY + range * i / 4f
                    val y = yToPx(v)
                    drawLine(TextTertiary.copy(alpha = 0.25f), Offset(axisWidth, y), Offset(size.width, y), strokeWidth = 1f)
                    // Labels start at x = 0 inside the reserved axis strip, with their text
                    // baseline on the gridline.
                    drawContext.canvas.nativeCanvas.drawText(formatTick(v), 0f, y, tickPaint)
                }
                lines.forEach { line ->
                    val path = Path()
                    points.forEachIndexed { index, point ->
                        val x = axisWidth + plotWidth * index / (points.size - 1)
                        val y = yToPx(line.yOf(point).toFloat())
                        // The first point starts the path, and every later point adds a straight
                        // segment to it.
                        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    drawPath(path, line.color, style = Stroke(width = 2.dp.toPx()))
                }
                // Each mean line is dashed, 8 px on and 8 px off, in the line's colour at 60 %
                // opacity, across the full plot width.
                means.forEach { (line, mean) ->
                    val y = yToPx(mean.toFloat())
                    drawLine(
                        line.color.copy(alpha = 0.6f),
                        Offset(axisWidth, y),
                        Offset(size.width, y),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
                    )
                }
            }
        }
    }
}

/** 当前值非空且不在候选项中时，追加到候选项末尾，便于显示旧值。 */
fun withLegacyOption(options: List<String>, current: String): List<String> =
    if (current.isNotBlank() && !options.contains(current)) options + current else options

/**
 * 记录信息卡：默认只读展示会话中保存的信息，点「编辑」后进入表单编辑并保存。
 */
@Composable
fun RecordInfoCard(
    session: GaitSession,
    subjects: List<SubjectRecord> = emptyList(),
    lastSubject: SubjectSnapshot = SubjectSnapshot(),
    onSave: (RecordInfo) -> Unit,
    onSaveAsSubject: (SubjectProfile) -> Unit = {},
    onDirtyChange: (Boolean) -> Unit = {},
) {
    // Keyed on the session id, so opening another session starts read-only again; the state object
    // is passed to SaveRecordInfoAction so saving can switch editing off.
    val editingState = remember(session.id) { mutableStateOf(false) }
    var editing by editingState
    // 表单初值：会话中未填的字段回退为上一位受试者的信息。
    val initial = remember(session) {
        // Blank text fields and a zero age or height fall back to lastSubject, but the activity
        // and user notes never do; a stored height of 172.6 becomes 172 through toInt.
        RecordInfo(
            profile = SubjectProfile(
                userName = session.userName.ifBlank { lastSubject.userName },
                gender = session.gender.ifBlank { lastSubject.gender },
                age = if (session.age > 0) session.age else lastSubject.age,
                heightCm = if (session.userHeightCm > 0f) session.userHeightCm.toInt() else lastSubject.heightCm,
                healthStatus = session.healthStatus.ifBlank { lastSubject.healthStatus },
                conditionNote = session.conditionNote.ifBlank { lastSubject.conditionNote },
                phonePosition = session.phonePosition.ifBlank { lastSubject.phonePosition },
            ),
            activityNote = session.activityNote,
            userNote = session.userNote,
        )
    }
    // 未保存判定以会话中已保存的值为准。
    val saved = remember(session) {
        // Built from the session's raw values without fallbacks, so it can differ from initial
        // before any edit whenever a fallback filled a field.
        RecordInfo(
            profile = SubjectProfile(
                userName = session.userName,
                gender = session.gender,
                age = session.age,
                heightCm = session.userHeightCm.toInt(),
                healthStatus = session.healthStatus,
                conditionNote = session.conditionNote,
                phonePosition = session.phonePosition,
            ),
            activityNote = session.activityNote,
            userNote = session.userNote,
        )
    }
    // The key pair changes both when the session id changes and whenever editing is toggled.
    val form = rememberRecordInfoFormState(
        key = session.id to editing,
        initial = initial,
    )
    // Outside editing this is always false without comparing, so cancelling or saving clears the
    // dirty flag seen by the screen.
    val dirty = editing && form.isDirtyAgainst(saved)
    LaunchedEffect(dirty) { onDirtyChange(dirty) }   // 把 dirty 报给外层(它据此拦「返回」)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LightSurface),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("记录信息", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            // In edit mode the same button reads 取消 and only flips editing off; it does not call
            // onSave.
            TextButton(onClick = { editing = !editing }) { Text(if (editing) "取消" else "编辑") }
        }
        if (!editing) {
            DetailRow("姓名", session.userName.ifBlank { "--" })
            // Blank parts are dropped before joining: gender 女 with age 30 gives 女 / 30 岁, gender
            // alone gives just 女, and nothing at all gives --.
            DetailRow(
                "性别 / 年龄",
                listOfNotNull(
                    session.gender.ifBlank { null },
                    if (session.age > 0) "${session.age} 岁" else null,
                ).joinToString(" / ").ifBlank { "--" },
            )
            // A height of 0 is treated as unset; otherwise it is truncated to whole centimetres.
            DetailRow("身高", if (session.userHeightCm > 0f) "${session.userHeightCm.toInt()} cm" else "--")
            // A condition note is appended in full-width parentheses only when present, for
            // example 健康人（膝伤）.
            DetailRow("健康状况", buildString {
                append(session.healthStatus.ifBlank { "--" })
                if (session.conditionNote.isNotBlank()) append("（${session.conditionNote}）")
            })
            DetailRow("手机位置", session.phonePosition.ifBlank { "--" })
            Spacer(Modifier.height(12.dp))
            Text("期间进行活动", color = TextSecondary, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                session.activityNote.ifBlank { "未填写" },
                color = if (session.activityNote.isBlank()) TextTertiary else TextPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            Text("备注", color = TextSecondary, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                session.userNote.ifBlank { "未填写" },
                color = if (session.userNote.isBlank()) TextTertiary else TextPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(10.dp))
            // Shown only in read mode, beneath the saved values.
            Text("以上信息会写入原始数据文件名与文件头", color = TextTertiary,
                style = MaterialTheme.typography.bodySmall)
        } else {
            // The fields edit form, while subjects is the list offered for choosing an existing
            // subject.
            RecordInfoFields(form, subjects)
            Spacer(Modifier.height(16.dp))
            // onSave runs before onSaveAsSubject (only when the box is ticked), and both get the
            // same snapshot. Editing is switched off last, which drops the dirty flag.
            Button(
                onClick = SaveRecordInfoAction(form, onSave, onSaveAsSubject, editingState),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentGreen),
            ) { Text("保存") }
        }
    }
    }
}

/** 带标签的单选芯片行，选中项与 selected 相同。 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun OptionChipRow(
    label: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Column(modifier = Modifier.padding(top = 12.dp)) {
        Text(label, color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(6.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Selection is by exact string equality, so a selected value missing from options
            // highlights no chip; withLegacyOption exists to append such a value.
            options.forEach { opt ->
                FilterChip(
                    selected = selected == opt,
                    onClick = { onSelect(opt) },
                    label = { Text(opt) },
                )
            }
        }
    }
}

/**
 * Values of 100 and above are truncated (123.7 gives 123), values from 10 up are rounded (12.6
 * gives 13), and everything lower, negatives included, keeps one decimal (0.84 gives 0.8), using
 * the default locale's separator.
 */
internal fun formatTick(v: Float): String = when {
    v >= 100f -> v.toInt().toString()
    v >= 10f -> String.format("%.0f", v)
    else -> String.format("%.1f", v)
}

/**
 * Thresholds are binary: 512 gives 512 B, 1536 gives 2 KB because %.0f rounds 1.5 up, and 5 242
 * 880 gives 5.0 MB.
 */
internal fun formatFileSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024)
    bytes >= 1024 -> String.format("%.0f KB", bytes / 1024.0)
    else -> "$bytes B"
}

/** 一行「标签 · 值」。 */
@Composable
fun DetailRow(label: String, value: String) {
    // The weighted spacer pushes the value to the right edge, so labels and values line up in two
    // columns.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.weight(1f))
        Text(value, color = TextPrimary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/** 秒数显示为「1 小时 02 分 03 秒」「2 分 05 秒」或「45 秒」。 */
fun formatDuration(seconds: Long): String {
    // Negative input is clamped to 0, so it prints as 0 秒.
    val s = seconds.coerceAtLeast(0L)
    return when {
        // Locale.US keeps ASCII digits, and %02d pads minutes and seconds; 3723 gives 1 小时 02 分 03
        // 秒 and 125 gives 2 分 05 秒.
        s >= 3600 -> String.format(Locale.US, "%d 小时 %02d 分 %02d 秒", s / 3600, s % 3600 / 60, s % 60)
        s >= 60 -> String.format(Locale.US, "%d 分 %02d 秒", s / 60, s % 60)
        else -> "$s 秒"
    }
}
