package com.brilano.gait.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.data.GaitRepository
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SensorFrame
import com.brilano.gait.data.SeriesPoint
import com.brilano.gait.data.SessionDraftStore
import com.brilano.gait.data.SubjectSnapshot
import com.brilano.gait.data.UserPreferences
import com.brilano.gait.sensor.BeatMetronome
import com.brilano.gait.sensor.FreezeAlertHelper
import com.brilano.gait.sensor.GaitAnalyzer
import com.brilano.gait.sensor.GaitKeepAliveService
import com.brilano.gait.sensor.GaitSensorManager
import com.brilano.gait.sensor.LiveStepCounter
import com.brilano.gait.sensor.SessionDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GaitViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: GaitRepository = (application as GaitMonitorApp).repository
    val sensorManager = GaitSensorManager(application)
    private val gaitAnalyzer = GaitAnalyzer()
    private val freezeAlert = FreezeAlertHelper(application)
    private val metronome = BeatMetronome()
    private val prefs: UserPreferences = UserPreferences(application)
    private val draftStore: SessionDraftStore = SessionDraftStore(application)
    private val liveStepCounter: LiveStepCounter = LiveStepCounter()

    private val _phase = MutableStateFlow(MonitorPhase.IDLE)
    private val _isMonitoring = MutableStateFlow(false)
    private val _isPaused = MutableStateFlow(false)
    private val _liveStats = MutableStateFlow(LiveStats())
    private val _metronomeEnabled = MutableStateFlow(prefs.getMetronomeEnabled())
    private val _metronomeBpm = MutableStateFlow(prefs.getMetronomeBpm())
    private val _waitStepCount = MutableStateFlow(0)
    private val _analyzeProgress = MutableStateFlow(0)
    private val _validSeconds = MutableStateFlow(0.0)
    private val _elapsedSeconds = MutableStateFlow(0L)
    private val _saveMessage = MutableStateFlow<String?>(null)

    private var monitoringStartTime = 0L
    private var recordingStartTimeMs = 0L

    private val _sensorFrames = mutableListOf<SensorFrame>()
    val sensorFrameCount: Int get() = _sensorFrames.size
    private val seriesPoints = mutableListOf<SeriesPoint>()
    private val turnSeconds = mutableListOf<Double>()
    private val turnSpans = mutableListOf<Pair<Double, Double>>()
    private val freezeSpans = mutableListOf<Pair<Double, Double>>()

    private var lastValidTenths = -1L

    private var waitStartTime = 0L
    private var pauseStartMs = 0L
    private var pausedTotalMs = 0L

    private var lastFrameTimeMs = 0L
    private var lastStatsFrameMs = 0L
    private var lostMs = 0L
    private var watchdogHits = 0
    private var statsJob: Job? = null
    private var timerJob: Job? = null
    private var draftJob: Job? = null
    private var analyzeJob: Job? = null
    private val diagnostics: SessionDiagnostics
        get() = (getApplication<Application>() as GaitMonitorApp).diagnostics

    fun setMetronomeEnabled(enabled: Boolean) {
        _metronomeEnabled.value = enabled
        prefs.setMetronomeEnabled(enabled)
        if (_isMonitoring.value) {
            // When not monitoring, only the preference is stored. startMonitoring applies it
            // later.
            if (enabled) metronome.start(_metronomeBpm.value) else metronome.stop()
        }
    }

    fun setMetronomeBpm(bpm: Int) {
        // Values are clamped to 20..200; for example, 250 becomes 200.
        _metronomeBpm.value = bpm.coerceIn(20, 200)
        prefs.setMetronomeBpm(_metronomeBpm.value)
        if (metronome.isRunning) metronome.setBpm(_metronomeBpm.value)
    }

    fun lastSubject(): SubjectSnapshot = prefs.lastSubject()

    fun observeSession(id: Long): Flow<GaitSession?> = repository.observeSession(id)

    /**
     * Strings are trimmed and negative age or height becomes 0. conditionNote is kept only for the
     * one matching healthStatus value and is empty otherwise.
     */
    private fun SubjectProfile.toSnapshot() = SubjectSnapshot(
        userName.trim(),
        gender.trim(),
        age.coerceAtLeast(0),
        heightCm.coerceAtLeast(0),
        healthStatus.trim(),
        if (healthStatus == "其他") conditionNote.trim() else "",
        phonePosition.trim()
    )

    // ----- 监测主流程 -----

    fun startMonitoring() {
        // A repeat start is ignored, including while a finished session is still being analyzed.
        if (_isMonitoring.value) return
        gaitAnalyzer.reset()
        liveStepCounter.reset()
        _sensorFrames.clear()
        seriesPoints.clear()
        turnSeconds.clear()
        turnSpans.clear()
        freezeSpans.clear()
        _saveMessage.value = null
        _validSeconds.value = 0.0
        _waitStepCount.value = 0
        _analyzeProgress.value = 0
        lastValidTenths = -1L

        monitoringStartTime = System.currentTimeMillis()
        waitStartTime = monitoringStartTime
        diagnostics.startSession(monitoringStartTime, SystemClock.elapsedRealtime())
        lastFrameTimeMs = 0L
        watchdogHits = 0
        lastStatsFrameMs = 0L
        lostMs = 0L
        pauseStartMs = 0L
        pausedTotalMs = 0L
        _liveStats.value = LiveStats()
        _phase.value = MonitorPhase.WAITING
        _isMonitoring.value = true
        _isPaused.value = false

        // Sensors start only after all buffers and counters are reset, so the first frames land in
        // empty lists.
        sensorManager.start()
        acquireWakeLock()
        GaitKeepAliveService.start(getApplication())

        if (_metronomeEnabled.value) metronome.start(_metronomeBpm.value)
        startSessionJobs()
    }

    /** 启动 UI 计时/统计/草稿协程。 */
    private fun startSessionJobs(initialDraftIndex: Int = 0) {
        // Each loop ends once _isMonitoring is false, and stopCapture also cancels them.
        timerJob = viewModelScope.launch {
            // 记录阶段：更新计时；超过 2 秒收不到任何传感器帧就重新注册监听（看门狗）
            while (_isMonitoring.value) {
                if (_phase.value == MonitorPhase.RECORDING) {
                    // Counts from the start of monitoring, so it includes the waiting phase and
                    // pauses.
                    _elapsedSeconds.value = (System.currentTimeMillis() - monitoringStartTime) / 1000
                    val silentMs = System.currentTimeMillis() - lastFrameTimeMs
                    // Refresh only after at least one frame has arrived. Resetting lastFrameTimeMs
                    // after a refresh gives the sensors another 2 s before the next refresh,
                    // instead of one on every 500 ms tick.
                    if (lastFrameTimeMs > 0 && silentMs > 2000) {
                        watchdogHits++
                        sensorManager.refresh()
                        lastFrameTimeMs = System.currentTimeMillis()
                    }
                }
                delay(500)
            }
        }
        statsJob = viewModelScope.launch {
            while (_isMonitoring.value) {
                refreshLiveStats()
                delay(500)
            }
        }
        // 定时写草稿
        draftJob = viewModelScope.launch {
            var idx = initialDraftIndex
            while (_isMonitoring.value) {
                delay(10000)
                // Checked again after the delay, because monitoring may have stopped or paused
                // during the 10 s wait.
                if (_isMonitoring.value && !_isPaused.value && _phase.value == MonitorPhase.RECORDING
                    && _sensorFrames.isNotEmpty()
                ) {
                    // The index is raised before saving, so the first draft gets initialDraftIndex
                    // + 1.
                    idx++
                    draftStore.save(_sensorFrames.toList(), recordingStartTimeMs, idx)
                }
            }
        }
    }

    /** 实时概览：使用 liveStepCounter 的累计步数，不做全量分析。 */
    private fun refreshLiveStats() {
        if (_phase.value != MonitorPhase.RECORDING) {
            if (_liveStats.value != LiveStats()) _liveStats.value = LiveStats()
            return
        }
        val now = System.currentTimeMillis()
        val inPause = if (_isPaused.value && pauseStartMs > 0) now - pauseStartMs else 0L
        // Paused time is excluded, including a pause still running. For example, 60000 ms since
        // recording start, minus 10000 ms past pauses and 5000 ms of the current pause, gives
        // 45000 ms.
        val durationMs = (now - recordingStartTimeMs - pausedTotalMs - inPause).coerceAtLeast(0L)
        val durationSeconds = durationMs / 1000.0
        val frameCount = _sensorFrames.size
        // For example, 4500 frames over 45 s gives 100 frames per second. It is reported as 0
        // until more than 1 s has been recorded.
        val sampleRate = if (durationSeconds > 1.0) frameCount / durationSeconds else 0.0
        val ratio = if (durationMs > 0) {
            (1.0 - lostMs.toDouble() / durationMs).coerceIn(0.0, 1.0)
        } else 1.0
        // Silence is not counted while paused or before the first frame.
        val silentMs = if (_isPaused.value || lastFrameTimeMs <= 0) 0L else now - lastFrameTimeMs
        val stalled = silentMs >= 2000
        val stalledSeconds = if (stalled) silentMs / 1000.0 else 0.0

        // Order matters. A stall of 30 s or more is BAD whatever the ratio. A ratio below 0.75 is
        // BAD. A shorter stall, or a ratio from 0.75 up to 0.95, is WARNING.
        val quality = when {
            stalled && silentMs >= 30_000 -> DataQualityLevel.BAD
            ratio < 0.75 -> DataQualityLevel.BAD
            stalled || ratio < 0.95 -> DataQualityLevel.WARNING
            else -> DataQualityLevel.OK
        }
        _liveStats.value = LiveStats(
            frameCount, durationSeconds, liveStepCounter.totalSteps,
            sampleRate, ratio, stalled, stalledSeconds, quality
        )
    }

    /** 结束监测。未进入记录阶段 → 直接放弃，不生成会话。 */
    fun stopMonitoring() {
        if (!_isMonitoring.value) return
        // Read the phase before stopCapture, which changes the paused state.
        val phase = _phase.value
        stopCapture()
        // Stopping before recording began saves no session and clears any drafts.
        if (phase != MonitorPhase.RECORDING) {
            _isMonitoring.value = false
            _phase.value = MonitorPhase.IDLE
            _saveMessage.value = if (phase == MonitorPhase.WAITING)
                "尚未监测到行走，本次未记录有效数据" else null
            viewModelScope.launch(Dispatchers.IO) { draftStore.clear() }
            return
        }
        // The frames are copied so the analysis works on a fixed list.
        analyzeAndSave(_sensorFrames.toList(), recordingStartTimeMs)
    }

    /** 停止采集与相关协程。 */
    private fun stopCapture() {
        _isPaused.value = false
        timerJob?.cancel()
        statsJob?.cancel()
        draftJob?.cancel()
        _liveStats.value = LiveStats()
        sensorManager.stop()
        diagnostics.endSession()
        releaseWakeLock()
        GaitKeepAliveService.stop(getApplication())
        freezeAlert.stopSpeech()
        metronome.stop()
    }

    /** 收尾：全量分析 → 保存会话 → 清草稿。 */
    private fun analyzeAndSave(
        allFrames: List<SensorFrame>,
        recordingStartMs: Long,
    ) {
        // _isMonitoring stays true through ANALYZING, so startMonitoring is ignored until the
        // session is saved.
        _phase.value = MonitorPhase.ANALYZING
        _analyzeProgress.value = 0
        analyzeJob = viewModelScope.launch {
            val start = System.currentTimeMillis()
            val result: AnalysisResult = withContext(Dispatchers.Default) {
                gaitAnalyzer.analyzeResult(allFrames)
            }
            // 分析阶段至少持续 1.2 秒
            val elapsed = System.currentTimeMillis() - start
            // For example, if analysis took 300 ms, this waits another 900 ms.
            if (elapsed < 1200) delay(1200 - elapsed)
            _analyzeProgress.value = 100

            saveAnalyzedSession(result, allFrames, recordingStartMs)
            _isMonitoring.value = false
            _phase.value = MonitorPhase.IDLE
            // Drafts are cleared only after the session has been saved.
            withContext(Dispatchers.IO) { draftStore.clear() }
        }
    }

}
