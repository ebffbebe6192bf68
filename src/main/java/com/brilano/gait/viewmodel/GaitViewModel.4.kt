package com.brilano.gait.viewmodel

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.data.DraftMeta
import com.brilano.gait.data.SensorFrame
import com.brilano.gait.data.SeriesPoint
import com.brilano.gait.data.SessionDraftStore
import com.brilano.gait.sensor.BeatMetronome
import com.brilano.gait.sensor.GaitAnalyzer
import com.brilano.gait.sensor.GaitKeepAliveService
import com.brilano.gait.sensor.GaitSensorManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class GaitViewModel(application: Application) : AndroidViewModel(application) {

    private val sensorManager = GaitSensorManager(application)
    private val gaitAnalyzer = GaitAnalyzer()
    private val metronome = BeatMetronome()

    @Volatile
    private var draftSavedIndex = 0
    private var lastFrameTimeMs = 0L
    private var lastStatsFrameMs = 0L
    private var lostMs = 0L
    private var monitoringStartTime = 0L
    private var pauseStartMs = 0L
    private var pausedTotalMs = 0L
    private var recordingStartTimeMs = 0L
    private var waitStartTime = 0L
    private var watchdogHits = 0

    private val _phase = MutableStateFlow(MonitorPhase.IDLE)
    private val _isMonitoring = MutableStateFlow(false)
    private val _isPaused = MutableStateFlow(false)  // 暂停状态：停止采集，保留已有帧
    private val _liveStats = MutableStateFlow(LiveStats())
    private val _metronomeEnabled = MutableStateFlow(false)
    private val _metronomeBpm = MutableStateFlow(60)

    // 等待步数
    private val _waitStepCount = MutableStateFlow(0)
    // 有效运动秒数
    private val _validSeconds = MutableStateFlow(0.0)
    private val _saveMessage = MutableStateFlow<String?>(null)
    private val _sensorFrames = mutableListOf<SensorFrame>()
    private val seriesPoints = mutableListOf<SeriesPoint>()
    private val turnSeconds = mutableListOf<Double>()
    private val turnSpans = mutableListOf<Pair<Double, Double>>()
    private val freezeSpans = mutableListOf<Pair<Double, Double>>()
    private var lastValidTenths = 0L

    private val draftStore = SessionDraftStore(application)
    private val _pendingDraft = MutableStateFlow<DraftMeta?>(null)
    private val _recoveringDraft = MutableStateFlow(false)

    /**
     * 从草稿恢复帧并继续记录。
     * 草稿中没有帧时清除草稿并结束恢复状态。
     */
    fun resumeFromDraft() {
        val meta = _pendingDraft.value ?: return
        // Does nothing while monitoring, so restored frames never replace a live session.
        if (_isMonitoring.value) return
        _recoveringDraft.value = true
        viewModelScope.launch {
            val frames = withContext(Dispatchers.IO) {
                loadDraftFrames(this@GaitViewModel)
            }
            // An empty draft is deleted, and the recovering flag is cleared on this path too.
            if (frames.isEmpty()) {
                withContext(Dispatchers.IO) { clearResumeDraft(this@GaitViewModel) }
                _pendingDraft.value = null
                _recoveringDraft.value = false
                return@launch
            }
            getGaitAnalyzer().reset()
            _sensorFrames.clear()
            _sensorFrames.addAll(frames)
            seriesPoints.clear()
            turnSeconds.clear()
            turnSpans.clear()
            freezeSpans.clear()
            monitoringStartTime = meta.sessionStartMs
            waitStartTime = meta.sessionStartMs
            recordingStartTimeMs = meta.recordingStartMs
            pausedTotalMs = meta.pausedTotalMs
            pauseStartMs = 0L
            lastFrameTimeMs = 0L
            lastStatsFrameMs = 0L
            lostMs = 0L
            watchdogHits = 0
            lastValidTenths = -1L
            // Valid seconds continue from the draft rather than restarting at zero.
            _validSeconds.value = meta.elapsedSec
            _waitStepCount.value = 0
            _liveStats.value = LiveStats()
            _saveMessage.value = null
            _phase.value = MonitorPhase.RECORDING
            _isMonitoring.value = true
            _isPaused.value = false
            _pendingDraft.value = null
            _recoveringDraft.value = false
            getDiagnostics().startSession(meta.sessionStartMs, SystemClock.elapsedRealtime())
            getDiagnostics().markRecordingStart(meta.recordingStartMs)
            // All state is restored before the sensor starts.
            getSensorManager().start()
            acquireWakeLock()
            GaitKeepAliveService.start(getApplication())
            if (_metronomeEnabled.value) metronome.start(_metronomeBpm.value)
            // Receives the count of frames already restored from the draft.
            startSessionJobs(frames.size)
        }
    }

    /**
     * 从草稿读取帧，直接离线分析并保存；草稿中没有帧时清除草稿。
     */
    fun finishFromDraft() {
        val meta = _pendingDraft.value ?: return
        if (_isMonitoring.value) return
        _recoveringDraft.value = true
        viewModelScope.launch {
            val frames = withContext(Dispatchers.IO) {
                loadFinishFrames(this@GaitViewModel)
            }
            // The pending draft is cleared on both paths, including when no frames were loaded.
            _pendingDraft.value = null
            _recoveringDraft.value = false
            if (frames.isNotEmpty()) {
                _sensorFrames.clear()
                _sensorFrames.addAll(frames)
                monitoringStartTime = meta.sessionStartMs
                recordingStartTimeMs = meta.recordingStartMs
                pausedTotalMs = meta.pausedTotalMs
                _isMonitoring.value = false
                analyzeAndSave(frames, meta.recordingStartMs)
            } else {
                withContext(Dispatchers.IO) { clearFinishDraft(this@GaitViewModel) }
            }
        }
    }

    fun discardDraft() {
        _pendingDraft.value = null
        // IO 线程删除草稿文件，避免主线程做文件 IO 导致卡顿
        viewModelScope.launch(Dispatchers.IO) { draftStore.clear() }
    }

    // ─── 崩溃 / 划掉恢复草稿 ──────────────────────────────────────────────
    /** 同步落盘草稿：追加未保存的帧并写入元数据。 */
    private fun saveDraftBlocking() {
        try {
            // The copy makes appendFrames and frameCount see the same list even if frames arrive
            // meanwhile.
            val snapshot = _sensorFrames.toList()
            // The returned index is kept so the next call continues from it.
            draftSavedIndex = draftStore.appendFrames(snapshot, draftSavedIndex)
            draftStore.writeMeta(
                DraftMeta(
                    sessionStartMs = monitoringStartTime,
                    recordingStartMs = recordingStartTimeMs,
                    phase = _phase.value.name,
                    frameCount = snapshot.size,
                    elapsedSec = _validSeconds.value,
                    pausedTotalMs = pausedTotalMs,
                    savedAtMs = System.currentTimeMillis()
                )
            )
        } catch (e: Exception) {
            Log.e("GaitViewModel", "划掉任务时落盘失败", e)
        }
    }

    /** 暂停：停止传感器采集，保留已有帧数据 */
    fun pauseMonitoring() {
        if (!_isMonitoring.value || _isPaused.value) return
        // ANALYZING 阶段不允许暂停
        if (_phase.value == MonitorPhase.ANALYZING) return
        _isPaused.value = true
        // Wall-clock start of the pause. Resuming adds the difference: paused at 1_000, resumed at
        // 31_000 adds 30_000 to pausedTotalMs.
        pauseStartMs = System.currentTimeMillis()
        sensorManager.stop()
        // Cleared so frame timing after the pause is not measured from a frame before it.
        lastFrameTimeMs = 0L
        lastStatsFrameMs = 0L
        metronome.stop()
        getDiagnostics().notePause(true)
    }

    /** 恢复：重新启动采集 */
    fun resumeMonitoring() {
        if (!_isMonitoring.value || !_isPaused.value) return
        _isPaused.value = false
        // Without a recorded pause start nothing is added. This is the case, for example, after
        // resumeFromDraft sets pauseStartMs to 0.
        if (pauseStartMs > 0L) {
            pausedTotalMs += System.currentTimeMillis() - pauseStartMs
            pauseStartMs = 0L
        }
        sensorManager.start()
        lastFrameTimeMs = 0L
        lastStatsFrameMs = 0L
        // 恢复采集时重置实时状态中的部分字段
        _liveStats.value = _liveStats.value.copy(isWalking = false, diskFreeMb = 0.0)
        if (_metronomeEnabled.value) metronome.start(_metronomeBpm.value)
        getDiagnostics().notePause(false)
    }

    /**
     * 重采样到 50Hz：整体采样率在 45–55Hz 之间时保持原帧；否则按 20ms 均匀网格线性插值。
     * 不足 4 帧、时间跨度无效或插值结果不足 4 帧时返回原帧。
     */
    private fun resampleTo50Hz(frames: List<SensorFrame>): List<SensorFrame> {
        if (frames.size < 4) return frames
        val t0 = frames.first().timestampMs
        val t1 = frames.last().timestampMs
        val spanMs = t1 - t0
        if (spanMs <= 0L) return frames
        // The rate counts frames rather than intervals over the span. For example, 101 frames over
        // 2000 ms gives 50.5 Hz, which falls inside the band, so the input is returned as is.
        val observedRate = frames.size * 1000.0 / spanMs
        if (observedRate in 45.0..55.0) return frames

        val step = 20L // ms → 50Hz
        // The grid includes both ends. A 1000 ms span gives 51 targets at 0, 20, …, 1000.
        val capacity = (spanMs / step).toInt() + 1
        val out = ArrayList<SensorFrame>(capacity)
        var i = 0
        var k = 0L
        while (true) {
            val target = t0 + k * step
            if (target > t1) break
            // i stops at size-2 so that b = frames[i + 1] always exists. Grid points past the last
            // pair reuse that pair, and the ratio clamp keeps them at or below b.
            while (i < frames.size - 2 && frames[i + 1].timestampMs <= target) i++
            val a = frames[i]
            val b = frames[i + 1]
            val gap = (b.timestampMs - a.timestampMs).toDouble()
            // Duplicate timestamps (gap ≤ 0) take a's values instead of dividing by zero.
            val ratio = if (gap <= 0) 0.0 else ((target - a.timestampMs) / gap).coerceIn(0.0, 1.0)
            // sensorNanos 同步插值：任一端为 0 时结果为 0
            val interpNanos = if (a.sensorNanos > 0L && b.sensorNanos > 0L)
                a.sensorNanos + ((b.sensorNanos - a.sensorNanos) * ratio).toLong()
            else 0L
            out += SensorFrame(
                timestampMs = target,
                ax = (a.ax + (b.ax - a.ax) * ratio).toFloat(),
                ay = (a.ay + (b.ay - a.ay) * ratio).toFloat(),
                az = (a.az + (b.az - a.az) * ratio).toFloat(),
                gx = (a.gx + (b.gx - a.gx) * ratio).toFloat(),
                gy = (a.gy + (b.gy - a.gy) * ratio).toFloat(),
                gz = (a.gz + (b.gz - a.gz) * ratio).toFloat(),
                sensorNanos = interpNanos
            )
            k++
        }
        // A result with fewer than 4 points is never returned; the original frames are used
        // instead.
        return if (out.size >= 4) out else frames
    }

    /** 离线重放帧：生成每秒序列点、转身段与冻结段。 */
    private fun replayAnalyze(frames: List<SensorFrame>, onProgress: (Int) -> Unit = {}): AnalysisResult {
        val series = mutableListOf<SeriesPoint>()
        val turns = mutableListOf<Pair<Double, Double>>()
        val freezes = mutableListOf<Pair<Double, Double>>()
        if (frames.isEmpty()) return AnalysisResult(series, turns, freezes)

        // The analyzer is shared with live monitoring, so it is reset before replay.
        gaitAnalyzer.reset()
        val t0 = frames.first().timestampMs
        var lastSec = -1L
        var wasFreezing = false
        var freezeStart = 0.0
        var lastTurnCount = 0
        // Progress is reported about 100 times. With fewer than 100 frames the step is 1, so every
        // frame reports.
        val progressStep = (frames.size / 100).coerceAtLeast(1)

        val eLowArray = FloatArray(frames.size)
        val eHighArray = FloatArray(frames.size)

        for (i in frames.indices) {
            val f = frames[i]
            gaitAnalyzer.processFrame(f.ax, f.ay, f.az, f.gx, f.gy, f.gz)
            val elapsed = (f.timestampMs - t0) / 1000.0
            
            eLowArray[i] = gaitAnalyzer.eLow
            eHighArray[i] = gaitAnalyzer.eHigh

            // Seconds are truncated, so each whole second gets at most one point, taken from its
            // first frame. A second with no frames gets no point.
            val sec = elapsed.toLong()
            if (sec > lastSec) {
                series += SeriesPoint(
                    second = sec,
                    cadence = gaitAnalyzer.cadence,
                    speed = gaitAnalyzer.speed,
                    isWalking = gaitAnalyzer.isWalking,
                    gaitScore = gaitAnalyzer.gaitScore,
                    eLow = gaitAnalyzer.eLow,
                    eHigh = gaitAnalyzer.eHigh,
                    totalSteps = gaitAnalyzer.totalSteps
                )
                lastSec = sec
            }

            // Only the latest turn's bounds are read. lastTurnCount then jumps to the current
            // count.
            if (gaitAnalyzer.turnCount > lastTurnCount) {
                val start = gaitAnalyzer.lastTurnStartSec
                // The turn end is clamped to the current frame time. Spans of zero or negative
                // length are dropped.
                val end = gaitAnalyzer.lastTurnEndSec.coerceAtMost(elapsed)
                if (end > start) turns += (start to end)
                lastTurnCount = gaitAnalyzer.turnCount
            }

            val freezingNow = gaitAnalyzer.isFreezing
            if (freezingNow && !wasFreezing) {
                freezeStart = elapsed
            } else if (!freezingNow && wasFreezing) {
                freezes += (freezeStart to elapsed)
            }
            wasFreezing = freezingNow
            if (i % progressStep == 0) onProgress(i * 100 / frames.size)
        }

        // 数据结束时若仍处于冻结中，封口当前冻结段
        if (wasFreezing) {
            val endElapsed = (frames.last().timestampMs - t0) / 1000.0
            freezes += (freezeStart to endElapsed)
        }

        return AnalysisResult(series, turns, freezes, frames, eLowArray, eHighArray)
    }

    companion object
}
