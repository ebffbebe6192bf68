package com.brilano.gait.viewmodel

import android.app.Application
import android.net.Uri
import android.os.PowerManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SensorFrame
import com.brilano.gait.data.SessionSeriesCodec
import com.brilano.gait.data.SubjectRecord
import com.brilano.gait.sensor.BeatMetronome
import com.brilano.gait.sensor.FreezeAlertHelper
import com.brilano.gait.sensor.GaitAnalyzer
import com.brilano.gait.sensor.GaitKeepAliveService
import com.brilano.gait.sensor.GaitSensorManager
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Declared in other parts of the class:
//   private fun updateUIFromAnalyzer()
//   the private mutable state flows behind the public StateFlow properties

class GaitViewModel(application: Application) : AndroidViewModel(application) {

    val sensorManager = GaitSensorManager(application)
    val gaitAnalyzer = GaitAnalyzer()
    private val db = AppDatabase.getInstance(application)
    private val freezeAlert = FreezeAlertHelper(application)
    private val metronome = BeatMetronome()

    private var timerJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    val allSubjects: Flow<List<SubjectRecord>> = db.subjectDao().getAllSubjects()

    val phase = _phase.asStateFlow()
    val isMonitoring = _isMonitoring.asStateFlow()
    val isPaused = _isPaused.asStateFlow()
    val liveStats = _liveStats.asStateFlow()
    val metronomeEnabled = _metronomeEnabled.asStateFlow()
    val metronomeBpm = _metronomeBpm.asStateFlow()
    val waitStepCount = _waitStepCount.asStateFlow()
    val analyzeProgress = _analyzeProgress.asStateFlow()
    val validSeconds = _validSeconds.asStateFlow()
    val cadence = _cadence.asStateFlow()
    val speed = _speed.asStateFlow()
    val stepLength = _stepLength.asStateFlow()
    val stepVariability = _stepVariability.asStateFlow()
    val totalSteps = _totalSteps.asStateFlow()
    val turnCount = _turnCount.asStateFlow()
    val gaitScore = _gaitScore.asStateFlow()
    val bradykinesiaScore = _bradykinesiaScore.asStateFlow()
    val freezingScore = _freezingScore.asStateFlow()
    val fogRatio = _fogRatio.asStateFlow()
    val fogEpisodeCount = _fogEpisodeCount.asStateFlow()
    val isFreezing = _isFreezing.asStateFlow()
    val gaitType = _gaitType.asStateFlow()
    val isWalking = _isWalking.asStateFlow()
    val elapsedSeconds = _elapsedSeconds.asStateFlow()
    val sensorReady = _sensorReady.asStateFlow()
    val lastSession = _lastSession.asStateFlow()
    val saveMessage = _saveMessage.asStateFlow()

    val allSessions: Flow<List<GaitSession>> = db.sessionDao().getAllSessions()
    val allTrashedSessions: Flow<List<GaitSession>> = db.sessionDao().getTrashedSessions()
    val trashedCount: Flow<Int> = db.sessionDao().getTrashedCount()

    private val _sensorFrames = mutableListOf<SensorFrame>()

    val pendingDraft = _pendingDraft.asStateFlow()
    val recoveringDraft = _recoveringDraft.asStateFlow()
    val uploadProgress = _uploadProgress.asStateFlow()
    val uploadMessage = _uploadMessage.asStateFlow()

    val gateState = H5ServerClient.gateState
    val gateMessage = H5ServerClient.gateMessage

    val updateCheck = _updateCheck.asStateFlow()
    val apkUpdate = _apkUpdate.asStateFlow()

    /**
     * Typical step length is taken as 0.415 × height in metres, clamped to 0.3–1.0 m. For example,
     * 170 cm gives 1.70 × 0.415 = 0.7055 m.
     */
    private fun applyHeight(s: GaitSession, heightCm: Float): GaitSession {
        val newStep = (heightCm / 100.0 * 0.415).coerceIn(0.3, 1.0)
        val oldStep = s.averageStepLength
        // With no usable old step length there is no ratio to rescale by, so only the height
        // changes.
        if (oldStep <= 0) return s.copy(heightCm = heightCm)
        // Speed scales with step length at the same cadence. For example, going from 0.60 m to
        // 0.7055 m gives a ratio of about 1.176, applied to the average speed and to every series
        // point.
        val ratio = newStep / oldStep
        val series = SessionSeriesCodec.decodeSeries(s.seriesJson)
            .map { if (ratio == 1.0) it else it.copy(speed = it.speed * ratio) }
        return s.copy(
            id = 0L,
            heightCm = heightCm,
            averageStepLength = newStep,
            averageSpeed = s.averageSpeed * ratio,
            seriesJson = if (series.isEmpty()) s.seriesJson else SessionSeriesCodec.encodeSeries(series)
        )
    }

