package com.brilano.gait.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SessionSeriesCodec
import com.brilano.gait.data.UserPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GaitViewModel(
    application: Application,
    private val prefs: UserPreferences
) : AndroidViewModel(application) {

    fun suggestedCsvName(session: GaitSession): String {
        val hasMeta = session.userName.isNotBlank() ||
            session.healthStatus.isNotBlank() ||
            session.phonePosition.isNotBlank()
        // Without a name, health status or phone position, only the timestamp is used. Otherwise
        // blank parts get placeholders so every underscore slot stays in place, and height is
        // truncated, so 170.9 becomes 170cm.
        if (!hasMeta) return "pd_gait_${stampOf(session.startTimeMs)}.csv"
        val who = sanitizeFileName(session.userName).ifBlank { "未命名" }
        val health = sanitizeFileName(session.healthStatus).ifBlank { "未填" }
        val position = sanitizeFileName(session.phonePosition).ifBlank { "未填" }
        val gender = sanitizeFileName(session.gender).ifBlank { "未知" }
        val age = if (session.age > 0) "${session.age}岁" else "-"
        val height = if (session.userHeightCm > 0) "${session.userHeightCm.toInt()}cm" else "-"
        val stamp = stampOf(session.startTimeMs)
        return "${who}_${health}_${position}_${gender}_${age}_${height}_$stamp.csv"
    }

    /** 元数据注释行中的字段值：空白记为“-”，值中逗号替换为全角，避免破坏列结构 */
    private fun commentValue(value: String): String =
        (if (value.isBlank()) "-" else value).replace(',', '，')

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
        val points = SessionSeriesCodec.decodeSeries(s.seriesJson)
        if (points.isNotEmpty()) {
            // If no point is marked walking, the medians fall back to all points, so both fields
            // are still written.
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
        val diagLine = getDiagnostics().summaryLineFor(s.startTimeMs) ?: preservedDiag
        if (diagLine != null) fields += diagLine
        fields += "记录时间=" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(s.startTimeMs))
        return "# " + fields.joinToString(",")
    }

    /**
     * Locale.US keeps the decimal separator a dot, since a decimal comma would split the field.
     */
    private fun fmt4(value: Double): String = String.format(Locale.US, "%.4f", value)

    private fun medianOf(values: List<Double>): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val mid = sorted.size / 2
        // For an even count the two middle values are averaged. [0.1, 0.2, 0.3, 0.5] gives (0.2 +
        // 0.3) / 2 = 0.25, and [3, 1, 2] gives 2.
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
    }

    private fun findRawCsvFile(session: GaitSession): File? {
        val dir = rawCsvDir()
        if (session.rawCsvName.isNotBlank()) {
            val named = File(dir, session.rawCsvName)
            if (named.isFile) return named
        }
        val prefix = "gait_${session.id}_"
        // This is the fallback when rawCsvName is blank or names no file. A missing directory
        // yields null, and with several matches the first in listing order wins.
        return dir.listFiles()?.firstOrNull { it.isFile && it.name.startsWith(prefix) && it.name.endsWith(".csv") }
    }

    fun rawCsvFile(session: GaitSession): File? = findRawCsvFile(session)

    /**
     * 信息补完/保存后同步“盖章”原始数据：按姓名_健康_位置_（性别_年龄_身高_时间）.csv 重命名，
     * 并把最新的 人-录元数据 注释行重写进 CSV 头部，使单个 CSV 自带完整标签。
     * 重名时沿用原名重写头；失败时返回原名，保证流程不中断。
     */
    private fun renameAndRetagRawCsv(session: GaitSession): String? {
        val source = findRawCsvFile(session) ?: return null
        return try {
            // This is the same test as suggestedCsvName. Without it the file keeps its current
            // name and only the header is rewritten.
            val hasMeta = session.userName.isNotBlank() ||
                session.healthStatus.isNotBlank() ||
                session.phonePosition.isNotBlank()
            if (!hasMeta) {
                retagCsvMetadata(source, session)
                return source.name
            }
            var target = File(rawCsvDir(), suggestedCsvName(session))
            // Absolute paths are compared so a file that already has the suggested name is not
            // renamed onto itself.
            val finalFile = if (source.absolutePath == target.absolutePath) {
                source
            } else {
                if (target.exists()) target.delete()
                // If the rename fails, the header is still rewritten in the source file and the
                // source name is returned.
                if (source.renameTo(target)) target else {
                    Log.w("GaitViewModel", "原始数据重命名失败，保留原名 ${source.name}")
                    source
                }
            }
            retagCsvMetadata(finalFile, session)
            finalFile.name
        } catch (e: Exception) {
            Log.e("GaitViewModel", "原始数据重命名/重写头部失败", e)
            source.name
        }
    }

    /** 仅重写原始数据头部的 人-录元数据 注释行 */
    private fun retagCsvMetadata(file: File, session: GaitSession) {
        val lines = file.readLines()
        // Only the first line starting with "#" counts as the metadata line. Later comment lines
        // are kept after the new one, every other non-blank line is data, and blank lines are
        // dropped.
        val existingMetaIndex = lines.indexOfFirst { it.startsWith("#") }
        val oldMeta = if (existingMetaIndex >= 0) lines[existingMetaIndex] else null
        // 元数据行之后的其他注释行原样保留，紧跟在新元数据行之后
        val oldOtherComments = if (existingMetaIndex >= 0) {
            lines.drop(existingMetaIndex + 1).filter { it.isNotBlank() && it.startsWith("#") }
        } else emptyList()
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
        if (metaLine == null) return null
        // Splitting on ASCII commas isolates fields because commentValue turns commas inside
        // values into full-width ones, so only field separators remain ASCII.
        return metaLine.split(',').map { it.trim() }.firstOrNull { it.startsWith("诊断=") }
    }

    /** 更新受试者信息，沿用当前的期间活动与备注 */
    fun updateSubjectProfile(
        session: GaitSession,
        profile: SubjectProfile,
        onUpdated: (GaitSession) -> Unit = {}
    ) {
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
        onUpdated: (GaitSession) -> Unit = {}
    ) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The latest stored copy is used so fields outside the profile, such as
                // sharedAtMs, come from storage rather than the caller's copy.
                val current = repository.findById(session.id) ?: session
                val now = System.currentTimeMillis()
                val csvName = renameAndRetagRawCsv(current)
                val updated = current.copy(
                    userName = profile.userName,
                    gender = profile.gender,
                    age = profile.age,
                    userHeightCm = profile.userHeightCm.toFloat(),
                    healthStatus = profile.healthStatus,
                    conditionNote = profile.conditionNote,
                    phonePosition = profile.phonePosition,
                    activityNote = activityNote,
                    userNote = userNote,
                    rawCsvName = csvName ?: current.rawCsvName,
                    profileCompleted = true,
                    updatedAtMs = now
                )
                repository.upsert(updated)
                engine.updateSession(updated, regenerateDiagnosis = true)
                // Non-positive profile ids are passed as null.
                subjectDao.upsert(profile.toEntity(profile.id.takeIf { it > 0 }))
                // The callback runs on the IO dispatcher, not the main thread.
                onUpdated(updated)
            }
        }
    }

    fun GaitSession.toSubjectProfile(): SubjectProfile = SubjectProfile(
        userName = userName,
        gender = gender,
        age = age,
        userHeightCm = userHeightCm.toInt(),
        healthStatus = healthStatus,
        conditionNote = conditionNote,
        phonePosition = phonePosition
    )

    /** 更新用户备注，并同步重命名、重写原始数据头部 */
    fun updateUserNote(
        session: GaitSession,
        note: String,
        onUpdated: (GaitSession) -> Unit = {}
    ) {
        saveRecordInfo(session, session.toSubjectProfile(), session.activityNote, note, onUpdated)
    }

    /** 单独更新期间活动，其它字段沿用当前记录 */
    fun updateActivityNote(
        session: GaitSession,
        activityNote: String,
        onUpdated: (GaitSession) -> Unit = {}
    ) {
        saveRecordInfo(session, session.toSubjectProfile(), activityNote, session.userNote, onUpdated)
    }

    /** 标记本次报告已分享 */
    fun markShared(session: GaitSession, onUpdated: (GaitSession) -> Unit = {}) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val updated = (repository.findById(session.id) ?: session)
                    .copy(sharedAtMs = System.currentTimeMillis())
                repository.upsert(updated)
                // The callback runs on the IO dispatcher.
                onUpdated(updated)
            }
        }
    }

    fun saveSubject(profile: SubjectProfile, existingId: Long? = null, onDone: () -> Unit = {}) {
        // 即时持久化受试者名册快照，不依赖 Room 的异步写入
        prefs.rememberSubject(profile.toSnapshot())
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                subjectDao.upsert(profile.toEntity(existingId))
            }
            // onDone runs after the DAO write, back on the viewModelScope dispatcher.
            onDone()
        }
    }

    fun deleteSubject(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { subjectDao.deleteById(id) }
        }
    }

}
