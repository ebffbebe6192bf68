package com.brilano.gait.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.data.GaitDatabase
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SensorFrame
import com.brilano.gait.net.CloudUploadClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// ViewModel
class GaitViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val UPLOAD_SIZE_LIMIT_BYTES: Long = 50L * 1024 * 1024
        const val UPLOAD_SIZE_WARNING =
            "数据量过大不可上传服务器，建议通过其他方式提交！"
        private const val RAW_CSV_DIR = "sessions"
    }

    private lateinit var database: GaitDatabase

    // 正在上传的记录 id -> 上传进度
    private val _uploadProgress = MutableStateFlow<Map<Long, Int>>(emptyMap())
    private val _uploadMessage = MutableStateFlow("")

    fun uploadSession(session: GaitSession) {
        // One upload per record at a time; the entry is removed in the finally block, so a retry
        // is allowed once the previous attempt ends.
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
            // 首版已上传且记录信息修改过时，可再上传一次新版
            val isNewVersion = when {
                !current.isUploaded && current.uploadVersion == 0 -> false
                current.isUploaded && current.uploadVersion == 1 && current.infoChangedSinceUpload -> true
                current.isUploaded -> {
                    _uploadMessage.value = if (current.uploadVersion >= 2)
                        "这条记录的首版与新版都已上传，不能再次上传"
                    else
                        "这条记录已经上传过了；修改记录信息后可再上传一次新版"
                    return@launch
                }
                else -> false
            }
            val file = findRawCsvFile(current)
            if (file == null || !file.isFile) {
                _uploadMessage.value = "这条记录找不到原始数据文件，无法上传"
                return@launch
            }
            // The limit is 50 × 1024 × 1024 = 52,428,800 bytes. Larger files are rejected before
            // any upload state is written.
            if (file.length() > UPLOAD_SIZE_LIMIT_BYTES) {
                _uploadMessage.value = UPLOAD_SIZE_WARNING
                return@launch
            }
            // State 1 is set before any network call, so a crash mid-upload leaves the record in
            // that state rather than unuploaded.
            dao.updateUploadState(current.id, 1, "")
            _uploadProgress.value = _uploadProgress.value + (current.id to 0)
            try {
                val client = CloudUploadClient(config)
                val clinician = current.userName.ifBlank { "未署名" }
                val presign = withContext(Dispatchers.IO) {
                    client.presign(file, clinician, current, if (isNewVersion) 1 else 0)
                }
                withContext(Dispatchers.IO) {
                    client.upload(file, presign, metadataCommentLine(current))
                }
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
                // Falls back to the exception class name when there is no message, and caps the
                // text at 200 characters for storage and display.
                val reason = (e.message ?: e.javaClass.simpleName).take(200)
                dao.updateUploadState(current.id, 3, reason)
                _uploadMessage.value = "上传失败：$reason"
            } finally {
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
    private fun writeRawCsv(
        session: GaitSession,
        frames: List<SensorFrame>,
        eLowByFrame: FloatArray? = null,
        eHighByFrame: FloatArray? = null,
    ): File? {
        if (frames.isEmpty()) return null
        return try {
            // The name has the form gait_<id>_<yyyyMMdd_HHmmss>.csv, using the device's default
            // time zone. Locale.US keeps the digits ASCII.
            val file = File(rawCsvDir(), "gait_${session.id}_${stampOf(session.startTimeMs)}.csv")
            file.bufferedWriter().use { writer ->
                writer.write(metadataCommentLine(session))
                writer.newLine()
                for (line in diagnostics.timelineCommentLines(session.startTimeMs, "#")) {
                    writer.write(line)
                    writer.newLine()
                }
                writer.write("timestamp_ms,ax,ay,az,gx,gy,gz,sensor_ns,eLow,eHigh")
                writer.newLine()
                // Arrays longer than the frame list are accepted. If either array is missing or
                // short, every row gets the defaults.
                val hasLow = eLowByFrame != null && eLowByFrame.size >= frames.size
                val hasHigh = eHighByFrame != null && eHighByFrame.size >= frames.size
                for (i in frames.indices) {
                    val frame = frames[i]
                    val line = if (hasLow && hasHigh) {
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
            Log.e("GaitViewModel", "原始数据落盘失败", e)
            null
        }
    }

    // 在 CSV 旁写出同名的 .diag.txt 诊断时间线
    private fun writeDiagnostics(csvFile: File) {
        try {
            // For example, gait_7_x.csv produces gait_7_x.diag.txt in the same directory.
            File(csvFile.parentFile, csvFile.nameWithoutExtension + ".diag.txt")
                .writeText(diagnostics.renderTimeline())
        } catch (e: Exception) {
            Log.e("GaitViewModel", "诊断时间线落盘失败", e)
        }
    }

    private fun stampOf(ms: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(ms))

    // 把文件名中的非法字符和空白替换为下划线，并去掉首尾下划线
    private fun sanitizeFileName(raw: String): String =
        raw.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").trim('_')
}