    fun exportRawCsvToUri(
        session: GaitSession,
        uri: Uri,
        onResult: (Boolean) -> Unit = {}
    ) {
        viewModelScope.launch {
            val exportFile = File(session.csvFilePath)
            val ok = withContext(Dispatchers.IO) {
                try {
                    // A missing source file or a null output stream reports false rather than
                    // throwing.
                    if (!exportFile.exists()) return@withContext false
                    getApplication<Application>().contentResolver.openOutputStream(uri)?.use { out ->
                        exportFile.inputStream().buffered(16 * 1024).use { input ->
                            input.copyTo(out)
                        }
                    } ?: return@withContext false
                    true
                } catch (e: Exception) {
                    false
                }
            }
            // This runs after withContext returns, back on the viewModelScope dispatcher rather
            // than on IO.
            onResult(ok)
        }
    }

    fun exportSensorData(uri: Uri): Int {
        return try {
            val out = getApplication<Application>().contentResolver
                .openOutputStream(uri) ?: return _sensorFrames.size
            out.use { stream ->
                BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192).use { w ->
                    w.write("timestamp_ms,ax,ay,az,gx,gy,gz,sensor_ns,eLow,eHigh"); w.newLine()
                    for (f in _sensorFrames) { w.write(f.toCsvLine()); w.newLine() }
                }
            }
            // This is the frame count on success. Failures return -1.
            _sensorFrames.size
        } catch (e: Exception) { Log.e("GaitViewModel", "导出失败", e); -1 }
    }

    /** 导入传感器 CSV 数据并立即通过 GaitAnalyzer 分析 */
    fun importAndAnalyze(uri: Uri): Int {
        return try {
            val input = getApplication<Application>().contentResolver.openInputStream(uri)
                ?: return -1
            val lines = input.bufferedReader(Charsets.UTF_8).useLines { it.toList() }
            // The analyzer is reset before any frame is parsed. If parsing later throws, the
            // analyzer stays reset while _sensorFrames keeps its previous frames.
            gaitAnalyzer.reset()
            // 先收集所有合法帧，跳过空行、注释行和首个表头行
            val frames = mutableListOf<SensorFrame>()
            var headerSkipped = false
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
                // Only the first line starting with "timestamp" is skipped as a header. Any later
                // one goes to fromCsvLine, and lines it rejects are dropped.
                if (!headerSkipped && trimmed.startsWith("timestamp")) {
                    headerSkipped = true; continue
                }
                SensorFrame.fromCsvLine(trimmed)?.let { frames.add(it) }
            }
            // Frames are fed in file order, so the analyzer sees them in their recorded sequence.
            for (f in frames) {
                gaitAnalyzer.processFrame(f.ax, f.ay, f.az, f.gx, f.gy, f.gz)
            }
            updateUIFromAnalyzer()
            // The stored frames are replaced only after analysis and the UI update finish, so a
            // later export writes exactly the imported set.
            _sensorFrames.clear()
            _sensorFrames.addAll(frames)
            // This can be 0 when the file holds no valid frames. It is -1 only when the stream
            // can't be opened or an exception occurs.
            frames.size
        } catch (e: Exception) { Log.e("GaitViewModel", "导入失败", e); -1 }
    }

    override fun onCleared() {
        super.onCleared()
        sensorManager.stop()
        timerJob?.cancel()
        releaseWakeLock()  // ViewModel 销毁时释放 WakeLock
        freezeAlert.release()
        metronome.release()
    }

    // 获取 WakeLock，限制最长 1 小时
    private fun acquireWakeLock() {
        // Returning early here keeps a held lock from being replaced and lost without release.
        if (wakeLock?.isHeld == true) return  // 已持有，避免重复获取
        try {
            val pm = getApplication<Application>().getSystemService(
                android.content.Context.POWER_SERVICE
            ) as android.os.PowerManager
            wakeLock = pm.newWakeLock(
                android.os.PowerManager.PARTIAL_WAKE_LOCK,
                "PDGaitMonitor:gaitSession"
            ).apply {
                // Without reference counting, one release() frees the lock however many times it
                // was acquired.
                isReferenceCounted = false
                // The timeout is 3,600,000 ms. After it expires, isHeld is false and the next call
                // creates a new lock.
                acquire(60 * 60 * 1000L)  // 自动 1 小时超时
            }
            GaitKeepAliveService.noteWakeLock(true)
        } catch (e: Exception) {
            Log.e("GaitViewModel", "获取 WakeLock 失败", e)
        }
    }

    // 释放 WakeLock
    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            Log.e("GaitViewModel", "释放 WakeLock 失败", e)
        }
        // The reference is cleared and the service notified even when release() throws.
        wakeLock = null
        GaitKeepAliveService.noteWakeLock(false)
    }

    companion object
}
