package com.brilano.gait.viewmodel

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.data.GaitRepository
import com.brilano.gait.data.GaitSession
import com.brilano.gait.net.DataUploader
import com.brilano.gait.net.ServerGate
import com.brilano.gait.net.UploadConfig
import com.brilano.gait.sensor.GaitAnalyzer
import com.brilano.gait.sensor.GaitType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GaitViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both must be assigned before any method that uses them runs. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: GaitRepository
    private lateinit var gaitAnalyzer: GaitAnalyzer
    // ── 分析器实时指标 StateFlow ──

    private val _cadence = MutableStateFlow("--")
    private val _speed = MutableStateFlow("--")
    private val _stepLength = MutableStateFlow("--")
    private val _stepVariability = MutableStateFlow("--")
    private val _totalSteps = MutableStateFlow("0")
    private val _turnCount = MutableStateFlow("0")
    private val _gaitScore = MutableStateFlow(0)
    private val _bradykinesiaScore = MutableStateFlow(0)
    private val _freezingScore = MutableStateFlow(0)
    private val _fogRatio = MutableStateFlow("--")
    private val _fogEpisodeCount = MutableStateFlow(0)
    private val _isFreezing = MutableStateFlow(false)
    private val _gaitType = MutableStateFlow("--")
    private val _isWalking = MutableStateFlow(false)

    private val _lastSession = MutableStateFlow<GaitSession?>(null)
    private val _saveMessage = MutableStateFlow<String?>(null)

    /**
     * The gate stays CHECKING until checkServerGate sets a result.
     */
    private val _gateState = MutableStateFlow(ServerGateState.CHECKING)
    private val _gateMessage = MutableStateFlow("")

    private var lastUIUpdateTime = 0L

    /** 从分析器刷新界面指标，两次刷新至少间隔 200 ms。 */
    private fun updateUIFromAnalyzer() {
        val now = System.currentTimeMillis()
        // lastUIUpdateTime starts at 0, so the first call always refreshes. With calls at 1000,
        // 1150 and 1220 ms, the 1150 call is skipped.
        if (now - lastUIUpdateTime < 200) return
        lastUIUpdateTime = now
        // A zero or negative value shows as "--" instead of a number.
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
                // The trash time is stamped when the call is made, not when the IO work runs.
                repository.trashSession(id, System.currentTimeMillis())
            }
        }
    }

    /** 从回收站恢复 */
    fun restoreSession(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.restoreSession(id)
            }
        }
    }

    /** 永久删除：数据库记录 + 本地原始数据文件。 */
    fun purgeSession(id: Long) {
        viewModelScope.launch {
            // The session is read before its record is deleted, so its raw file can still be
            // located.
            val session = repository.getSession(id)
            repository.deleteSession(id)
            withContext(Dispatchers.IO) {
                deleteRawFiles(session, id)
            }
        }
    }

    /** 清空回收站：删除所有已移入回收站的记录及原始数据。 */
    fun emptyTrash() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val trashIds = repository.getTrashedIds()
                for (id in trashIds) {
                    // Raw files go first while the trashed ids are still listed. emptyTrash runs
                    // only after every file attempt.
                    val session = repository.getSession(id)
                    deleteRawFiles(session, id)
                }
                repository.emptyTrash()
            }
        }
    }

    private fun deleteRawFiles(session: GaitSession?, id: Long) {
        try {
            val csv = if (session != null) findRawCsvFile(session) else null
            if (csv != null) {
                csv.delete()
            } else {
                val files = rawCsvDir().listFiles()
                // When no session or file is found, every file named gait_<id>_ is removed. The
                // trailing underscore keeps id 1 from matching gait_12_ files.
                files?.filter { it.name.startsWith("gait_${id}_") }?.forEach { it.delete() }
            }
        } catch (e: Exception) { Log.e("GaitViewModel", "删除原始数据文件失败", e) }
    }

    suspend fun loadSession(id: Long): GaitSession? = repository.getSession(id)

    // ── 远程数据上传 ──

    /** 使用当前保存的设置构建的 [UploadConfig]。 */
    fun uploadConfig(): UploadConfig =
        UploadConfig.from(getApplication<GaitMonitorApp>().prefs)

    /** 检查用户是否已批准上传数据。 */
    fun uploadConsentGiven(): Boolean = getApplication<GaitMonitorApp>().prefs.uploadConsentGiven

    /** 用户批准上传后调用。 */
    fun markUploadConsent() {
        getApplication<GaitMonitorApp>().prefs.uploadConsentGiven = true
    }

    // ── 服务器闸门（启动自检 / 强制升级） ──
    //
    // [checkServerGate]：拉取服务器版本信息，与本机 versionCode 比对，
    // 决定 OK / LOCKED / UPDATE_AVAILABLE。未配置或失败一律放行。

    /** 启动自检是否已发起；只发起一次。 */
    private var gateChecked = false

    /** 最近一次成功拉到的服务器版本信息；未请求或失败为 null。 */
    private var lastGate: ServerGate? = null
    fun checkServerGate() {
        // The flag is set before the request starts, so later calls never relaunch it, even after
        // a failed check.
        if (gateChecked) return
        gateChecked = true
        val cfg = uploadConfig()
        if (!cfg.isConfigured) {
            // 未配置上传：无法拉取版本信息，直接放行。
            _gateState.value = ServerGateState.OK
            return
        }
        viewModelScope.launch {
            try {
                val info = withContext(Dispatchers.IO) {
                    DataUploader.fetchServerGate(cfg)
                }
                val local = currentVersionCode()
                // LOCKED is tested first, so a version below both thresholds locks rather than
                // offering an update. A threshold of 0 or below turns its check off.
                val state = when {
                    info.minVersionCode > 0 && local < info.minVersionCode ->
                        ServerGateState.LOCKED
                    info.latestVersionCode > 0 && local < info.latestVersionCode ->
                        ServerGateState.UPDATE_AVAILABLE
                    else -> ServerGateState.OK
                }
                // Message and lastGate are written before the state, so an observer reacting to
                // the new state reads the matching message.
                _gateMessage.value = when (state) {
                    ServerGateState.LOCKED -> info.lockMessage
                    ServerGateState.UPDATE_AVAILABLE -> info.updateMessage
                    else -> ""
                }
                lastGate = info
                _gateState.value = state
            } catch (e: Exception) {
                // 自检失败一律放行。
                android.util.Log.w("GaitViewModel", "启动自检失败，按正常放行", e)
                _gateState.value = ServerGateState.OK
            }
        }
    }

    /** 返回本机当前安装包的 versionCode；包信息不可读时返回 0。 */
    private fun currentVersionCode(): Int {
        return try {
            val app = getApplication<Application>()
            val pm = app.packageManager
            val packageName = app.packageName

            // A read failure returns 0, and 0 is below any positive minVersionCode, so the gate
            // then reports LOCKED.
            val pi = pm.getPackageInfo(packageName, 0)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val longCode = pi.longVersionCode
                // toInt keeps only the low 32 bits of longVersionCode, so a versionCodeMajor in
                // the high bits is dropped before comparing.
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

}

/** 启动自检状态：CHECKING → 服务器比对结果（OK / LOCKED / UPDATE_AVAILABLE）。 */
enum class ServerGateState {
    /** 尚未得到比对结果。 */
    CHECKING,
    /** 版本达标，或未配置上传 / 自检失败。 */
    OK,
    /** 本机 versionCode 低于 minVersionCode。 */
    LOCKED,
    /** 本机版本低于 latestVersionCode 但未低于 minVersionCode。 */
    UPDATE_AVAILABLE,
}
