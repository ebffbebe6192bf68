package com.brilano.gait.viewmodel

import android.app.Application
import android.os.PowerManager
import androidx.lifecycle.AndroidViewModel
import com.brilano.gait.data.DraftMeta
import com.brilano.gait.data.GaitDatabase
import com.brilano.gait.data.GaitRepository
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SensorFrame
import com.brilano.gait.data.SeriesPoint
import com.brilano.gait.data.SessionDraftStore
import com.brilano.gait.data.SubjectRecord
import com.brilano.gait.data.UserPreferences
import com.brilano.gait.net.ServerGate
import com.brilano.gait.sensor.BeatMetronome
import com.brilano.gait.sensor.FreezeAlertHelper
import com.brilano.gait.sensor.GaitAnalyzer
import com.brilano.gait.sensor.GaitSensorManager
import com.brilano.gait.sensor.LiveStepCounter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds monitoring, draft-recovery, upload and server-gate state as StateFlows. Helpers are built
 * from the Application rather than an Activity, so they live as long as the ViewModel does across
 * configuration changes.
 */
class GaitViewModel(application: Application) : AndroidViewModel(application) {

    private val sensorManager = GaitSensorManager(application)
    private val gaitAnalyzer  = GaitAnalyzer()
    private val database      = GaitDatabase.getDatabase(application)
    val repository    = GaitRepository(database.subjectDao(), database.sessionDao())
    /**
     * This initializer reads repository, which in turn reads database, so these three declarations
     * must keep their order.
     */
    val allSubjects: Flow<List<SubjectRecord>> = repository.getAllSubjects()
    private val freezeAlert   = FreezeAlertHelper(application)
    private val metronome     = BeatMetronome()
    val prefs         = UserPreferences(application)

    // ── 采集阶段状态机 ──
    private val _phase = MutableStateFlow(MonitorPhase.IDLE)
    /**
     * Each state uses a private MutableStateFlow behind a read-only public StateFlow, so only this
     * class can change the value.
     */
    val phase = _phase.asStateFlow()

    private val _isMonitoring = MutableStateFlow(false)
    val isMonitoring = _isMonitoring.asStateFlow()

    private val _isPaused = MutableStateFlow(false)
    val isPaused = _isPaused.asStateFlow()

    private val _liveStats = MutableStateFlow(LiveStats())
    val liveStats = _liveStats.asStateFlow()

    // 即时步数计数器
    val liveStepCounter = LiveStepCounter()

    // 节拍器
    private val _metronomeEnabled = MutableStateFlow(false)
    val metronomeEnabled = _metronomeEnabled.asStateFlow()
    private val _metronomeBpm = MutableStateFlow(10)   // 默认 10 步/分钟
    val metronomeBpm = _metronomeBpm.asStateFlow()

    private val _waitStepCount = MutableStateFlow(0)
    val waitStepCount = _waitStepCount.asStateFlow()

    private val _analyzeProgress = MutableStateFlow(0)
    val analyzeProgress = _analyzeProgress.asStateFlow()

    // 达标步态秒数（显示用，每 0.5s 刷新）
    private val _validSeconds = MutableStateFlow(0.0)
    val validSeconds = _validSeconds.asStateFlow()

    /**
     * Metrics are held as preformatted text. These initial values are what observers see before
     * any statistics are published.
     */
    private val _cadence       = MutableStateFlow("--")
    val cadence       = _cadence.asStateFlow()
    private val _speed         = MutableStateFlow("0.00")
    val speed         = _speed.asStateFlow()
    private val _stepLength    = MutableStateFlow("0.0")
    val stepLength    = _stepLength.asStateFlow()
    private val _stepVariability = MutableStateFlow("0.0")  // 步频变异系数 CV(%)
    val stepVariability = _stepVariability.asStateFlow()
    private val _totalSteps    = MutableStateFlow("0")
    val totalSteps    = _totalSteps.asStateFlow()
    private val _turnCount     = MutableStateFlow("0")
    val turnCount     = _turnCount.asStateFlow()
    private val _gaitScore     = MutableStateFlow(0)
    val gaitScore     = _gaitScore.asStateFlow()
    private val _bradykinesiaScore = MutableStateFlow(0)
    val bradykinesiaScore = _bradykinesiaScore.asStateFlow()

    // 冻结步态：评分 / 占比 / 次数
    private val _freezingScore = MutableStateFlow(0)
    val freezingScore = _freezingScore.asStateFlow()
    private val _fogRatio = MutableStateFlow("0.0")
    val fogRatio = _fogRatio.asStateFlow()
    private val _fogEpisodeCount = MutableStateFlow(0)
    val fogEpisodeCount = _fogEpisodeCount.asStateFlow()

    private val _isFreezing    = MutableStateFlow(false)
    val isFreezing    = _isFreezing.asStateFlow()
    private val _gaitType      = MutableStateFlow("正常")
    val gaitType      = _gaitType.asStateFlow()
    private val _isWalking     = MutableStateFlow(false)
    val isWalking     = _isWalking.asStateFlow()
    private val _elapsedSeconds = MutableStateFlow(0L)
    val elapsedSeconds = _elapsedSeconds.asStateFlow()

