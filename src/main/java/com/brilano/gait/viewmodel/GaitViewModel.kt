/*
 * Runs a gait-monitoring session from start to finish and exposes its results to the UI as
 * StateFlows. startMonitoring moves the phase from IDLE to WAITING. The frame callback registered
 * in init feeds the analyzer until walking is detected, then switches to RECORDING and buffers
 * every frame in _sensorFrames. During that time the coroutines started by startSessionJobs run
 * the timer and watchdog, the live statistics and periodic draft saves. Stopping from RECORDING
 * hands a copy of the frames to analyzeAndSave, which analyzes them off the main thread, trims the
 * tail in summarizeResult, stores the session and then clears the draft. The remaining methods
 * handle draft recovery, trash, raw CSV files, uploads, the server version gate and in-app APK
 * updates.
 */
package com.brilano.gait.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.data.DraftMeta
import com.brilano.gait.data.GaitDatabase
import com.brilano.gait.data.GaitRepository
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SensorFrame
import com.brilano.gait.data.SeriesPoint
import com.brilano.gait.data.SessionDraftStore
import com.brilano.gait.data.SessionSeriesCodec
import com.brilano.gait.data.SubjectRecord
import com.brilano.gait.data.SubjectSnapshot
import com.brilano.gait.data.UploadState
import com.brilano.gait.data.UserPreferences
import com.brilano.gait.net.CloudUploadClient
import com.brilano.gait.net.ServerGate
import com.brilano.gait.net.UploadConfig
import com.brilano.gait.sensor.BeatMetronome
import com.brilano.gait.sensor.FreezeAlertHelper
import com.brilano.gait.sensor.GaitAnalyzer
import com.brilano.gait.sensor.GaitKeepAliveService
import com.brilano.gait.sensor.GaitSensorManager
import com.brilano.gait.sensor.GaitType
import com.brilano.gait.sensor.LiveStepCounter
import com.brilano.gait.sensor.SessionDiagnostics
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine here runs in viewModelScope, so all of them are cancelled when the ViewModel is
 * cleared. The capture state lives in plain mutable fields that are shared by the sensor callback,
 * those coroutines and the public methods.
 */
class GaitViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Frames from this manager arrive only through the callback set in init. start and stop are
     * called on monitoring start, pause, resume, stop and onCleared.
     */
    val sensorManager = GaitSensorManager(application)
    /**
     * Live capture, replayAnalyze and importAndAnalyze all reset and reuse this single instance.
     * Its live values are therefore overwritten whenever a replay or an import runs.
     */
    val gaitAnalyzer = GaitAnalyzer(userHeightCm = DEFAULT_HEIGHT_CM)
    private val database = GaitDatabase.getInstance(application)
    val repository = GaitRepository(database.gaitSessionDao(), database.subjectDao())
    val allSubjects: Flow<List<SubjectRecord>> = repository.getAllSubjects()
    private val freezeAlert = FreezeAlertHelper(application)
    private val metronome = BeatMetronome(application)
    /**
     * The cast requires the Application to be GaitMonitorApp. With any other Application class,
     * constructing the ViewModel throws a ClassCastException.
     */
    val prefs: UserPreferences = (application as GaitMonitorApp).prefs

    // ── 采集阶段状态机 ──
    internal val _phase = MutableStateFlow(MonitorPhase.IDLE)
    /**
     * The frame callback, the timer loop, refreshLiveStats and the freeze alert callbacks all
     * branch on this value. The order of states in a session is IDLE, WAITING, RECORDING,
     * ANALYZING and back to IDLE.
     */
    val phase = _phase.asStateFlow()

    /**
     * startMonitoring and resumeFromDraft set this to true. It goes back to false once analysis
     * has saved the session, or right away when a session that never reached RECORDING is
     * abandoned.
     */
    internal val _isMonitoring = MutableStateFlow(false)
    /**
     * The timer, stats and draft loops each keep running only while this reads true.
     */
    val isMonitoring = _isMonitoring.asStateFlow()

    private val _isPaused = MutableStateFlow(false)  // 暂停状态：停止采集，保留已有帧
    val isPaused = _isPaused.asStateFlow()

    /**
     * Outside RECORDING this holds the default LiveStats(), and stopCapture resets it to that
     * default.
     */
    private val _liveStats = MutableStateFlow(LiveStats())
    val liveStats = _liveStats.asStateFlow()

    // 即时步数计数器
    internal val liveStepCounter = LiveStepCounter()

    /**
     * Seeded from saved preferences. setMetronomeEnabled writes both this flow and the preference.
     */
    private val _metronomeEnabled = MutableStateFlow(prefs.metronomeEnabled)
    val metronomeEnabled = _metronomeEnabled.asStateFlow()
    private val _metronomeBpm = MutableStateFlow(prefs.metronomeBpm)
    val metronomeBpm = _metronomeBpm.asStateFlow()

    /**
     * Shows the analyzer's step count during WAITING, so the user can see progress toward the
     * WAIT_TRIGGER_STEPS threshold.
     */
    private val _waitStepCount = MutableStateFlow(0)
    val waitStepCount = _waitStepCount.asStateFlow()

    /**
     * This class writes 0 when analysis starts and 100 once the minimum display time has passed.
     */
    internal val _analyzeProgress = MutableStateFlow(0)
    val analyzeProgress = _analyzeProgress.asStateFlow()

    // 达标步态秒数（显示用，每 0.5s 刷新）
    internal val _validSeconds = MutableStateFlow(0.0)
    /**
     * The frame callback updates this in steps of 0.1 s. resumeFromDraft restores it from the
     * draft's elapsedSec.
     */
    val validSeconds = _validSeconds.asStateFlow()

    /**
     * Each text metric shows "--" until the analyzer reports a positive value.
     * updateUIFromAnalyzer does the formatting.
     */
    private val _cadence       = MutableStateFlow("--")
    val cadence       = _cadence.asStateFlow()
    private val _speed         = MutableStateFlow("--")
    val speed         = _speed.asStateFlow()
    private val _stepLength    = MutableStateFlow("--")
    val stepLength    = _stepLength.asStateFlow()
    private val _stepVariability = MutableStateFlow("--")  // 步频变异系数 CV(%)
    val stepVariability = _stepVariability.asStateFlow()
    /**
     * Step and turn counts are published as strings of the analyzer's integer counters.
     */
    private val _totalSteps    = MutableStateFlow("0")
    val totalSteps    = _totalSteps.asStateFlow()
    private val _turnCount     = MutableStateFlow("0")
    val turnCount     = _turnCount.asStateFlow()
    /**
     * Scores are the analyzer's floating-point values, truncated with toInt.
     */
    private val _gaitScore     = MutableStateFlow(0)
    val gaitScore     = _gaitScore.asStateFlow()
    private val _bradykinesiaScore = MutableStateFlow(0)
    val bradykinesiaScore = _bradykinesiaScore.asStateFlow()

    // 冻结步态：评分 / 占比 / 次数
    private val _freezingScore = MutableStateFlow(0)
    val freezingScore = _freezingScore.asStateFlow()
    private val _fogRatio = MutableStateFlow("--")
    val fogRatio = _fogRatio.asStateFlow()
    private val _fogEpisodeCount = MutableStateFlow(0)
    val fogEpisodeCount = _fogEpisodeCount.asStateFlow()

    private val _isFreezing    = MutableStateFlow(false)
    val isFreezing    = _isFreezing.asStateFlow()
    private val _gaitType      = MutableStateFlow("--")
    val gaitType      = _gaitType.asStateFlow()
    private val _isWalking     = MutableStateFlow(false)
    val isWalking     = _isWalking.asStateFlow()
    /**
     * Whole seconds since monitoringStartTime, so the waiting period and any pauses are included.
     * The timer loop updates it only during RECORDING.
     */
    private val _elapsedSeconds = MutableStateFlow(0L)
    val elapsedSeconds = _elapsedSeconds.asStateFlow()

    /**
     * Written through SensorReadyCollector, which the init block attaches to
     * sensorManager.isSensorReady.
     */
    internal val _sensorReady   = MutableStateFlow(false)
    val sensorReady   = _sensorReady.asStateFlow()
    /**
     * Holds the session that saveAnalyzedSession just stored, with its database id filled in.
     * clearLastSession sets it back to null.
     */
    private val _lastSession   = MutableStateFlow<GaitSession?>(null)
    val lastSession   = _lastSession.asStateFlow()
    /**
     * A one-shot notice, such as an abandoned wait or a too-short recording. The UI clears it with
     * clearSaveMessage.
     */
    private val _saveMessage   = MutableStateFlow<String?>(null)
    val saveMessage   = _saveMessage.asStateFlow()

    /**
     * These flows come straight from the repository. Trashed sessions are listed separately, and
     * their count feeds a badge.
     */
    val allSessions    = repository.getAllSessions()
    val allTrashedSessions = repository.getTrashedSessions()   // 回收站
    val trashedCount   = repository.getTrashedCount()             // 回收站角标

    // 原始高频数据（包内，供绘图使用）
    internal val _sensorFrames: MutableList<SensorFrame> = mutableListOf()

    // ── 步态波形 0.5s 时序 ──
    private val seriesPoints: MutableList<SeriesPoint> = mutableListOf()
    /**
     * startMonitoring and resumeFromDraft clear this together with the other per-session lists.
     */
    private val turnSeconds: MutableList<Double> = mutableListOf()

    // 转身区间
    private val turnSpans: MutableList<Pair<Double, Double>> = mutableListOf()
    // 冻结区间
    private val freezeSpans: MutableList<Pair<Double, Double>> = mutableListOf()

    /**
     * Starts at -1 so that the first recorded frame always publishes a value, even when its tenth
     * is 0.
     */
    private var lastValidTenths: Long = -1L

    // ── 采集过程的计时、保活与任务 ──
    private var analyzeJob: Job? = null
    /**
     * Handles to the per-session coroutines, so stopCapture can cancel them.
     */
    private var statsJob: Job? = null
    private var timerJob: Job? = null
    /**
     * Time of the previous recorded frame. A value of 0 means there is none yet, so the first
     * frame after start, resume or pause is never counted as a gap.
     */
    private var lastStatsFrameMs: Long = 0L
    /**
     * The total length of every frame gap longer than GAP_LOST_THRESHOLD_MS. The whole gap is
     * added, not only the part over the threshold: an 800 ms gap adds 800, not 300.
     */
    private var lostMs: Long = 0L
    /**
     * Wall-clock time when the current pause began, or 0 when not paused. resumeMonitoring folds
     * it into pausedTotalMs.
     */
    private var pauseStartMs: Long = 0L
    /**
     * Sum of all finished pauses. refreshLiveStats subtracts it from the recording duration, and
     * drafts store it so a resumed session keeps the same total.
     */
    internal var pausedTotalMs: Long = 0L
    /**
     * Wall-clock time when WAITING switched to RECORDING. It is the zero point for validSeconds
     * and live durations, and it becomes the start time of the saved session.
     */
    internal var recordingStartTimeMs: Long = 0L
    /**
     * Set with monitoringStartTime. The WAITING branch measures WAIT_MIN_MS from it.
     */
    private var waitStartTime: Long = 0L
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * How many times the timer loop re-registered the sensor listener. buildNote turns it into the
     * "自动恢复传感器 N 次" note, which parseWatchdogFromNote later reads back.
     */
    private var watchdogHits: Int = 0

    // ── 草稿兜底与崩溃恢复 ──
    internal val draftStore = SessionDraftStore(application)
    internal var monitoringStartTime: Long = 0L               // 全程挂钟起点（供草稿）
    /**
     * saveDraftBlocking moves this to the value returned by draftStore.appendFrames. Frames below
     * this index are then not appended again.
     */
    @Volatile internal var draftSavedIndex: Int = 0           // 草稿已落盘的帧下标（增量游标）
    /**
     * A value of 0 turns off both the watchdog and stall detection. Pause and resume set it to 0
     * until the next frame arrives.
     */
    private var lastFrameTimeMs: Long = 0L                    // 最近一帧的时刻
    private var draftJob: Job? = null
    /**
     * A live count of the buffered frames. It reflects frames added by the sensor callback after
     * the call as well.
     */
    val sensorFrameCount: Int get() = _sensorFrames.size
    /**
     * Read from the application on every access rather than cached. The sessions, timelines and
     * summaries all come from that one shared object.
     */
    private val diagnostics: SessionDiagnostics
        get() = (getApplication<Application>() as GaitMonitorApp).diagnostics

    companion object {
        const val ANALYSIS_SAMPLE_RATE = 50.0
        /**
         * In summarizeResult, only gaps between frames longer than this count as data
         * interruptions in the note.
         */
        const val DATA_GAP_WARN_SEC = 0.5
        /**
         * The timer loop re-registers the sensor listener after this much silence during
         * RECORDING.
         */
        const val DATA_GAP_WATCHDOG_MS = 2000L
        const val DRAFT_SAVE_INTERVAL_MS = 2000L   // 每 2s 增量落盘（≈100 帧）
        /**
         * Frame gaps longer than this are added to lostMs, which lowers the live valid ratio.
         */
        const val GAP_LOST_THRESHOLD_MS = 500L
        const val HEALTH_OTHER = "其他"
        /**
         * Silence of at least this long marks the live stats as stalled and lowers quality to at
         * least WARNING.
         */
        const val INTERRUPT_ALERT_AFTER_MS = 2000L
        /**
         * How often the stats coroutine recomputes LiveStats.
         */
        const val LIVE_STATS_INTERVAL_MS = 500L
        const val MAX_SESSION_MS = 3600000L
        /**
         * Equal to 50 × 1024 × 1024 bytes. uploadSession refuses raw CSV files larger than this.
         */
        const val MAX_UPLOAD_BYTES = 52428800L
        /**
         * The minimum time the ANALYZING phase stays visible, even when analysis finishes sooner.
         */
        const val MIN_ANALYZE_SHOW_MS = 1200L
        /**
         * Freeze episodes shorter than this are dropped by filterFreezeEvents.
         */
        const val MIN_REPORTABLE_EVENT_SEC = 1.5
        /**
         * After short episodes are dropped, any remaining freeze time below this many seconds per
         * minute clears all freeze episodes.
         */
        const val MIN_REPORTABLE_RATE_PER_MIN = 1.0
        /**
         * Sessions whose trimmed length truncates to fewer seconds than this are still saved, but
         * with a warning message.
         */
        const val MIN_VALID_SECONDS = 5.0
        /**
         * Seconds cut from the end of the recording before summarizing.
         */
        const val TAIL_TRIM_SECONDS = 10.0
        /**
         * A live valid ratio below 0.75 is BAD. A ratio from 0.75 up to, but not including, 0.95
         * is WARNING.
         */
        const val VALID_RATIO_BAD = 0.75
        const val VALID_RATIO_WARN = 0.95
        /**
         * The WAITING phase needs at least WAIT_MIN_MS and WAIT_TRIGGER_STEPS detected steps
         * before recording begins.
         */
        const val WAIT_MIN_MS = 1500L
        const val WAIT_TRIGGER_STEPS = 3
        const val UPLOAD_SIZE_LIMIT_BYTES: Long = 50L * 1024 * 1024
        const val UPLOAD_SIZE_WARNING =
            "数据量过大不可上传服务器，建议通过其他方式提交！"
        /**
         * Subdirectory of filesDir that holds the raw CSV files and their .diag.txt companions.
         */
        private const val RAW_CSV_DIR = "sessions"
        /**
         * The height the analyzer is built with. Saved sessions store 0 until the record info
         * supplies a height.
         */
        const val DEFAULT_HEIGHT_CM = 170f
    }

    /** 待恢复的草稿。 */
    private val _pendingDraft = MutableStateFlow<DraftMeta?>(null)
    /**
     * The draft is looked up once, from init, while the ViewModel is being constructed.
     */
    val pendingDraft = _pendingDraft.asStateFlow()
    /**
     * True while resumeFromDraft or finishFromDraft loads frames from the draft. It goes back to
     * false before analysis or capture starts.
     */
    private val _recoveringDraft = MutableStateFlow(false)
    val recoveringDraft = _recoveringDraft.asStateFlow()

    // ── 上传进度与提示 ──
    internal val _uploadProgress = MutableStateFlow<Map<Long, Int>>(emptyMap())
    /**
     * Maps session id to upload percent. A key that is present means an upload is in progress, and
     * uploadSession refuses to start a second one for that id.
     */
    val uploadProgress: StateFlow<Map<Long, Int>> = _uploadProgress.asStateFlow()
    private val _uploadMessage = MutableStateFlow<String?>(null)
    val uploadMessage = _uploadMessage.asStateFlow()

    // ── 服务器闸门/更新 ──
    private val _gateState = MutableStateFlow(ServerGateState.CHECKING)
    /**
     * Stays CHECKING until checkServerGate settles on OK, LOCKED or UPDATE_AVAILABLE. Every
     * failure path ends in OK.
     */
    val gateState = _gateState.asStateFlow()
    private val _gateMessage = MutableStateFlow("")
    val gateMessage = _gateMessage.asStateFlow()
    /**
     * Null when idle. Otherwise it is Checking, NewerAvailable, UpToDate or Failed, as set by
     * checkUpdateNow.
     */
    private val _updateCheck = MutableStateFlow<UpdateCheckResult?>(null)
    val updateCheck = _updateCheck.asStateFlow()
    /**
     * Tracks the in-app APK flow through Downloading, Ready and Failed. clearApkUpdate resets it
     * except during a download.
     */
    internal val _apkUpdate = MutableStateFlow<ApkUpdateState?>(null)
    val apkUpdate = _apkUpdate.asStateFlow()

    init {
        // Prepared before any callback that may ask it to alert or speak.
        freezeAlert.init()

        // Reads the draft metadata off the main thread. A draft is offered for recovery only if it
        // has at least one frame.
        viewModelScope.launch {
            val meta = withContext(Dispatchers.IO) { loadDraftMeta() }
            _pendingDraft.value = if (meta != null && meta.frameCount > 0) meta else null
        }

        // 任务被移除时：保存草稿并停止采集
        GaitKeepAliveService.onTaskRemoved = {
            if (_isMonitoring.value) {
                // The draft is written synchronously, before stopCapture cancels the draft
                // coroutine, so frames captured since the last periodic save also reach disk. The
                // rest mirrors an abandoned stop, except that no session is analyzed.
                saveDraftBlocking()
                stopCapture()
                _isMonitoring.value = false
                _phase.value = MonitorPhase.IDLE
                // Reads back the metadata just written, so the UI can offer to resume or finish
                // the draft.
                val meta = draftStore.loadMeta()
                _pendingDraft.value = if (meta == null || meta.frameCount <= 0) null else meta
            }
        }

        // Freeze callbacks alert only during RECORDING. replayAnalyze drives the same analyzer
        // while the phase is ANALYZING, so offline replays never trigger alerts.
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
            // Sensor readiness is forwarded through SensorReadyCollector for as long as
            // viewModelScope is active.
            sensorManager.isSensorReady.collect(SensorReadyCollector(this@GaitViewModel))
        }

        // Runs once for every sensor sample. In WAITING the analyzer is fed so it can detect
        // steps. In RECORDING the analyzer is not fed: frames are buffered and counted by
        // liveStepCounter, and the full analysis runs later over the buffer.
        sensorManager.setOnSensorFrameCallback { ax, ay, az, gx, gy, gz, timestamp ->
            val now = System.currentTimeMillis()
            if (_phase.value == MonitorPhase.RECORDING) {
                // Only recorded frames are reported to the diagnostics timeline. Waiting frames
                // are not.
                diagnostics.onFrame(timestamp)
            }
            when (_phase.value) {
                MonitorPhase.WAITING -> {
                    gaitAnalyzer.processFrame(ax, ay, az, gx, gy, gz)
                    _waitStepCount.value = gaitAnalyzer.totalSteps
                    // 等待至少 1.5 秒且已检测到 3 步后自动转入录制
                    if (now - waitStartTime >= WAIT_MIN_MS && gaitAnalyzer.totalSteps >= WAIT_TRIGGER_STEPS) {
                        // The step counter, frame buffer and valid-seconds display are all
                        // restarted, so the waiting period's frames are not part of the recording.
                        // recordingStartTimeMs becomes the zero point for durations from here on.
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
                MonitorPhase.RECORDING -> {
                    // Lets the watchdog and stall detection measure silence since this frame.
                    lastFrameTimeMs = now
                    // 帧间隔超过 500ms 计入缺帧时长
                    if (lastStatsFrameMs > 0L) {
                        // The gap is measured between wall-clock callback times. A 600 ms gap adds
                        // 600 to lostMs, while a 40 ms gap adds nothing.
                        val gap = now - lastStatsFrameMs
                        if (gap > GAP_LOST_THRESHOLD_MS) {
                            lostMs += gap
                        }
                    }
                    lastStatsFrameMs = now
                    liveStepCounter.onSample(ax, ay, az, timestamp)
                    // The buffer keeps every recorded frame until analysis. It is copied with
                    // toList before being handed to analyzeAndSave.
                    _sensorFrames.add(SensorFrame(now, ax, ay, az, gx, gy, gz, timestamp))
                    // Tenths of a second since recording started, truncated. For example, 12,345
                    // ms gives 123, shown as 12.3. Because a value is published only when the
                    // tenth changes, this flow emits at most ten times a second.
                    val tenths = ((now - recordingStartTimeMs) / 1000.0 * 10).toLong()
                    if (tenths != lastValidTenths) {
                        lastValidTenths = tenths
                        _validSeconds.value = tenths / 10.0
                    }
                }
                else -> {}
            }
            // Called for every frame in every phase. updateUIFromAnalyzer itself skips calls that
            // come within 200 ms of its last refresh.
            updateUIFromAnalyzer()
        }
    }

    /**
     * Saves the choice and acts on the metronome right away, but only while monitoring. Otherwise
     * the next start reads the new setting.
     */
    fun setMetronomeEnabled(enabled: Boolean) {
        _metronomeEnabled.value = enabled
        prefs.metronomeEnabled = enabled
        if (_isMonitoring.value) {
            if (enabled) metronome.start(_metronomeBpm.value) else metronome.stop()
        }
    }

    fun setMetronomeBpm(bpm: Int) {
        // Limited to 20–200 before saving. For example, 250 is stored as 200 and 5 as 20.
        _metronomeBpm.value = bpm.coerceIn(20, 200)
        prefs.metronomeBpm = _metronomeBpm.value
        // Only a running metronome is retuned. A stopped one picks up the value on its next start.
        if (metronome.isRunning) metronome.setBpm(_metronomeBpm.value)
    }

    fun lastSubject(): SubjectSnapshot = prefs.lastSubject()

    fun observeSession(id: Long): Flow<GaitSession?> = repository.observeSession(id)

    /**
     * Text fields are trimmed and negative numbers raised to 0. The condition note is kept only
     * when healthStatus, before trimming, is exactly "其他". Otherwise an empty string is stored.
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
        // A second call while a session is active does nothing, so nothing is reset mid-session.
        if (_isMonitoring.value) return
        // Clears every buffer and per-session list left from any earlier session before the new
        // one starts.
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

        // This one wall-clock time starts both the waiting timer and the elapsed-time display, and
        // drafts later store it as sessionStartMs.
        monitoringStartTime = System.currentTimeMillis()
        waitStartTime = monitoringStartTime
        // The diagnostics session gets both wall-clock time and the monotonic elapsedRealtime.
        diagnostics.startSession(monitoringStartTime, SystemClock.elapsedRealtime())
        // Resets every gap, pause and watchdog counter, so refreshLiveStats and buildNote count
        // only this session.
        lastFrameTimeMs = 0L
        watchdogHits = 0
        lastStatsFrameMs = 0L
        lostMs = 0L
        pauseStartMs = 0L
        pausedTotalMs = 0L
        _liveStats.value = LiveStats()
        // The phase is set before the sensor starts, so the first frame callback already takes the
        // WAITING branch.
        _phase.value = MonitorPhase.WAITING
        // Must be true before startSessionJobs, because each loop ends as soon as it reads false.
        _isMonitoring.value = true
        _isPaused.value = false

        // Capture starts together with a wake lock and the keep-alive service. stopCapture undoes
        // all three.
        sensorManager.start()
        acquireWakeLock()
        GaitKeepAliveService.start(getApplication())

        if (_metronomeEnabled.value) metronome.start(_metronomeBpm.value)
        // Starts the timer, live-stats and draft loops with a draft index of 0, so the draft
        // starts empty.
        startSessionJobs()
    }

    /** 启动 UI 计时/统计/草稿协程。 */
    private fun startSessionJobs(initialDraftIndex: Int = 0) {
        // Every 500 ms during RECORDING, this updates elapsedSeconds and checks for silence. For
        // example, with the last frame at 10.0 s and a check at 12.5 s, the 2,500 ms silence is
        // over 2,000 ms, so the listener is refreshed. Resetting lastFrameTimeMs to now delays the
        // next refresh by at least another 2 s.
        timerJob = viewModelScope.launch {
            // 记录阶段：更新计时；超过 2 秒收不到任何传感器帧就重新注册监听（看门狗）
            while (_isMonitoring.value) {
                if (_phase.value == MonitorPhase.RECORDING) {
                    _elapsedSeconds.value = (System.currentTimeMillis() - monitoringStartTime) / 1000
                    val silentMs = System.currentTimeMillis() - lastFrameTimeMs
                    // The lastFrameTimeMs > 0 test keeps the watchdog idle before the first
                    // recorded frame and during pauses, since pause and resume reset it to 0.
                    if (lastFrameTimeMs > 0 && silentMs > DATA_GAP_WATCHDOG_MS) {
                        watchdogHits++
                        sensorManager.refresh()
                        lastFrameTimeMs = System.currentTimeMillis()
                    }
                }
                delay(500)
            }
        }
        // Recomputes the live overview every LIVE_STATS_INTERVAL_MS until monitoring ends.
        statsJob = viewModelScope.launch {
            while (_isMonitoring.value) {
                refreshLiveStats()
                delay(LIVE_STATS_INTERVAL_MS)
            }
        }
        // 定时写草稿
        draftJob = viewModelScope.launch {
            // startMonitoring passes 0 and resumeFromDraft passes the number of frames loaded from
            // the draft. The loop starts from that index.
            StartSessionJobsLoop(initialDraftIndex, this@GaitViewModel).run()
        }
    }

    /** 实时概览：使用 liveStepCounter 的累计步数，不做全量分析。 */
    private fun refreshLiveStats() {
        // Outside RECORDING the overview is reset to its default and nothing else is computed.
        if (_phase.value != MonitorPhase.RECORDING) {
            if (_liveStats.value != LiveStats()) _liveStats.value = LiveStats()
            return
        }
        val now = System.currentTimeMillis()
        // A pause still in progress counts as paused time, even though resumeMonitoring has not
        // yet added it to pausedTotalMs.
        val inPause = if (_isPaused.value && pauseStartMs > 0) now - pauseStartMs else 0L
        // For example, 60,000 ms since recording start, minus 10,000 ms of finished pauses, minus
        // 5,000 ms of the current pause, gives 45,000 ms. The result is never negative.
        val durationMs = (now - recordingStartTimeMs - pausedTotalMs - inPause).coerceAtLeast(0L)
        val durationSeconds = durationMs / 1000.0
        val frameCount = _sensorFrames.size
        // The rate is reported only after one second, so a few early frames cannot show an absurd
        // rate. For example, 2,250 frames over 45 s gives 50 Hz.
        val sampleRate = if (durationSeconds > 1.0) frameCount / durationSeconds else 0.0
        // Example: a lostMs of 4,500 over 45,000 ms gives 0.9, which is WARNING because it is
        // below 0.95 but not below 0.75. With no duration yet, the ratio is 1.0.
        val ratio = if (durationMs > 0) {
            (1.0 - lostMs.toDouble() / durationMs).coerceIn(0.0, 1.0)
        } else 1.0
        // Silence is not counted while paused or before the first frame, so a pause never shows as
        // a stall.
        val silentMs = if (_isPaused.value || lastFrameTimeMs <= 0) 0L else now - lastFrameTimeMs
        val stalled = silentMs >= INTERRUPT_ALERT_AFTER_MS
        val stalledSeconds = if (stalled) silentMs / 1000.0 else 0.0

        // The cases are checked in order. A stall of 30 s or more, or a ratio below 0.75, is BAD.
        // Any other stall of at least 2 s, or a ratio below 0.95, is WARNING. Everything else is
        // OK.
        val quality = when {
            stalled && silentMs >= 30_000 -> DataQualityLevel.BAD
            ratio < VALID_RATIO_BAD -> DataQualityLevel.BAD
            stalled || ratio < VALID_RATIO_WARN -> DataQualityLevel.WARNING
            else -> DataQualityLevel.OK
        }
        _liveStats.value = LiveStats(
            frameCount, durationSeconds, liveStepCounter.totalSteps,
            sampleRate, ratio, stalled, stalledSeconds, quality
        )
    }

    /** 结束监测。未进入记录阶段 → 直接放弃，不生成会话。 */
    fun stopMonitoring() {
        // Calling this with no active session does nothing.
        if (!_isMonitoring.value) return
        // The phase is read before stopCapture, because the branch below depends on where the
        // session was when stop was requested.
        val phase = _phase.value
        stopCapture()
        // Any phase other than RECORDING ends here without analysis or a saved session, and the
        // draft is deleted. Only an abandoned WAITING phase leaves a message.
        if (phase != MonitorPhase.RECORDING) {
            _isMonitoring.value = false
            _phase.value = MonitorPhase.IDLE
            _saveMessage.value = if (phase == MonitorPhase.WAITING)
                "尚未监测到行走，本次未记录有效数据" else null
            viewModelScope.launch(Dispatchers.IO) { draftStore.clear() }
            return
        }
        // toList copies the buffer, so analysis works on a fixed list even though the sensor
        // callback shares the original.
        analyzeAndSave(_sensorFrames.toList(), recordingStartTimeMs)
    }

    /** 停止采集与相关协程。 */
    private fun stopCapture() {
        // Stops the loops, the sensor, diagnostics, the wake lock, the keep-alive service, speech
        // and the metronome. analyzeJob is not cancelled here.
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
        // While the phase is ANALYZING, the frame callback ignores frames and the freeze callbacks
        // stay silent.
        _phase.value = MonitorPhase.ANALYZING
        _analyzeProgress.value = 0
        analyzeJob = viewModelScope.launch {
            val start = System.currentTimeMillis()
            // analyzeFrames runs on Dispatchers.Default, so long recordings do not block the main
            // thread.
            val result: AnalysisResult = withContext(Dispatchers.Default) {
                analyzeFrames(allFrames)
            }
            // 分析阶段至少持续 1.2 秒
            val elapsed = System.currentTimeMillis() - start
            // Keeps the ANALYZING phase visible for at least 1.2 s. For example, a 400 ms analysis
            // is followed by an 800 ms delay.
            if (elapsed < MIN_ANALYZE_SHOW_MS) delay(MIN_ANALYZE_SHOW_MS - elapsed)
            _analyzeProgress.value = 100

            // The session is saved before monitoring is marked finished. The draft is cleared only
            // afterwards, so a failure during saving still leaves the draft on disk for recovery.
            saveAnalyzedSession(result, allFrames, recordingStartMs)
            _isMonitoring.value = false
            _phase.value = MonitorPhase.IDLE
            withContext(Dispatchers.IO) { clearDraftAfterSave() }
        }
    }

    /**
     * 从草稿恢复帧并继续记录。
     * 草稿中没有帧时清除草稿并结束恢复状态。
     */
    fun resumeFromDraft() {
        // Does nothing when no draft is pending or a session is already running.
        val meta = _pendingDraft.value ?: return
        if (_isMonitoring.value) return
        _recoveringDraft.value = true
        viewModelScope.launch {
            // Frames are read on the IO dispatcher. An empty result removes the draft and ends the
            // recovery state without starting capture.
            val frames = withContext(Dispatchers.IO) {
                loadDraftFrames(this@GaitViewModel)
            }
            if (frames.isEmpty()) {
                withContext(Dispatchers.IO) { clearDraft(this@GaitViewModel) }
                _pendingDraft.value = null
                _recoveringDraft.value = false
                return@launch
            }
            // The recovered frames become the buffer, so new frames are appended after them and
            // the whole recording is analyzed together at stop.
            gaitAnalyzer.reset()
            _sensorFrames.clear()
            _sensorFrames.addAll(frames)
            seriesPoints.clear()
            turnSeconds.clear()
            turnSpans.clear()
            freezeSpans.clear()
            // Start times and paused time come from the draft, so durations continue from the
            // original session. Gap, watchdog and silence counters start fresh, so the time spent
            // away is not counted as lost live data.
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
            // The valid-seconds display resumes at the draft's value instead of 0.
            _validSeconds.value = meta.elapsedSec
            _waitStepCount.value = 0
            _liveStats.value = LiveStats()
            _saveMessage.value = null
            // Goes straight to RECORDING, skipping WAITING, because walking had already been
            // detected before the draft was written.
            _phase.value = MonitorPhase.RECORDING
            _isMonitoring.value = true
            _isPaused.value = false
            _pendingDraft.value = null
            _recoveringDraft.value = false
            // Diagnostics restart with the original wall-clock start time and the current
            // elapsedRealtime.
            diagnostics.startSession(meta.sessionStartMs, SystemClock.elapsedRealtime())
            diagnostics.markRecordingStart(meta.recordingStartMs)
            sensorManager.start()
            acquireWakeLock()
            GaitKeepAliveService.start(getApplication())
            if (_metronomeEnabled.value) metronome.start(_metronomeBpm.value)
            // The draft loop starts from frames.size, the number of frames the draft already
            // holds.
            startSessionJobs(frames.size)
        }
    }

    /**
     * 从草稿读取帧，直接离线分析并保存；草稿中没有帧时清除草稿。
     */
    fun finishFromDraft() {
        // The same guards as resumeFromDraft apply: there must be a pending draft and no active
        // session.
        val meta = _pendingDraft.value ?: return
        if (_isMonitoring.value) return
        _recoveringDraft.value = true
        viewModelScope.launch {
            val frames = withContext(Dispatchers.IO) {
                FinishFromDraftFrames(this@GaitViewModel)()
            }
            // The pending draft is cleared whether or not frames were found, so the recovery
            // prompt goes away either way.
            _pendingDraft.value = null
            _recoveringDraft.value = false
            // Non-empty frames go through the same analyzeAndSave path as a normal stop. That path
            // sets ANALYZING, saves the session and clears the draft.
            if (frames.isNotEmpty()) {
                _sensorFrames.clear()
                _sensorFrames.addAll(frames)
                monitoringStartTime = meta.sessionStartMs
                recordingStartTimeMs = meta.recordingStartMs
                pausedTotalMs = meta.pausedTotalMs
                _isMonitoring.value = false
                analyzeAndSave(frames, meta.recordingStartMs)
            } else {
                // With no frames, there is nothing to analyze and the draft is only removed.
                withContext(Dispatchers.IO) { FinishFromDraftClear(this@GaitViewModel)() }
            }
        }
    }

    fun discardDraft() {
        // The prompt is cleared at once, while the files are deleted in the background.
        _pendingDraft.value = null
        // IO 线程删除草稿文件，避免主线程做文件 IO 导致卡顿
        viewModelScope.launch(Dispatchers.IO) { draftStore.clear() }
    }

    // ─── 崩溃 / 划掉恢复草稿 ──────────────────────────────────────────────
    /** 同步落盘草稿：追加未保存的帧并写入元数据。 */
    private fun saveDraftBlocking() {
        try {
            // The snapshot fixes the frame count, so the appended frames and the frameCount in the
            // metadata agree.
            val snapshot = _sensorFrames.toList()
            // Only frames from draftSavedIndex onward are appended. The cursor moves to the value
            // appendFrames returns.
            draftSavedIndex = draftStore.appendFrames(snapshot, draftSavedIndex)
            draftStore.writeMeta(
                DraftMeta(
                    sessionStartMs = monitoringStartTime,
                    recordingStartMs = recordingStartTimeMs,
                    phase = _phase.value.name,
                    frameCount = snapshot.size,
                    elapsedSec = _validSeconds.value,
                    pausedTotalMs = pausedTotalMs,
                    updatedAtMs = System.currentTimeMillis()
                )
            )
        } catch (e: Exception) {
            // Any failure is logged and swallowed, so the task-removal handler still stops capture
            // afterwards.
            Log.e("GaitViewModel", "划掉任务时落盘失败", e)
        }
    }

    /** 暂停：停止传感器采集，保留已有帧数据 */
    fun pauseMonitoring() {
        // Pausing needs an active, unpaused session and is refused during ANALYZING. It is allowed
        // in WAITING.
        if (!_isMonitoring.value || _isPaused.value) return
        // ANALYZING 阶段不允许暂停
        if (_phase.value == MonitorPhase.ANALYZING) return
        _isPaused.value = true
        // Marks the start of the pause, for refreshLiveStats and resumeMonitoring.
        pauseStartMs = System.currentTimeMillis()
        sensorManager.stop()
        // Zeroing both frame times keeps the pause from being read as silence by the watchdog, as
        // a stall in the live stats, or as a gap added to lostMs.
        lastFrameTimeMs = 0L
        lastStatsFrameMs = 0L
        metronome.stop()
        diagnostics.notePause(true)
    }

    /** 恢复：重新启动采集 */
    fun resumeMonitoring() {
        // Does nothing unless a paused session is active.
        if (!_isMonitoring.value || !_isPaused.value) return
        _isPaused.value = false
        if (pauseStartMs > 0L) {
            // For example, paused at 100,000 ms and resumed at 130,000 ms adds 30,000 ms to
            // pausedTotalMs.
            pausedTotalMs += System.currentTimeMillis() - pauseStartMs
            pauseStartMs = 0L
        }
        sensorManager.start()
        lastFrameTimeMs = 0L
        lastStatsFrameMs = 0L
        // 恢复采集时重置实时状态中的部分字段
        _liveStats.value = _liveStats.value.copy(interrupted = false, gapSec = 0.0)
        if (_metronomeEnabled.value) metronome.start(_metronomeBpm.value)
        diagnostics.notePause(false)
    }

    /**
     * 重采样到 50Hz：整体采样率在 45–55Hz 之间时保持原帧；否则按 20ms 均匀网格线性插值。
     * 不足 4 帧、时间跨度无效或插值结果不足 4 帧时返回原帧。
     */
    internal fun resampleTo50Hz(frames: List<SensorFrame>): List<SensorFrame> {
        // Fewer than four frames, or a span of zero or less, is returned unchanged.
        if (frames.size < 4) return frames
        val t0 = frames.first().timestampMs
        val t1 = frames.last().timestampMs
        val spanMs = t1 - t0
        if (spanMs <= 0L) return frames
        // The rate is frames divided by span. For example, 500 frames over 10,000 ms gives 50 Hz
        // and is kept as it is, while 1,000 frames over the same span gives 100 Hz and is
        // resampled.
        val observedRate = frames.size * 1000.0 / spanMs
        if (observedRate in 45.0..55.0) return frames

        val step = 20L // ms → 50Hz
        // One output frame per 20 ms, with both ends included. A span of 10,000 ms gives 501.
        val capacity = (spanMs / step).toInt() + 1
        val out = ArrayList<SensorFrame>(capacity)
        var i = 0
        var k = 0L
        while (true) {
            // Output times run t0, t0+20, t0+40 and so on, up to and including t1.
            val target = t0 + k * step
            if (target > t1) break
            // Moves i to the last frame at or before the target, but never past size-2, so that b
            // = frames[i + 1] always exists.
            while (i < frames.size - 2 && frames[i + 1].timestampMs <= target) i++
            val a = frames[i]
            val b = frames[i + 1]
            val gap = (b.timestampMs - a.timestampMs).toDouble()
            // For example, with a at 100 ms, b at 110 ms and a target of 104 ms, the ratio is 0.4.
            // The ratio is clamped to 0–1, and equal timestamps give 0, which copies a.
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
        // If the grid produced fewer than four frames, the original frames are returned.
        return if (out.size >= 4) out else frames
    }

    /** 离线重放帧：生成每秒序列点、转身段与冻结段。 */
    internal fun replayAnalyze(frames: List<SensorFrame>, onProgress: (Int) -> Unit = ReplayProgressIgnorer): AnalysisResult {
        // An empty input returns empty results, and the analyzer is left untouched.
        val series = mutableListOf<SeriesPoint>()
        val turns = mutableListOf<Pair<Double, Double>>()
        val freezes = mutableListOf<Pair<Double, Double>>()
        if (frames.isEmpty()) return AnalysisResult(series, turns, freezes)

        // Resets the shared analyzer, so the replay starts from a clean state and overwrites any
        // live values.
        gaitAnalyzer.reset()
        val t0 = frames.first().timestampMs
        var lastSec = -1L
        var wasFreezing = false
        var freezeStart = 0.0
        var lastTurnCount = 0
        // Progress is reported about once per percent. For example, 10,000 frames report every 100
        // frames, and fewer than 100 frames report on every frame.
        val progressStep = (frames.size / 100).coerceAtLeast(1)

        // Holds one energy value per input frame. alignEnergy later maps these arrays onto the
        // frames that are exported.
        val eLowArray = FloatArray(frames.size)
        val eHighArray = FloatArray(frames.size)
        val walkingGait = mutableMapOf<Long, Pair<Double, Double>>()

        for (i in frames.indices) {
            val f = frames[i]
            gaitAnalyzer.processFrame(f.ax, f.ay, f.az, f.gx, f.gy, f.gz)
            // Seconds since the first frame. All series, turn and freeze times share this origin.
            val elapsed = (f.timestampMs - t0) / 1000.0
            
            eLowArray[i] = gaitAnalyzer.eLow
            eHighArray[i] = gaitAnalyzer.eHigh

            // Adds one series point per whole second, taken from the first frame that reaches it.
            // After a data gap, missed seconds get no point: a jump from second 3 to second 6 adds
            // only the point for 6.
            val sec = elapsed.toLong()
            if (sec > lastSec) {
                series += SeriesPoint(
                    t = sec,
                    cadence = gaitAnalyzer.cadence,
                    speed = gaitAnalyzer.speed,
                    isWalking = gaitAnalyzer.isWalking,
                    gaitScore = gaitAnalyzer.gaitScore,
                    eLow = gaitAnalyzer.eLow.toDouble(),
                    eHigh = gaitAnalyzer.eHigh.toDouble(),
                    steps = gaitAnalyzer.totalSteps
                )
                // Step length and variability are saved by second for walking points only.
                // summarizeResult averages them from this map.
                if (gaitAnalyzer.isWalking) walkingGait[sec] = gaitAnalyzer.stepLength to gaitAnalyzer.stepVariability
                lastSec = sec
            }

            // Each time the turn count increases, the analyzer's latest turn start and end are
            // recorded. The end is capped at the current time, and spans of zero or negative
            // length are dropped.
            if (gaitAnalyzer.turnCount > lastTurnCount) {
                val start = gaitAnalyzer.lastTurnStartSec
                val end = gaitAnalyzer.lastTurnEndSec.coerceAtMost(elapsed)
                if (end > start) turns += (start to end)
                lastTurnCount = gaitAnalyzer.turnCount
            }

            val freezingNow = gaitAnalyzer.isFreezing
            // Freeze spans run from the frame where isFreezing turns true to the frame where it
            // turns false.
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
            // A freeze still open at the last frame is closed at that frame's time.
            val endElapsed = (frames.last().timestampMs - t0) / 1000.0
            freezes += (freezeStart to endElapsed)
        }

        return AnalysisResult(series, turns, freezes, frames, eLowArray, eHighArray, walkingGait)
    }
    // ===== 传感器录制：构建本次记录的会话元信息 =====
    private fun buildNote(filteredFreeze: Int, gaps: List<Double>, watchdogHits: Int): String {
        // Builds the data-quality note that is stored with the session and written into the CSV
        // metadata as 数据质量. If there is nothing to report, the result is an empty string.
        val notes = mutableListOf<String>()
        if (gaps.isNotEmpty()) {
            val total = gaps.sum()
            // For example, gaps of 0.8 s and 1.2 s give a total of 2.0 s and a maximum of 1.2 s.
            notes.add(
                "数据中断 ${gaps.size} 处（共 ${String.format("%.1f", total)} 秒，" +
                    "最长 ${String.format("%.1f", gaps.max())} 秒）"
            )
        }
        // This wording must match the regex in parseWatchdogFromNote, which reads the count back
        // during reanalysis.
        if (watchdogHits > 0) notes.add("自动恢复传感器 ${watchdogHits} 次")
        if (filteredFreeze > 0) notes.add("已按阈值剔除 $filteredFreeze 个疑似误判的短冻结事件")
        return notes.joinToString("；")
    }

    // ===== 分析结果 =====
    /**
     * 冻结过滤：丢弃短于 1.5s 的事件；若保留事件的冻结时长/分钟不足 1.0，
     * 则全部清除，返回空列表。
     */
    private fun filterFreezeEvents(
        events: List<Pair<Double, Double>>,
        totalDurationSec: Double
    ): List<Pair<Double, Double>> {
        // Example: episodes of 1.0, 2.0 and 3.0 s over 300 s keep the 2.0 and 3.0 s episodes. That
        // is 5.0 s over 5 minutes, or 1.0 per minute, which passes. Over 600 s the rate would be
        // 0.5, and every episode would be dropped. A duration of zero also returns an empty list.
        val kept = events.filter { (s, e) -> (e - s) >= MIN_REPORTABLE_EVENT_SEC }
        val keptDur = kept.sumOf { (s, e) -> e - s }
        val ratePerMin = if (totalDurationSec > 0.0)
            keptDur / (totalDurationSec / 60.0) else 0.0
        return if (ratePerMin >= MIN_REPORTABLE_RATE_PER_MIN) kept else emptyList()
    }

    /**
     * 把分析帧的逐帧能量最近邻映射到导出帧上（两者均已按时间升序）。
     * 双指针 O(n)。分析帧与结果不匹配、无分析帧或无导出帧时返回 null。
     */
    private fun alignEnergy(
        exportFrames: List<SensorFrame>,
        analyzedFrames: List<SensorFrame>,
        eLow: FloatArray?,
        eHigh: FloatArray?
    ): Pair<FloatArray, FloatArray>? {
        // Returns null when either energy array is missing, or when its length does not match the
        // analyzed frames. Callers then write the CSV without energy values.
        if (eLow == null || eHigh == null) return null
        if (analyzedFrames.isEmpty() || eLow.size != analyzedFrames.size) return null
        if (exportFrames.isEmpty()) return null
        val out1 = FloatArray(exportFrames.size)
        val out2 = FloatArray(exportFrames.size)
        var j = 0
        for (i in exportFrames.indices) {
            val t = exportFrames[i].timestampMs
            // j moves forward to the last analyzed frame at or before t. Because both lists are in
            // time order, it never moves back. Leading export frames stay at j = 0.
            while (j + 1 < analyzedFrames.size && analyzedFrames[j + 1].timestampMs <= t) j++
            val k = if (j + 1 < analyzedFrames.size &&
                kotlin.math.abs(analyzedFrames[j + 1].timestampMs - t) <
                kotlin.math.abs(analyzedFrames[j].timestampMs - t)
            ) j + 1 else j
            out1[i] = eLow[k]
            out2[i] = eHigh[k]
        }
        return out1 to out2
    }

    /**
     * 由分析结果 + 传感器帧生成会话摘要数据。
     *
     * 统计前先截掉数据末尾 10 秒的填充帧，序列、转身、冻结事件与导出帧
     * 都只保留截止时刻之前的部分。重新分析读回的帧已截过，[tailSec] 传 0。
     */
    internal fun summarizeResult(
        result: AnalysisResult,
        allFrames: List<SensorFrame>,
        watchdogHits: Int,
        tailSec: Double = TAIL_TRIM_SECONDS
    ): SessionSummary {
        // 去掉尾部 10 秒填充，数据不足时截止时刻取 0
        val rawTailSec = (allFrames.last().timestampMs - allFrames.first().timestampMs) /
            1000.0 - tailSec
        // For example, a recording spanning 125.4 s is cut to 115.4 s. A recording of 8 s would
        // give −2.0, which becomes 0.
        val limitSec = rawTailSec.coerceAtLeast(0.0)
        // Series points keep the whole-second time set in replayAnalyze, so a point at t = 115
        // survives a limit of 115.4.
        val trimmedSeries = result.series.filter { it.t <= limitSec }
        // Turns that start after the limit are dropped, and turns that cross it are cut at the
        // limit. Turn times are the span end points.
        val trimmedTurnSpans = result.turnSpans.mapNotNull { (s, e) ->
            if (s > limitSec) null else s to minOf(e, limitSec)
        }
        val trimmedTurnTimes = trimmedTurnSpans.map { it.second }
        val freezeSpansRaw = result.freezeSpans.mapNotNull { (s, e) ->
            if (s > limitSec) null else s to minOf(e, limitSec)
        }
        // 冻结过滤：短于 1.5s 不计；每分钟冻结时长不足 1.0 秒则清零
        val freezeSpans = filterFreezeEvents(freezeSpansRaw, limitSec)
        // Counts every episode the filter removed, including all of them when the per-minute rule
        // clears the list. buildNote reports this number.
        val filteredFreezeCount = freezeSpansRaw.size - freezeSpans.size
        // 数据包间隔 > 0.5s 才算真实中断
        val gapSegments = (1 until allFrames.size).mapNotNull { i ->
            val dt = (allFrames[i].timestampMs - allFrames[i - 1].timestampMs) / 1000.0
            // Unlike the other values, this is computed over all frames, including the trimmed
            // tail, so the note can report gaps after limitSec.
            if (dt > DATA_GAP_WARN_SEC) dt else null
        }

        val walking = trimmedSeries.filter { it.isWalking }
        // Cadence and speed are averaged over walking seconds only. The score on the next line is
        // averaged over every trimmed point, walking or not.
        val avgCar = if (walking.isEmpty()) 0.0 else walking.map { it.cadence }.average()
        val avgVel = if (walking.isEmpty()) 0.0 else walking.map { it.speed }.average()
        val avgScr = if (trimmedSeries.isEmpty()) 0.0 else trimmedSeries.map { it.gaitScore }.average()
        // The analyzer's step length and variability at the walking points, not its end state.
        val walkingGait = walking.mapNotNull { result.walkingGait[it.t] }
        // Averaged from the per-second values saved in replayAnalyze. Walking seconds that have no
        // entry are skipped.
        val avgSl = if (walkingGait.isEmpty()) 0.0 else walkingGait.map { it.first }.average()
        val avgSv = if (walkingGait.isEmpty()) 0.0 else walkingGait.map { it.second }.average()
        // The step count is cumulative, so the last kept point holds the total.
        val totstep = trimmedSeries.lastOrNull()?.steps ?: 0
        // Each walking point stands for one second, so the number of walking points equals the
        // walking time in seconds.
        val walkingSeconds = walking.size

        // 只截尾：时间原点不变
        val trimmedEndMs = allFrames.first().timestampMs + (limitSec * 1000).toLong()
        val trimmedFrames = allFrames.filter { it.timestampMs <= trimmedEndMs }
        // Energy is aligned to the trimmed frames, so each CSV row gets the value from the nearest
        // analyzed frame.
        val trimmedEnergy = alignEnergy(
            trimmedFrames, result.analyzedFrames, result.frameELow, result.frameEHigh
        )

        return SessionSummary(
            trimmedLimitSec = limitSec,
            totalSteps = totstep,
            avgCadence = avgCar,
            avgSpeed = avgVel,
            avgScore = avgScr,
            stepLength = avgSl,
            variability = avgSv,
            turnCount = trimmedTurnSpans.size,
            walkingSeconds = walkingSeconds.toLong(),
            seriesJson = SessionSeriesCodec.encodeSeries(trimmedSeries),
            eventsJson = SessionSeriesCodec.encodeEvents(
                trimmedTurnTimes, freezeSpans, trimmedTurnSpans
            ),
            freezeEpisodeCount = freezeSpans.size,
            note = buildNote(filteredFreezeCount, gapSegments, watchdogHits),
            framesForCsv = trimmedFrames,
            frameELow = trimmedEnergy?.first,
            frameEHigh = trimmedEnergy?.second
        )
    }

    /**
     * 汇总分析结果并保存为会话；有效数据不足 5 秒时给出提示。
     */
    private suspend fun saveAnalyzedSession(
        result: AnalysisResult,
        allFrames: List<SensorFrame>,
        recordingStartMs: Long
    ) {
        // An empty frame list saves nothing and sets no message.
        if (allFrames.isEmpty()) return
        val s = summarizeResult(result, allFrames, watchdogHits)
        // The trimmed length is truncated before comparing. For example, 4.9 s becomes 4 and is
        // short, while 5.0 s is not.
        val short = s.trimmedLimitSec.toLong() < MIN_VALID_SECONDS
        // The end time is the last frame's time, tail included, while validDurationSeconds is the
        // trimmed length. Height is stored as 0.
        val session = repository.buildSession(
            startTimeMs = recordingStartMs,
            endTimeMs = allFrames.last().timestampMs,
            totalSteps = s.totalSteps,
            averageCadence = s.avgCadence,
            averageStepLength = s.stepLength,
            averageSpeed = s.avgSpeed,
            stepVariability = s.variability,
            turnCount = s.turnCount,
            gaitScore = s.avgScore,
            userHeightCm = 0f, // unknown until the record info gives it
            validDurationSeconds = s.trimmedLimitSec.toLong(),
            walkingSeconds = s.walkingSeconds,
            seriesJson = s.seriesJson,
            eventsJson = s.eventsJson,
            freezeEpisodeCount = s.freezeEpisodeCount,
            note = s.note
        )
        // saveSession returns the new row id. The copy carries that id, so later file names and
        // updates refer to the stored row.
        val id = repository.saveSession(session)
        val saved = session.copy(id = id)
        _lastSession.value = saved
        withContext(Dispatchers.IO) {
            // The follow-up work for the saved session runs on the IO dispatcher, before the
            // message is set.
            saveAnalyzedSession(this@GaitViewModel, saved, s)
        }
        _saveMessage.value = if (short)
            "有效数据过短（＜5秒），本次记录可能不可靠" else null
    }

    /**
     * 在 viewModelScope 中处理指定会话，完成后回调 [onDone]。
     */
    fun reanalyzeSession(
        session: GaitSession,
        onDone: (GaitSession?) -> Unit = ReanalyzeSessionIgnore
    ) {
        // Runs in viewModelScope, so it is cancelled if the ViewModel is cleared before it
        // finishes.
        viewModelScope.launch {
            reanalyzeSessionTask(this@GaitViewModel, session, onDone)
        }
    }

    /** 逐行读取 CSV 格式的传感器帧，跳过空行、注释行与表头行。 */
    @Throws(FileNotFoundException::class)
    internal fun readSensorFrames(file: File): List<SensorFrame> {
        val frames = ArrayList<SensorFrame>()
        file.bufferedReader().useLines { lines ->
            for (line in lines) {
                val trimmed = line.trim()
                // Blank, comment and header lines are skipped. Lines that SensorFrame.fromCsvLine
                // cannot parse are dropped without an error.
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("timestamp")) continue
                val frame = SensorFrame.fromCsvLine(trimmed)
                if (frame != null) frames.add(frame)
            }
        }
        return frames
    }

    /** 从会话备注文本中读出「自动恢复传感器 N 次」的次数，找不到时返回 0。 */
    internal fun parseWatchdogFromNote(note: String): Int {
        // Matches the exact phrase written by buildNote. If the note has no such phrase, or the
        // number does not fit an Int, the result is 0.
        val m = Regex("""自动恢复传感器 (\d+) 次""").find(note)
        return m?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }
    /**
     * Time of the last UI refresh, used for throttling.
     */
    private var lastUIUpdateTime = 0L

    /** 从分析器刷新界面指标，两次刷新至少间隔 200 ms。 */
    private fun updateUIFromAnalyzer() {
        val now = System.currentTimeMillis()
        // At about 50 frames per second, roughly one call in ten gets past this check.
        if (now - lastUIUpdateTime < 200) return
        lastUIUpdateTime = now
        // Non-positive values show "--" instead of a number.
        _cadence.value = if (gaitAnalyzer.cadence > 0) "%.1f".format(gaitAnalyzer.cadence) else "--"
        _speed.value = if (gaitAnalyzer.speed > 0) "%.2f".format(gaitAnalyzer.speed) else "--"
        _stepLength.value = if (gaitAnalyzer.stepLength > 0) "%.2f".format(gaitAnalyzer.stepLength) else "--"
        _stepVariability.value = if (gaitAnalyzer.stepVariability > 0) "%.1f".format(gaitAnalyzer.stepVariability) else "--"
        _totalSteps.value = gaitAnalyzer.totalSteps.toString()
        _turnCount.value = gaitAnalyzer.turnCount.toString()
        _gaitScore.value = gaitAnalyzer.gaitScore.toInt()
        _isWalking.value = gaitAnalyzer.isWalking
        _bradykinesiaScore.value = gaitAnalyzer.bradykinesiaScore.toInt()
        _freezingScore.value = gaitAnalyzer.freezingScore.toInt()
        _fogRatio.value = if (gaitAnalyzer.fogRatio > 0f) "%.2f".format(gaitAnalyzer.fogRatio) else "--"
        _fogEpisodeCount.value = gaitAnalyzer.fogEpisodeCount
        _isFreezing.value = gaitAnalyzer.isFreezing
        // This when is used as a value, so it must cover every GaitType entry. A new entry would
        // not compile until it gets a label.
        _gaitType.value = when (gaitAnalyzer.gaitType) {
            GaitType.NORMAL -> "正常"
            GaitType.PARKINSONIAN -> "运动迟缓"
            GaitType.FREEZING -> "冻结步态"
            GaitType.MIXED -> "混合型"
        }
    }

    fun clearSaveMessage() { _saveMessage.value = null }
    fun clearLastSession() { _lastSession.value = null }

    /** 移入回收站 */
    fun trashSession(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The trash move runs on the IO dispatcher and is cancelled with viewModelScope.
                TrashSessionJob(this@GaitViewModel, id).run()
            }
        }
    }

    /** 从回收站恢复 */
    fun restoreSession(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The restore runs on the IO dispatcher as well.
                restoreRecord(this@GaitViewModel, id)
            }
        }
    }

    /** 永久删除：数据库记录 + 本地原始数据文件。 */
    fun purgeSession(id: Long) {
        viewModelScope.launch {
            // The session is read before its row is deleted, so its stored CSV name can still
            // locate the file.
            val session = repository.getSession(id)
            repository.deleteSession(id)
            withContext(Dispatchers.IO) {
                // Files are removed after the row. deleteRawFiles logs errors instead of throwing.
                deleteRawFiles(session, id)
            }
        }
    }

    /** 清空回收站：删除所有已移入回收站的记录及原始数据。 */
    fun emptyTrash() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Emptying the trash runs entirely on the IO dispatcher.
                emptyTrashSafely()
            }
        }
    }

    internal fun deleteRawFiles(session: GaitSession?, id: Long) {
        try {
            // The session's own CSV, located by stored name or by id prefix, is deleted first.
            val csv = if (session != null) findRawCsvFile(session) else null
            csv?.delete()
            // listFiles returns null if the directory cannot be read, and then nothing else is
            // deleted.
            val files = rawCsvDir().listFiles()
            // Every file still named gait_<id>_ is removed too: the .diag.txt beside the CSV, or
            // the CSV itself when no session or file is found. The trailing underscore keeps id 1
            // from matching gait_12_ files.
            files?.filter { it.name.startsWith("gait_${id}_") }?.forEach { it.delete() }
        } catch (e: Exception) { Log.e("GaitViewModel", "删除原始数据文件失败", e) }
    }

    /**
     * A suspend call that returns null when no session has that id.
     */
    suspend fun loadSession(id: Long): GaitSession? = repository.getSession(id)

    // ── 远程数据上传 ──

    /** 使用当前保存的设置构建的 [UploadConfig]。 */
    fun uploadConfig(): UploadConfig =
        UploadConfig.from(getApplication<GaitMonitorApp>().prefs)

    /** 检查用户是否已批准上传数据。 */
    fun uploadConsentGiven(): Boolean = getApplication<GaitMonitorApp>().prefs.uploadConsentGiven

    /** 用户批准上传后调用。 */
    fun markUploadConsent() {
        // Saved at once in preferences, so the consent survives a restart.
        getApplication<GaitMonitorApp>().prefs.uploadConsentGiven = true
    }

    // ── 服务器闸门（启动自检 / 强制升级） ──
    //
    // [checkServerGate]：拉取服务器版本信息，与本机 versionCode 比对，
    // 决定 OK / LOCKED / UPDATE_AVAILABLE。未配置或失败一律放行。

    /** 启动自检是否已发起；只发起一次。 */
    private var gateChecked = false

    /** 最近一次成功拉到的服务器版本信息，供下载安装包与打开下载页使用；未请求或失败为 null。 */
    private var lastGate: ServerGate? = null
    /**
     * Runs at most once per ViewModel. The flag is set before any network call, so later calls do
     * nothing even if the first check fails.
     */
    fun checkServerGate() {
        if (gateChecked) return
        gateChecked = true
        val cfg = uploadConfig()
        // Without a configured endpoint, the gate opens right away.
        if (!cfg.isConfigured) {
            // 未配置上传：无法拉取版本信息，直接放行。
            _gateState.value = ServerGateState.OK
            return
        }
        viewModelScope.launch {
            try {
                val info = withContext(Dispatchers.IO) {
                    fetchServerGate(cfg)
                }
                val local = currentVersionCode()
                // LOCKED takes precedence over UPDATE_AVAILABLE. For example, with a minimum of 10
                // and a latest of 15, a local version of 12 gives UPDATE_AVAILABLE and 8 gives
                // LOCKED. A server value of 0 turns off its check. If currentVersionCode fell back
                // to 0, any positive minimum locks.
                val state = when {
                    info.minVersionCode > 0 && local < info.minVersionCode ->
                        ServerGateState.LOCKED
                    info.latestVersionCode > 0 && local < info.latestVersionCode ->
                        ServerGateState.UPDATE_AVAILABLE
                    else -> ServerGateState.OK
                }
                _gateMessage.value = when (state) {
                    ServerGateState.LOCKED -> info.lockMessage
                    ServerGateState.UPDATE_AVAILABLE -> info.updateMessage
                    else -> ""
                }
                // Saved so that the download and download-page actions can use it later.
                lastGate = info
                _gateState.value = state
            } catch (e: Exception) {
                // 自检失败一律放行。
                android.util.Log.w("GaitViewModel", "启动自检失败，按正常放行", e)
                // Any exception, including a network failure, leaves the app usable.
                _gateState.value = ServerGateState.OK
            }
        }
    }

    /** 返回本机当前安装包的 versionCode；包信息不可读时返回 0。 */
    internal fun currentVersionCode(): Int {
        return try {
            val app = getApplication<Application>()
            val pm = app.packageManager
            val packageName = app.packageName

            // getPackageInfo throws NameNotFoundException if the package cannot be found. The
            // catch below turns that into 0.
            val pi = pm.getPackageInfo(packageName, 0)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and above, the long code is converted to an Int, which keeps only its
                // low 32 bits.
                val longCode = pi.longVersionCode
                longCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode
            }
        } catch (e: Exception) {
            android.util.Log.w("GaitViewModel", "读取本机版本号失败", e)
            0
        }
    }

    /** 手动检查服务器更新：只比较版本，不下载安装包。 */
    fun checkUpdateNow() {
        // A second request while one is in flight is ignored.
        if (_updateCheck.value is UpdateCheckResult.Checking) return
        val config = uploadConfig()
        if (!config.isConfigured) {
            _updateCheck.value = UpdateCheckResult.Failed("尚未配置服务器地址")
            return
        }
        // Set before the network call, so the UI shows progress and repeated taps are blocked.
        _updateCheck.value = UpdateCheckResult.Checking

        viewModelScope.launch {
            try {
                val gate = withContext(Dispatchers.IO) { fetchUpdateGate(config) }
                // This also refreshes lastGate, so a manual check can enable the APK download or
                // the download page.
                lastGate = gate

                val currentCode = currentVersionCode()
                val currentName = currentVersionName()
                // Only latestVersionCode is compared here, and the minimum version is ignored. A
                // blank server message is replaced with a default text.
                val result = if (gate.latestVersionCode > 0 && currentCode < gate.latestVersionCode) {
                    UpdateCheckResult.NewerAvailable(
                        currentVersion = currentName,
                        message = gate.updateMessage.ifBlank { null }
                            ?: "服务器上已有更新的版本，请向研究人员获取安装包。",
                    )
                } else {
                    UpdateCheckResult.UpToDate(currentName)
                }
                _updateCheck.value = result
            } catch (e: Exception) {
                // The exception message, or the class name when there is no message, is shown to
                // the user.
                _updateCheck.value = UpdateCheckResult.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun clearUpdateCheck() {
        _updateCheck.value = null
    }

    /** 服务器是否提供可下载的 APK。 */
    fun hasDownloadableApk(): Boolean = lastGate?.hasApk == true

    /** 服务器是否配置了外链下载页。 */
    fun hasExternalDownloadPage(): Boolean = lastGate?.hasDownloadPage == true

    /** 打开外链下载页。 */
    fun openDownloadPage() {
        // Returns silently when there is no gate or the page URL is blank.
        val gate = lastGate ?: return
        val page = gate.downloadPageUrl.takeIf { it.isNotBlank() } ?: return
        val app = getApplication<Application>()
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an Activity.
            app.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(page))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            _apkUpdate.value = ApkUpdateState.Failed("无法打开下载页：${e.message}")
        }
    }

    /**
     * 在应用内下载服务器提供的最新 APK（带进度与 SHA-256 校验），然后拉起系统安装器。
     */
    fun downloadUpdateApk() {
        val gate = lastGate
        // Without a gate that offers an APK, this fails with a message instead of doing nothing.
        if (gate == null || !gate.hasApk) {
            _apkUpdate.value = ApkUpdateState.Failed("服务器尚未提供可下载的安装包")
            return
        }
        // Further taps while a download is running are ignored.
        if (_apkUpdate.value is ApkUpdateState.Downloading) return

        _apkUpdate.value = ApkUpdateState.Downloading(0)
        viewModelScope.launch {
            try {
                // The download runs on the IO dispatcher. Any exception, including a checksum
                // mismatch, ends in Failed.
                val file = withContext(Dispatchers.IO) {
                    downloadUpdateFile(gate)
                }
                // Ready is published before the installer is launched. installApk may later
                // replace it with Failed.
                _apkUpdate.value = ApkUpdateState.Ready(file)
                installApk(file)
            } catch (e: Exception) {
                _apkUpdate.value = ApkUpdateState.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun clearApkUpdate() {
        // The download state cannot be cleared mid-download. This keeps the guard in
        // downloadUpdateApk working.
        if (_apkUpdate.value is ApkUpdateState.Downloading) return
        _apkUpdate.value = null
    }

    /**
     * 流式下载 APK 到应用私有缓存目录。
     * - 不设总超时，仅设连接超时与读空闲超时；
     * - 下载完成后用 SHA-256 与 gate 下发的校验值比对，不一致即删除并报错。
     */
    internal fun downloadApkToCache(
        gate: com.brilano.gait.net.ServerGate,
        onProgress: (Int) -> Unit,
    ): File {
        val app = getApplication<Application>()
        // 文件名带版本号，下载后旧包天然不会冲突
        val target = File(app.cacheDir, "update-${gate.latestVersionCode}.apk")

        // Connection setup may take up to 15 s, and each read may wait up to 5 minutes. There is
        // no overall limit on a long download.
        val connection = (URL(gate.apkUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 300_000   // 5 分钟读空闲上限
        }
        try {
            val code = connection.responseCode
            // Any status outside 2xx throws before the body is read. The finally block still
            // disconnects.
            if (code !in 200..299) throw IOException("下载失败（HTTP $code）")

            // The size declared by the server is preferred. Without it, Content-Length is used,
            // which is −1 when unknown, and progress then stays at 0.
            val totalBytes = if (gate.apkSizeBytes > 0) gate.apkSizeBytes
                             else connection.contentLengthLong
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    var written = 0L
                    var lastPct = -1
                    while (input.read(buffer).also { read = it } > 0) {
                        output.write(buffer, 0, read)
                        written += read
                        // For example, 3 MiB written of 12 MiB gives 25. A callback fires only
                        // when the percent changes.
                        val pct = if (totalBytes > 0) ((written * 100) / totalBytes).toInt() else 0
                        if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }

        // The check runs only if the server supplied a hash. A mismatch, compared ignoring case,
        // deletes the file before throwing, so a bad package is never left in the cache.
        if (gate.apkSha256.isNotBlank()) {
            val actual = sha256Hex(target)
            if (!actual.equals(gate.apkSha256, ignoreCase = true)) {
                target.delete()
                throw IOException("安装包校验未通过（可能下载不完整），请重试")
            }
        }
        return target
    }

    private fun sha256Hex(file: File): String {
        // Reads the file in 64 KiB chunks, so even a large package is never held fully in memory.
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var read: Int
            while (input.read(buffer).also { read = it } > 0) md.update(buffer, 0, read)
        }
        // The digest bytes are passed through hexByteFormatter and joined with no separator.
        return md.digest().joinToString("", transform = ::hexByteFormatter)
    }

    private fun installApk(file: File) {
        val app = getApplication<Application>()

        // Android 8+：需要用户先在系统设置里允许本应用安装其他应用
        if (!app.packageManager.canRequestPackageInstalls()) {
            // Failed is set before the settings screen opens, so the message is still shown when
            // the user returns.
            _apkUpdate.value = ApkUpdateState.Failed(
                "需要先允许本应用安装其他应用。已为你打开设置页，开启后回到应用重试。",
            )
            try {
                app.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse("package:${app.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) {
                Log.w("GaitViewModel", "打开安装权限设置失败", e)
            }
            return
        }

        try {
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws. The exception is caught below.
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the system installer open the content URI. NEW_TASK is
                // needed because the start comes from the application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            app.startActivity(install)
        } catch (e: Exception) {
            _apkUpdate.value = ApkUpdateState.Failed("无法启动安装程序：${e.message}")
        }
    }

    /**
     * Returns "-" when the version name is null or the package information cannot be read.
     */
    fun currentVersionName(): String = try {
        val app = getApplication<Application>()
        @Suppress("DEPRECATION")
        app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "-"
    } catch (_: Exception) { "-" }

    fun saveCloudConfig(endpoint: String, token: String) {
        // Saved straight to preferences. uploadConfig reads them again on its next call.
        val prefs = (getApplication<Application>() as GaitMonitorApp).prefs
        prefs.cloudEndpoint = endpoint
        prefs.cloudToken = token
    }

    fun clearUploadMessage() {
        _uploadMessage.value = null
    }

    fun uploadSession(session: GaitSession) {
        // Only one upload per session can run at a time. The finally block below removes the key
        // again.
        if (_uploadProgress.value.containsKey(session.id)) return
        val config = uploadConfig()
        if (!config.isConfigured) {
            _uploadMessage.value = "还没有配置云端上传地址"
            return
        }
        viewModelScope.launch {
            val dao = database.gaitSessionDao()
            // 以数据库中的最新记录为准
            val current = dao.getSessionById(session.id) ?: session
            // 首版已上传且记录信息修改过时，可再上传一次新版（新版上传失败后重试也仍是新版）
            val isNewVersion = when {
                // The first-upload case: the session has never been uploaded and has no version,
                // so version 1 is uploaded.
                !current.isUploaded && current.uploadVersion == 0 -> false
                // A session with version 1 whose info has changed may upload once more as the new
                // version. This holds even after a failed attempt at that new version.
                current.uploadVersion == 1 && current.infoChangedSinceUpload -> true
                // Any other uploaded session is refused. With version 2 or higher, both versions
                // are already uploaded.
                current.isUploaded -> {
                    _uploadMessage.value = if (current.uploadVersion >= 2)
                        "这条记录的首版与新版都已上传，不能再次上传"
                    else
                        "这条记录已经上传过了；修改记录信息后可再上传一次新版"
                    return@launch
                }
                else -> false
            }
            // The file is found by its stored name first, and by the gait_<id>_ prefix second.
            val file = findRawCsvFile(current)
            if (file == null || !file.isFile) {
                _uploadMessage.value = "这条记录找不到原始数据文件，无法上传"
                return@launch
            }
            // Files larger than MAX_UPLOAD_BYTES are refused before anything is sent.
            if (file.length() > MAX_UPLOAD_BYTES) {
                _uploadMessage.value = UPLOAD_SIZE_WARNING
                return@launch
            }
            // The database marks the upload in progress, and progress starts at 0, before any
            // network call.
            dao.updateUploadState(current.id, UploadState.UPLOADING, "")
            _uploadProgress.value = _uploadProgress.value + (current.id to 0)
            try {
                val client = CloudUploadClient(config)
                // A blank user name is sent as "未署名".
                val clinician = current.userName.ifBlank { "未署名" }
                val presign = withContext(Dispatchers.IO) {
                    // The last argument is 1 for a new-version upload and 0 for a first upload.
                    PresignRequest(client, file, clinician, current, if (isNewVersion) 1 else 0).fetch()
                }
                withContext(Dispatchers.IO) {
                    UploadSessionStep(client, file, presign, this@GaitViewModel, current).run()
                }
                // A successful upload stores the object key and upload version: 2 for a new
                // version and 1 for a first upload.
                dao.markUploaded(
                    current.id,
                    System.currentTimeMillis(),
                    presign.objectKey,
                    if (isNewVersion) 2 else 1,
                )
                _uploadMessage.value = if (isNewVersion) {
                    "已上传新版：" + file.name
                } else {
                    "已上传：" + file.name
                }
            } catch (e: Exception) {
                // The stored and displayed failure reason is cut to 200 characters.
                val reason = (e.message ?: e.javaClass.simpleName).take(200)
                dao.updateUploadState(current.id, UploadState.FAILED, reason)
                _uploadMessage.value = "上传失败：$reason"
            } finally {
                // Always removes the progress entry, so the session can be uploaded again after a
                // failure.
                _uploadProgress.value = _uploadProgress.value - current.id
            }
        }
    }

    // 原始传感器数据 CSV 的存放目录（应用私有文件目录下）
    private fun rawCsvDir(): File =
        File(getApplication<Application>().filesDir, RAW_CSV_DIR).apply { if (!exists()) mkdirs() }

    /**
     * 保存本次记录的完整原始时间序列：元数据行、诊断时间线注释行、表头和逐帧数据。
     * 只有两组逐帧 eLow/eHigh 都覆盖全部帧时才写入它们，否则使用默认值。
     * 失败时返回 null。
     */
    internal fun writeRawCsv(
        session: GaitSession,
        frames: List<SensorFrame>,
        eLowByFrame: FloatArray? = null,
        eHighByFrame: FloatArray? = null,
    ): File? {
        // Nothing is written for an empty frame list, and the result is null.
        if (frames.isEmpty()) return null
        return try {
            // The gait_<id>_ prefix is what findRawCsvFile falls back to and what deleteRawFiles
            // removes.
            val file = File(rawCsvDir(), "gait_${session.id}_${stampOf(session.startTimeMs)}.csv")
            // The file is written in this order: the metadata comment, the diagnostic comment
            // lines, the column header and one line per frame. Readers skip the lines that start
            // with '#'.
            file.bufferedWriter().use { writer ->
                writer.write(metadataCommentLine(session))
                writer.newLine()
                for (line in diagnostics.timelineCommentLines(session.startTimeMs, "#")) {
                    writer.write(line)
                    writer.newLine()
                }
                writer.write("timestamp_ms,ax,ay,az,gx,gy,gz,sensor_ns,eLow,eHigh")
                writer.newLine()
                // Each energy array must cover every frame. If either falls short, every row is
                // written without energy values.
                val hasLow = eLowByFrame != null && eLowByFrame.size >= frames.size
                val hasHigh = eHighByFrame != null && eHighByFrame.size >= frames.size
                for (i in frames.indices) {
                    val frame = frames[i]
                    val line = if (hasLow && hasHigh) {
                        // The hasLow and hasHigh checks above ensure both arrays are non-null
                        // here.
                        frame.toCsvLine(eLowByFrame!![i], eHighByFrame!![i])
                    } else {
                        frame.toCsvLine()
                    }
                    writer.write(line)
                    writer.newLine()
                }
            }
            file
        } catch (e: Exception) {
            // Any write failure is logged and returns null, so the caller can continue without a
            // file.
            Log.e("GaitViewModel", "原始数据落盘失败", e)
            null
        }
    }

    // 在 CSV 旁写出同名的 .diag.txt 诊断时间线
    internal fun writeDiagnostics(csvFile: File) {
        try {
            // Uses the CSV's name without its extension. For example, gait_7_x.csv gets
            // gait_7_x.diag.txt in the same folder.
            File(csvFile.parentFile, csvFile.nameWithoutExtension + ".diag.txt")
                .writeText(diagnostics.renderTimeline())
        } catch (e: Exception) {
            Log.e("GaitViewModel", "诊断时间线落盘失败", e)
        }
    }

    /**
     * Formatted with the device's default time zone. Locale.US keeps the digits ASCII.
     */
    private fun stampOf(ms: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(ms))

    // 把文件名中的非法字符和空白替换为下划线，并去掉首尾下划线
    private fun sanitizeFileName(raw: String): String =
        raw.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").trim('_')

    fun suggestedCsvName(session: GaitSession): String {
        // Without a name, a health status or a phone position, a generic timestamped name is used.
        val hasMeta = session.userName.isNotBlank() ||
            session.healthStatus.isNotBlank() ||
            session.phonePosition.isNotBlank()
        if (!hasMeta) return "pd_gait_${stampOf(session.startTimeMs)}.csv"
        // Each part is sanitized, and a blank part is replaced with a placeholder. For example, a
        // name of " a/b c " becomes "a_b_c".
        val who = sanitizeFileName(session.userName).ifBlank { "未命名" }
        val health = sanitizeFileName(session.healthStatus).ifBlank { "未填" }
        val position = sanitizeFileName(session.phonePosition).ifBlank { "未填" }
        val gender = sanitizeFileName(session.gender).ifBlank { "未知" }
        // An age or height of zero is written as "-". A height is truncated to whole centimetres.
        val age = if (session.age > 0) "${session.age}岁" else "-"
        val height = if (session.userHeightCm > 0) "${session.userHeightCm.toInt()}cm" else "-"
        val stamp = stampOf(session.startTimeMs)
        return "${who}_${health}_${position}_${gender}_${age}_${height}_$stamp.csv"
    }

    /** 元数据注释行中的字段值：空白记为“-”，值中逗号替换为全角，避免破坏列结构 */
    private fun commentValue(value: String): String =
        (if (value.isBlank()) "-" else value).replace(',', '，')

    /**
     * Fields are joined by ASCII commas. commentValue turns commas inside values into full-width
     * ones, so splitting on ',' in extractDiagField still finds whole fields.
     */
    private fun metadataCommentLine(s: GaitSession, preservedDiag: String? = null): String {
        val fields = mutableListOf(
            "姓名=${commentValue(s.userName)}",
            "性别=${commentValue(s.gender)}",
            "年龄=${if (s.age > 0) s.age.toString() else "-"}",
            "身高=${if (s.userHeightCm > 0) "${s.userHeightCm.toInt()}cm" else "-"}",
            "健康=${commentValue(s.healthStatus)}",
            "手机位置=${commentValue(s.phonePosition)}",
            "病情=${commentValue(s.conditionNote)}",
            "步态评分=${s.gaitScore.toInt()}",
            "数据质量=${commentValue(s.note)}"
        )
        // Energy medians come from the walking points, or from every point if none was walking.
        val points = SessionSeriesCodec.decodeSeries(s.seriesJson)
        if (points.isNotEmpty()) {
            val walkingPoints = points.filter { it.isWalking }.ifEmpty { points }
            fields += "行走段eLow中位=${fmt4(medianOf(walkingPoints.map { it.eLow }))}"
            fields += "行走段eHigh中位=${fmt4(medianOf(walkingPoints.map { it.eHigh }))}"
        }
        if (s.activityNote.isNotBlank()) {
            fields += "期间活动=${commentValue(s.activityNote)}"
        }
        if (s.userNote.isNotBlank()) {
            fields += "备注=${commentValue(s.userNote)}"
        }
        // The current diagnostics summary for this start time is preferred. If there is none, the
        // 诊断= field from the old header is kept, so retagging does not lose it.
        val diagLine = diagnostics.summaryLineFor(s.startTimeMs) ?: preservedDiag
        if (diagLine != null) fields += diagLine
        fields += "记录时间=" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(s.startTimeMs))
        // The "# " prefix makes CSV readers treat the whole line as a comment.
        return "# " + fields.joinToString(",")
    }

    /**
     * Locale.US guarantees a '.' decimal separator, so the header stays machine-readable.
     */
    private fun fmt4(value: Double): String = String.format(Locale.US, "%.4f", value)

    private fun medianOf(values: List<Double>): Double {
        // An empty list gives 0.0. For example, [3, 1, 2] gives 2 and [4, 1, 3, 2] gives 2.5.
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
    }

    internal fun findRawCsvFile(session: GaitSession): File? {
        val dir = rawCsvDir()
        // The stored file name comes first, because a file renamed by renameAndRetagRawCsv no
        // longer has the gait_<id>_ prefix.
        if (session.rawCsvName.isNotBlank()) {
            val named = File(dir, session.rawCsvName)
            if (named.isFile) return named
        }
        val prefix = "gait_${session.id}_"
        // If several files match the prefix, the first one in listFiles order is returned. That
        // order is not defined.
        return dir.listFiles()?.firstOrNull { it.isFile && it.name.startsWith(prefix) && it.name.endsWith(".csv") }
    }

    fun rawCsvFile(session: GaitSession): File? = findRawCsvFile(session)

    /**
     * 信息补完/保存后同步“盖章”原始数据：按姓名_健康_位置_（性别_年龄_身高_时间）.csv 重命名，
     * 并把最新的 人-录元数据 注释行重写进 CSV 头部，使单个 CSV 自带完整标签。
     * 重名时沿用原名重写头；失败时返回原名，保证流程不中断。
     */
    internal fun renameAndRetagRawCsv(session: GaitSession): String? {
        // Returns null when the session has no raw file.
        val source = findRawCsvFile(session) ?: return null
        return try {
            val hasMeta = session.userName.isNotBlank() ||
                session.healthStatus.isNotBlank() ||
                session.phonePosition.isNotBlank()
            // Without a name, health status or phone position, only the header is rewritten, and
            // the file keeps its name.
            if (!hasMeta) {
                retagCsvMetadata(source, session)
                return source.name
            }
            var target = File(rawCsvDir(), suggestedCsvName(session))
            val finalFile = if (source.absolutePath == target.absolutePath) {
                source
            } else {
                // An existing file at the target path is deleted before the rename. If the rename
                // fails, the original file and its name are kept.
                if (target.exists()) target.delete()
                if (source.renameTo(target)) target else {
                    Log.w("GaitViewModel", "原始数据重命名失败，保留原名 ${source.name}")
                    source
                }
            }
            // The header is rewritten on whichever file remains after the rename attempt.
            retagCsvMetadata(finalFile, session)
            finalFile.name
        } catch (e: Exception) {
            Log.e("GaitViewModel", "原始数据重命名/重写头部失败", e)
            source.name
        }
    }

    /** 仅重写原始数据头部的 人-录元数据 注释行 */
    internal fun retagCsvMetadata(file: File, session: GaitSession) {
        // The whole file is read into memory and then rewritten in place.
        val lines = file.readLines()
        // The first '#' line is taken to be the metadata line. If the file has none, the new
        // metadata line is inserted at the top.
        val existingMetaIndex = lines.indexOfFirst { it.startsWith("#") }
        val oldMeta = if (existingMetaIndex >= 0) lines[existingMetaIndex] else null
        // 元数据行之后的其他注释行原样保留，紧跟在新元数据行之后
        val oldOtherComments = if (existingMetaIndex >= 0) {
            // Comment lines after the metadata line keep their order, and blank lines are dropped.
            lines.drop(existingMetaIndex + 1).filter { it.isNotBlank() && it.startsWith("#") }
        } else emptyList()
        // Every non-comment line is kept, including the column header row.
        val dataLines = lines.filter { it.isNotBlank() && !it.startsWith("#") }
        file.bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write(metadataCommentLine(session, preservedDiag = extractDiagField(oldMeta)))
            writer.newLine()
            for (oc in oldOtherComments) { writer.write(oc); writer.newLine() }
            for (dl in dataLines) { writer.write(dl); writer.newLine() }
        }
    }

    /** 从旧注释行中抠出“诊断=…”段，便于重写时保留旧诊断标注 */
    private fun extractDiagField(metaLine: String?): String? {
        // Returns the first comma-separated part that starts with "诊断=", or null.
        if (metaLine == null) return null
        return metaLine.split(',').map { it.trim() }.firstOrNull { it.startsWith("诊断=") }
    }

    /** 更新受试者信息，沿用当前的期间活动与备注 */
    fun updateSubjectProfile(
        session: GaitSession,
        profile: SubjectProfile,
        onUpdated: (GaitSession) -> Unit = SubjectProfileNoop
    ) {
        // Keeps the session's current activity note and user note.
        saveRecordInfo(session, profile, session.activityNote, session.userNote, onUpdated)
    }

    /**
     * 一次性保存全部录后信息：刷新受试者段 + 重命名并重写原始数据头部，
     * 才能把填写的信息真正落进 CSV。
     */
    fun saveRecordInfo(
        session: GaitSession,
        profile: SubjectProfile,
        activityNote: String,
        userNote: String,
        onUpdated: (GaitSession) -> Unit = SaveRecordInfoCallback
    ) {
        // Saving runs in the background. onUpdated is invoked from saveRecordInfoInBackground.
        viewModelScope.launch {
            saveRecordInfoInBackground(session, profile, activityNote, userNote, onUpdated)
        }
    }

    /**
     * The height is truncated to an Int. For example, 172.6 cm becomes 172.
     */
    fun GaitSession.toSubjectProfile(): SubjectProfile = SubjectProfile(
        userName = userName,
        gender = gender,
        age = age,
        heightCm = userHeightCm.toInt(),
        healthStatus = healthStatus,
        conditionNote = conditionNote,
        phonePosition = phonePosition
    )

    /** 更新用户备注，并同步重命名、重写原始数据头部 */
    fun updateUserNote(
        session: GaitSession,
        note: String,
        onUpdated: (GaitSession) -> Unit = UserNoteNoop
    ) {
        // Keeps the current profile and activity note.
        saveRecordInfo(session, session.toSubjectProfile(), session.activityNote, note, onUpdated)
    }

    /** 单独更新期间活动，其它字段沿用当前记录 */
    fun updateActivityNote(
        session: GaitSession,
        activityNote: String,
        onUpdated: (GaitSession) -> Unit = ActivityNoteNoop
    ) {
        // Keeps the current profile and user note.
        saveRecordInfo(session, session.toSubjectProfile(), activityNote, session.userNote, onUpdated)
    }

    /** 标记本次报告已分享 */
    fun markShared(session: GaitSession, onUpdated: (GaitSession) -> Unit = MarkSharedIgnore) {
        viewModelScope.launch {
            // The work runs inside the MarkShared callable, which receives the session, this
            // ViewModel and the callback.
            MarkShared(onUpdated, session, this@GaitViewModel)()
        }
    }

    fun saveSubject(profile: SubjectProfile, existingId: Long? = null, onDone: () -> Unit = ::saveSubjectNoOp) {
        // 即时持久化受试者名册快照，不依赖 Room 的异步写入
        prefs.rememberSubject(profile.toSnapshot())
        viewModelScope.launch {
            saveSubjectInBackground(existingId, profile, onDone)
        }
    }

    fun deleteSubject(id: Long) {
        viewModelScope.launch {
            // Deletion runs in viewModelScope.
            deleteSubjectArchive(id)
        }
    }

    internal fun applyHeight(s: GaitSession, heightCm: Float): GaitSession {
        // Step length is 41.5% of height, limited to 0.3–1.0 m. For example, 170 cm gives 0.7055
        // m. Heights below about 72.3 cm give 0.3, and heights above about 241 cm give 1.0.
        val newStep = (heightCm / 100.0 * 0.415).coerceIn(0.3, 1.0)
        val oldStep = s.averageStepLength
        // With no stored step length, no ratio can be formed, so only the height changes.
        if (oldStep <= 0) return s.copy(userHeightCm = heightCm)
        // Speed scales by the same ratio. For example, an old step of 0.6 m and a new one of
        // 0.7055 m give a ratio of about 1.176, applied to the average speed and to every series
        // point.
        val ratio = newStep / oldStep
        val series = SessionSeriesCodec.decodeSeries(s.seriesJson)
            .map { if (ratio == 1.0) it else it.copy(speed = it.speed * ratio) }
        return s.copy(
            userHeightCm = heightCm,
            averageStepLength = newStep,
            averageSpeed = s.averageSpeed * ratio,
            seriesJson = if (series.isEmpty()) s.seriesJson else SessionSeriesCodec.encodeSeries(series)
        )
    }

    fun exportRawCsvToUri(
        session: GaitSession,
        uri: Uri,
        onResult: (Boolean) -> Unit = ExportRawCsvToUriCallback
    ) {
        viewModelScope.launch {
            // The export runs in viewModelScope and reports success through onResult.
            ExportRawCsvToUri(onResult, this@GaitViewModel, session, uri)()
        }
    }

    /**
     * Writes the current frame buffer to the given URI and returns the number of frames. It
     * returns −1 if no stream can be opened or writing fails.
     */
    fun exportSensorData(uri: Uri): Int {
        return try {
            val out = getApplication<Application>().contentResolver
                .openOutputStream(uri) ?: return -1
            out.use { stream ->
                BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192).use { w ->
                    w.write("timestamp_ms,ax,ay,az,gx,gy,gz,sensor_ns,eLow,eHigh"); w.newLine()
                    // Each row is written with toCsvLine() and no energy values.
                    for (f in _sensorFrames) { w.write(f.toCsvLine()); w.newLine() }
                }
            }
            _sensorFrames.size
        } catch (e: Exception) { Log.e("GaitViewModel", "导出失败", e); -1 }
    }

    /** 导入传感器 CSV 数据并立即通过 GaitAnalyzer 分析 */
    fun importAndAnalyze(uri: Uri): Int {
        // Returns the number of parsed frames, or −1 if the URI cannot be opened or reading fails.
        return try {
            val input = getApplication<Application>().contentResolver.openInputStream(uri)
                ?: return -1
            // The whole file is read into memory before parsing.
            val lines = input.bufferedReader(Charsets.UTF_8).useLines { it.toList() }
            gaitAnalyzer.reset()
            // 先收集所有合法帧，跳过空行、注释行和首个表头行
            val frames = mutableListOf<SensorFrame>()
            var headerSkipped = false
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
                // Only the first line starting with "timestamp" is skipped as the header. Later
                // ones go to fromCsvLine.
                if (!headerSkipped && trimmed.startsWith("timestamp")) {
                    headerSkipped = true; continue
                }
                SensorFrame.fromCsvLine(trimmed)?.let { frames.add(it) }
            }
            // Frames are fed in file order, resampled to the analyzer's 50 Hz like a recording.
            for (f in resampleTo50Hz(frames)) {
                gaitAnalyzer.processFrame(f.ax, f.ay, f.az, f.gx, f.gy, f.gz)
            }
            // This call is throttled too. If the last refresh was under 200 ms ago, the metrics
            // stay unchanged until the next refresh.
            updateUIFromAnalyzer()
            // The buffer receives the frames as parsed, not the resampled ones. The returned count
            // matches them.
            _sensorFrames.clear()
            _sensorFrames.addAll(frames)
            frames.size
        } catch (e: Exception) { Log.e("GaitViewModel", "导入失败", e); -1 }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops capture resources when the ViewModel is destroyed.
        sensorManager.stop()
        timerJob?.cancel()
        releaseWakeLock()  // ViewModel 销毁时释放 WakeLock
        freezeAlert.release()
        metronome.release()
    }

    // 获取 WakeLock，限制最长 1 小时
    private fun acquireWakeLock() {
        // Returns early if the lock is already held, so a resumed session does not create a second
        // lock.
        if (wakeLock?.isHeld == true) return  // 已持有，避免重复获取
        try {
            val pm = getApplication<Application>().getSystemService(
                android.content.Context.POWER_SERVICE
            ) as android.os.PowerManager
            wakeLock = pm.newWakeLock(
                android.os.PowerManager.PARTIAL_WAKE_LOCK,
                "PDGaitMonitor:gaitSession"
            ).apply {
                // The lock is not reference-counted, so one release frees it however often it was
                // acquired.
                setReferenceCounted(false)
                // The lock times out after 3,600,000 ms, the same value as MAX_SESSION_MS, even if
                // it is never released.
                acquire(60 * 60 * 1000L)  // 自动 1 小时超时
            }
            // Tells the keep-alive service that a wake lock is held. releaseWakeLock reports
            // false.
            GaitKeepAliveService.noteWakeLock(true)
        } catch (e: Exception) {
            Log.e("GaitViewModel", "获取 WakeLock 失败", e)
        }
    }

    // 释放 WakeLock
    private fun releaseWakeLock() {
        try {
            // Released only while held. Releasing a lock that has timed out would throw. Errors
            // are logged.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            Log.e("GaitViewModel", "释放 WakeLock 失败", e)
        }
        // Cleared even when release failed, so the next acquireWakeLock creates a new lock.
        wakeLock = null
        GaitKeepAliveService.noteWakeLock(false)
    }


    // Results of one walking session.
    internal data class SessionSummary(
        val trimmedLimitSec: Double,
        val totalSteps: Int, val avgCadence: Double, val avgSpeed: Double,
        val avgScore: Double, val stepLength: Double, val variability: Double,
        val turnCount: Int, val walkingSeconds: Long, val seriesJson: String,
        val eventsJson: String,
        val freezeEpisodeCount: Int, val note: String,
        val framesForCsv: List<com.brilano.gait.data.SensorFrame>,
        val frameELow: FloatArray? = null,
        val frameEHigh: FloatArray? = null
    )

}
