/*
 * Shows whether the sensors are ready, live accelerometer and gyroscope readings, and the view
 * model's gait analysis, and lets the user import or export sensor CSV through system document
 * pickers. Every displayed value comes from a StateFlow collected as Compose state, so the cards
 * recompose whenever a new reading or result arrives. A DisposableEffect starts the sensor manager
 * only if monitoring is not already reading it, and on leaving stops it only if monitoring still
 * is not running. Import and export both report an integer frame count, which is turned into a
 * status message shown under the buttons.
 */
package com.brilano.gait.ui.screen

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilano.gait.ui.theme.AccelX
import com.brilano.gait.ui.theme.AccelY
import com.brilano.gait.ui.theme.AccelZ
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.AccentRed
import com.brilano.gait.ui.theme.LightBackground
import com.brilano.gait.ui.theme.LightSurface
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.viewmodel.GaitViewModel
import java.util.Locale

/**
 * 传感器面板：传感器是否就绪、加速度计与陀螺仪实时读数；导入传感器 CSV 立即分析，
 * 或把当前帧导出为 CSV（均经系统文件选择器）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SensorPanel(viewModel: GaitViewModel, onBack: () -> Unit) {
    // Always enabled, so a system back press on this panel always calls onBack.
    BackHandler(onBack = onBack)
    // Each value below is collected from the view model's StateFlows, so a new emission recomposes
    // the cards that read it.
    val ready by viewModel.sensorReady.collectAsState()
    val accel by viewModel.sensorManager.latestAccel.collectAsState()
    val gyro by viewModel.sensorManager.latestGyro.collectAsState()
    val steps by viewModel.totalSteps.collectAsState()
    val cadence by viewModel.cadence.collectAsState()
    val speed by viewModel.speed.collectAsState()
    val stepLength by viewModel.stepLength.collectAsState()
    val variability by viewModel.stepVariability.collectAsState()
    val turns by viewModel.turnCount.collectAsState()
    val score by viewModel.gaitScore.collectAsState()
    // Starts empty, which hides the status text until an import or export finishes.
    var message by remember { mutableStateOf("") }
    // 面板打开期间读取传感器（监测中本就在读）
    DisposableEffect(Unit) {
        // Captured once: the effect is keyed on Unit and runs only when the panel first enters
        // composition.
        val own = !viewModel.isMonitoring.value
        if (own) viewModel.sensorManager.start()
        // isMonitoring is checked again at dispose time, so if monitoring began while the panel
        // was open, the sensors are left running for it.
        onDispose { if (own && !viewModel.isMonitoring.value) viewModel.sensorManager.stop() }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The sign of the count picks the message: n = 120 gives 已导入 120 帧并完成分析, 0 means no
            // valid rows, and a negative value means the file could not be read.
            val n = viewModel.importAndAnalyze(uri)
            message = when {
                n > 0 -> "已导入 $n 帧并完成分析"
                n == 0 -> "文件中没有有效的传感器数据"
                else -> "导入失败：无法读取该文件"
            }
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) {
            val n = viewModel.exportSensorData(uri)
            // Any non-negative count counts as success, so exporting 0 frames still reads 已导出 0 帧.
            message = if (n >= 0) "已导出 $n 帧" else "导出失败"
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("传感器", color = TextPrimary) },
                navigationIcon = { SensorPanelBackContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LightSurface),
            )
        },
        containerColor = LightBackground,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = LightSurface),
            ) {
                Column(Modifier.padding(20.dp)) {
                    // When ready is false the title turns red, but the axis rows are still drawn
                    // from whatever arrays the flows hold.
                    Text(if (ready) "传感器已就绪" else "未检测到加速度传感器", color = if (ready) AccentGreen else AccentRed,
                        style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    AxisRow("加速度 (m/s²)", accel)
                    AxisRow("陀螺仪 (rad/s)", gyro)
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = LightSurface),
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text("分析结果", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                    DetailRow("步数", steps)
                    DetailRow("步频（步/分钟）", cadence)
                    DetailRow("步速（m/s）", speed)
                    DetailRow("步长（m）", stepLength)
                    DetailRow("步长变异性（%）", variability)
                    DetailRow("转身次数", turns)
                    DetailRow("步态评分", score.toString())
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Offers both text and generic binary types, since a CSV may be labelled as either
                // by the document provider.
                Button(
                    onClick = { importLauncher.launch(arrayOf("text/*", "application/octet-stream")) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentBlue),
                ) { Text("导入 CSV") }
                Button(
                    onClick = { exportLauncher.launch("sensor_data.csv") },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentGreen),
                ) { Text("导出 CSV") }
            }
            if (message.isNotEmpty()) Text(message, color = TextSecondary)
        }
    }
}

/**
 * Shows a label followed by three axis values, each in its own axis colour.
 */
@Composable
private fun AxisRow(label: String, values: FloatArray) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The label weight of 1.4 against 1 per axis gives the label 1.4/4.4 of the row width.
        Text(label, color = TextSecondary, modifier = Modifier.weight(1.4f))
        // Values use Locale.US so the decimal point is always a dot. A missing index shows 0.00,
        // e.g. a 2-element array shows 0.00 in the third column, and entries past index 2 are
        // ignored.
        listOf(AccelX, AccelY, AccelZ).forEachIndexed { i, color ->
            Text(String.format(Locale.US, "%.2f", values.getOrElse(i) { 0f }), color = color, modifier = Modifier.weight(1f))
        }
    }
}