    private val _sensorReady   = MutableStateFlow(false)
    val sensorReady   = _sensorReady.asStateFlow()
    private val _lastSession   = MutableStateFlow<GaitSession?>(null)
    val lastSession   = _lastSession.asStateFlow()
    private val _saveMessage   = MutableStateFlow("")
    val saveMessage   = _saveMessage.asStateFlow()

    val allSessions    = repository.allSessions
    val allTrashedSessions = repository.allTrashedSessions   // 回收站
    val trashedCount   = repository.trashedCount             // 回收站角标

    // 原始高频数据（包内，供绘图使用）
    internal val _sensorFrames: MutableList<SensorFrame> = mutableListOf()

    // ── 步态波形 0.5s 时序 ──
    private val seriesPoints: MutableList<SeriesPoint> = mutableListOf()
    private val turnSeconds: MutableList<Double> = mutableListOf()

    // 转身区间
    private val turnSpans: MutableList<Pair<Double, Double>> = mutableListOf()
    // 冻结区间
    private val freezeSpans: MutableList<Pair<Double, Double>> = mutableListOf()

    // 最近一次达标时刻（以 0.1s 为单位）
    private var lastValidTenths: Long = 0L

    // ── 采集过程的计时、保活与任务 ──
    private var analyzeJob: Job? = null
    private var statsJob: Job? = null
    private var timerJob: Job? = null
    private var gateChecked: Boolean = false
    private var lastGate: ServerGate? = null
    private var lastStatsFrameMs: Long = 0L
    private var lastUIUpdateTime: Long = 0L
    private var lostMs: Long = 0L
    private var pauseStartMs: Long = 0L
    internal var pausedTotalMs: Long = 0L
    internal var recordingStartTimeMs: Long = 0L
    private var waitStartTime: Long = 0L
    private var wakeLock: PowerManager.WakeLock? = null
    private var watchdogHits: Int = 0

    // ── 草稿兜底与崩溃恢复 ──
    private val draftStore = SessionDraftStore(application)
    internal var monitoringStartTime: Long = 0L               // 全程挂钟起点（供草稿）
    @Volatile internal var draftSavedIndex: Int = 0           // 草稿已落盘的帧下标（增量游标）
    private var lastFrameTimeMs: Long = 0L                    // 最近一帧的时刻
    private var draftJob: Job? = null

    companion object {
        /**
         * At 50 Hz one frame is 20 ms. A 0.5 s series point therefore spans 25 frames, and the 2 s
         * draft interval spans 100.
         */
        const val ANALYSIS_SAMPLE_RATE = 50.0
        const val DATA_GAP_WARN_SEC = 0.5
        const val DATA_GAP_WATCHDOG_MS = 2000L
        const val DRAFT_SAVE_INTERVAL_MS = 2000L   // 每 2s 增量落盘（≈100 帧）
        /**
         * This is the same 0.5 s span as DATA_GAP_WARN_SEC, but expressed in milliseconds rather
         * than seconds.
         */
        const val GAP_LOST_THRESHOLD_MS = 500L
        const val HEALTH_OTHER = "其他"
        const val INTERRUPT_ALERT_AFTER_MS = 2000L
        const val LIVE_STATS_INTERVAL_MS = 500L
        /**
         * 3,600,000 ms is 60 minutes.
         */
        const val MAX_SESSION_MS = 3600000L
        /**
         * 52,428,800 bytes is 50 × 1024 × 1024, which is 50 MiB.
         */
        const val MAX_UPLOAD_BYTES = 52428800L
        const val MIN_ANALYZE_SHOW_MS = 1200L
        const val MIN_REPORTABLE_EVENT_SEC = 1.5
        const val MIN_REPORTABLE_RATE_PER_MIN = 1.0
        const val MIN_VALID_SECONDS = 5.0
        const val TAIL_TRIM_SECONDS = 10.0
        const val VALID_RATIO_BAD = 0.75
        const val VALID_RATIO_WARN = 0.95
        const val WAIT_MIN_MS = 1500L
        const val WAIT_TRIGGER_STEPS = 3
    }

    /** 待恢复的草稿。 */
    private val _pendingDraft = MutableStateFlow<DraftMeta?>(draftStore.find())
    /**
     * The draft is looked up once, while the ViewModel is being constructed. This relies on
     * draftStore being declared above, because Kotlin runs property initializers in declaration
     * order. Moving draftStore below this line would make the lookup run against an uninitialized
     * field.
     */
    val pendingDraft = _pendingDraft.asStateFlow()
    private val _recoveringDraft = MutableStateFlow(false)
    val recoveringDraft = _recoveringDraft.asStateFlow()

    // ── 上传进度与提示 ──
    private val _uploadProgress = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val uploadProgress: StateFlow<Map<Long, Int>> = _uploadProgress.asStateFlow()
    private val _uploadMessage = MutableStateFlow("")
    val uploadMessage = _uploadMessage.asStateFlow()

    // ── 服务器闸门/更新 ──
    private val _gateState = MutableStateFlow(ServerGateState.UNKNOWN)
    val gateState = _gateState.asStateFlow()
    private val _gateMessage = MutableStateFlow("")
    val gateMessage = _gateMessage.asStateFlow()
    private val _updateCheck = MutableStateFlow<UpdateCheckResult?>(null)
    val updateCheck = _updateCheck.asStateFlow()
    private val _apkUpdate = MutableStateFlow<ApkUpdateState>(ApkUpdateState.Idle)
    val apkUpdate = _apkUpdate.asStateFlow()

}
