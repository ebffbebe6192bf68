package com.brilano.gait.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.data.DraftMeta
import com.brilano.gait.data.GaitDatabase
import com.brilano.gait.data.GaitRepository
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SensorFrame
import com.brilano.gait.data.SeriesPoint
import com.brilano.gait.data.SessionDraftStore
import com.brilano.gait.data.UserPreferences
import com.brilano.gait.sensor.BeatMetronome
import com.brilano.gait.sensor.FreezeAlertHelper
import com.brilano.gait.sensor.GaitAnalyzer
import com.brilano.gait.sensor.GaitKeepAliveService
import com.brilano.gait.sensor.GaitSensorManager
import com.brilano.gait.sensor.LiveStepCounter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GaitViewModel(application: Application) : AndroidViewModel(application) {
    private var lastFrameTimeMs: Long = 0
    val sensorManager = GaitSensorManager(application)
    val gaitAnalyzer = GaitAnalyzer(heightCm = 170f)
    private val database = GaitDatabase.getInstance(application)
    private val repository = GaitRepository(database.gaitSessionDao(), database.subjectDao())
    val allSubjects = repository.allSubjects

    private val freezeAlert = FreezeAlertHelper(application)
    private val metronome = BeatMetronome(application)

    private val prefs = UserPreferences(application)

    private val _phase = MutableStateFlow(MonitorPhase.IDLE)
    val phase: StateFlow<MonitorPhase> = _phase.asStateFlow()

    private val _isMonitoring = MutableStateFlow(false)
    val isMonitoring: StateFlow<Boolean> = _isMonitoring.asStateFlow()

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

    private val _liveStats = MutableStateFlow(LiveStats())
    val liveStats: StateFlow<LiveStats> = _liveStats.asStateFlow()

    // 实时步数
    private val liveStepCounter = LiveStepCounter()

    /**
     * Metronome settings start from the saved preferences.
     */
    private val _metronomeEnabled = MutableStateFlow(prefs.metronomeEnabled)
    val metronomeEnabled: StateFlow<Boolean> = _metronomeEnabled.asStateFlow()
    private val _metronomeBpm = MutableStateFlow(prefs.metronomeBpm)
    val metronomeBpm: StateFlow<Int> = _metronomeBpm.asStateFlow()

    private val _waitStepCount = MutableStateFlow(0)
    val waitStepCount: StateFlow<Int> = _waitStepCount.asStateFlow()

    // 分析进度
    private val _analyzeProgress = MutableStateFlow(0)
    val analyzeProgress: StateFlow<Int> = _analyzeProgress.asStateFlow()

    // 录制有效秒数（百毫秒精度）
    private val _validSeconds = MutableStateFlow(0.0)
    val validSeconds: StateFlow<Double> = _validSeconds.asStateFlow()

    // 仪表盘
    private val _cadence = MutableStateFlow("--"); val cadence: StateFlow<String> = _cadence.asStateFlow()
    private val _speed = MutableStateFlow("--"); val speed: StateFlow<String> = _speed.asStateFlow()
    private val _stepLength = MutableStateFlow("--"); val stepLength: StateFlow<String> = _stepLength.asStateFlow()
    private val _stepVariability = MutableStateFlow("--"); val stepVariability: StateFlow<String> = _stepVariability.asStateFlow()
    private val _totalSteps = MutableStateFlow("0"); val totalSteps: StateFlow<String> = _totalSteps.asStateFlow()
    private val _turnCount = MutableStateFlow("0"); val turnCount: StateFlow<String> = _turnCount.asStateFlow()

    private val _gaitScore = MutableStateFlow(0); val gaitScore: StateFlow<Int> = _gaitScore.asStateFlow()
    private val _bradykinesiaScore = MutableStateFlow(0); val bradykinesiaScore: StateFlow<Int> = _bradykinesiaScore.asStateFlow()
    private val _freezingScore = MutableStateFlow(0); val freezingScore: StateFlow<Int> = _freezingScore.asStateFlow()
    private val _fogRatio = MutableStateFlow("--"); val fogRatio: StateFlow<String> = _fogRatio.asStateFlow()
    private val _fogEpisodeCount = MutableStateFlow(0); val fogEpisodeCount: StateFlow<Int> = _fogEpisodeCount.asStateFlow()
    private val _isFreezing = MutableStateFlow(false); val isFreezing: StateFlow<Boolean> = _isFreezing.asStateFlow()
    private val _gaitType = MutableStateFlow("--"); val gaitType: StateFlow<String> = _gaitType.asStateFlow()

    private val _isWalking = MutableStateFlow(false); val isWalking: StateFlow<Boolean> = _isWalking.asStateFlow()
    private val _elapsedSeconds = MutableStateFlow(0L); val elapsedSeconds: StateFlow<Long> = _elapsedSeconds.asStateFlow()

    private val _sensorReady = MutableStateFlow(false); val sensorReady: StateFlow<Boolean> = _sensorReady.asStateFlow()

    private val _lastSession = MutableStateFlow<GaitSession?>(null); val lastSession: StateFlow<GaitSession?> = _lastSession.asStateFlow()
    private val _saveMessage = MutableStateFlow<String?>(null)
    val saveMessage: StateFlow<String?> = _saveMessage.asStateFlow()

    val allSessions = repository.allSessions
    val allTrashedSessions = repository.trashedSessions
    val trashedCount = repository.trashedCount

    private var recordingStartTimeMs: Long = 0
    private var waitStartTime: Long = 0

    // 录制期原始帧缓冲
    private val _sensorFrames = mutableListOf<SensorFrame>()
    private val seriesPoints = mutableListOf<SeriesPoint>()
    private val turnSeconds = mutableListOf<Double>()
    private val turnSpans = mutableListOf<Pair<Double, Double>>()
    private val freezeSpans = mutableListOf<Pair<Double, Double>>()
    /**
     * -1 can never equal a computed tenth, so the first recording frame (tenth 0) always
     * publishes.
     */
    private var lastValidTenths = -1L
    // 录制期缺帧跟踪
    private var lastStatsFrameMs: Long = 0
    private var lostMs: Long = 0

    // 草稿仓库
    private val draftStore = SessionDraftStore(application)

    /** 未处理的草稿（仅当帧数大于 0 时有值） */
    private val _pendingDraft = MutableStateFlow<DraftMeta?>(null)
    val pendingDraft: StateFlow<DraftMeta?> = _pendingDraft.asStateFlow()

    private val _recoveringDraft = MutableStateFlow(false)
    val recoveringDraft: StateFlow<Boolean> = _recoveringDraft.asStateFlow()

    init {
        freezeAlert.init()

        viewModelScope.launch {
            val meta = withContext(Dispatchers.IO) { draftStore.loadMeta() }
            // A stored draft with zero frames is treated as absent and never offered for recovery.
            _pendingDraft.value = if (meta != null && meta.frameCount > 0) meta else null
        }

        // 任务被移除时：保存草稿并停止采集
        GaitKeepAliveService.onTaskRemoved = {
            if (_isMonitoring.value) {
                saveDraftBlocking()
                stopCapture()
                _isMonitoring.value = false
                _phase.value = MonitorPhase.IDLE
                val meta = draftStore.loadMeta()
                _pendingDraft.value = if (meta == null || meta.frameCount <= 0) null else meta
            }
        }

        // Freeze events and alerts are ignored outside RECORDING, including while waiting, even
        // though the analyzer runs then.
        gaitAnalyzer.freezeV4.onFreezeEvent = { _ ->
            if (_phase.value == MonitorPhase.RECORDING) {
                freezeAlert.notifyFreeze()
            }
        }

        gaitAnalyzer.freezeV4.onAlert = { _ ->
            if (_phase.value == MonitorPhase.RECORDING) {
                freezeAlert.notifyAlert()
            }
        }

        viewModelScope.launch {
            sensorManager.isSensorReady.collect { _sensorReady.value = it }
        }

        // Every frame in every phase ends with a UI refresh from the analyzer, including IDLE
        // frames.
        sensorManager.onSensorFrameCallback = { ax, ay, az, gx, gy, gz, timestamp ->
            val now = System.currentTimeMillis()
            if (_phase.value == MonitorPhase.RECORDING) {
                diagnostics.onFrame(timestamp)
            }
            when (_phase.value) {
                MonitorPhase.WAITING -> {
                    gaitAnalyzer.processFrame(ax, ay, az, gx, gy, gz)
                    _waitStepCount.value = gaitAnalyzer.totalSteps
                    // 等待至少 1.5 秒且已检测到 3 步后自动转入录制
                    if (now - waitStartTime >= 1500L && gaitAnalyzer.totalSteps >= 3) {
                        // Everything here is reset before the phase flips, so the first RECORDING
                        // frame sees zeroed counters and an empty buffer. Steps taken while
                        // waiting are not carried into the recording.
                        gaitAnalyzer.resetStatistics()
                        liveStepCounter.reset()
                        recordingStartTimeMs = now
                        diagnostics.markRecordingStart(now)
                        _sensorFrames.clear()
                        _validSeconds.value = 0.0
                        lastValidTenths = -1L
                        _phase.value = MonitorPhase.RECORDING
                        freezeAlert.notifyRecordingStart()
                    }
                }
                // While recording, frames are buffered and fed to liveStepCounter;
                // gaitAnalyzer.processFrame is called only while waiting.
                MonitorPhase.RECORDING -> {
                    lastFrameTimeMs = now
                    // 帧间隔超过 500ms 计入缺帧时长
                    if (lastStatsFrameMs > 0L) {
                        val gap = now - lastStatsFrameMs
                        if (gap > 500L) {
                            lostMs += gap
                        }
                    }
                    lastStatsFrameMs = now
                    liveStepCounter.onSample(ax, ay, az, timestamp)
                    // Each frame keeps both the wall-clock time and the sensor timestamp.
                    _sensorFrames.add(SensorFrame(now, ax, ay, az, gx, gy, gz, timestamp))
                    // Elapsed wall time truncated to tenths of a second, e.g. 2345 ms gives 23,
                    // published as 2.3. The flow is only written when the tenth changes, at most
                    // about ten times a second.
                    val tenths = ((now - recordingStartTimeMs) / 1000.0 * 10).toLong()
                    if (tenths != lastValidTenths) {
                        lastValidTenths = tenths
                        _validSeconds.value = tenths / 10.0
                    }
                }
                else -> {}
            }
            updateUIFromAnalyzer()
        }
    }

    private val _uploadProgress = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val uploadProgress: StateFlow<Map<Long, Int>> = _uploadProgress.asStateFlow()

    private val _uploadMessage = MutableStateFlow<String?>(null)
    val uploadMessage: StateFlow<String?> = _uploadMessage.asStateFlow()

    /**
     * Gate state starts as CHECKING until a result is set.
     */
    private val _gateState = MutableStateFlow(ServerGateState.CHECKING)
    val gateState: StateFlow<ServerGateState> = _gateState.asStateFlow()

    private val _gateMessage = MutableStateFlow("")
    val gateMessage: StateFlow<String> = _gateMessage.asStateFlow()

    private val _updateCheck = MutableStateFlow<UpdateCheckResult?>(null)
    val updateCheck: StateFlow<UpdateCheckResult?> = _updateCheck.asStateFlow()

}
