/*
 * Holds an editable, Compose-observable copy of a RecordInfo, with each profile field in its own
 * state variable, and turns it back into a RecordInfo through toRecordInfo. Age and height are
 * kept as text, so a stored 0 shows as an empty field. A health value found in LEGACY_HEALTH is
 * shown as "其他", and its old text moves into condition. isDirtyAgainst rebuilds the record and
 * compares it field by field with the one it was seeded from.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brilano.gait.viewmodel.SubjectProfile

/**
 * 记录信息的编辑状态，按 initial 初始化。
 * 由 [rememberRecordInfoFormState] 构建。
 */
class RecordInfoFormState(initial: RecordInfo) {
    var userName by mutableStateOf(initial.profile.userName)
    var gender by mutableStateOf(initial.profile.gender)
    /**
     * Ages of 0 or below show as empty; on save, empty or non-numeric text such as "abc" becomes 0
     * again.
     */
    var ageText by mutableStateOf(if (initial.profile.age > 0) initial.profile.age.toString() else "")
    var heightText by mutableStateOf(if (initial.profile.heightCm > 0) initial.profile.heightCm.toString() else "")
    // condition 的初始值依赖 health，故 health 需先初始化
    var health by mutableStateOf(
        if (initial.profile.healthStatus in LEGACY_HEALTH) "其他" else initial.profile.healthStatus
    )
    /**
     * With health "其他" and a blank conditionNote, the old healthStatus fills the box, so a legacy
     * status "X" is shown as "其他" with condition "X".
     */
    var condition by mutableStateOf(
        if (health == "其他") initial.profile.conditionNote.ifBlank { initial.profile.healthStatus } else initial.profile.conditionNote
    )
    var position by mutableStateOf(initial.profile.phonePosition.ifBlank { PHONE_POSITIONS.first() })
    var activityKind by mutableStateOf(parseActivityKind(initial.activityNote))
    var lapCountText by mutableStateOf(parseLapCount(initial.activityNote).toString())
    var userNote by mutableStateOf(initial.userNote)
    /**
     * Starts false on every load and is not read by toRecordInfo or isDirtyAgainst.
     */
    var saveAsSubject by mutableStateOf(false)

    /** 预设类型之外的旧自由文本活动（去除首尾空白） */
    val legacyActivity: String = if (parseActivityKind(initial.activityNote).isEmpty()) {
        initial.activityNote.trim()
    } else {
        ""
    }

    /**
     * Text fields are trimmed here but health is not, so the dirty check can differ from the seed
     * only by whitespace.
     */
    fun toRecordInfo(): RecordInfo {
        val profile = SubjectProfile(
            userName = userName.trim(),
            gender = gender.trim(),
            age = ageText.toIntOrNull() ?: 0,
            heightCm = heightText.toIntOrNull() ?: 0,
            healthStatus = health,
            conditionNote = condition.trim(),
            phonePosition = position.trim(),
        )
        // currentActivityNote uses 5 laps when lapCountText is not a number, and falls back to the
        // trimmed legacy text if the encoded value is empty.
        return RecordInfo(
            profile = profile,
            activityNote = currentActivityNote(),
            userNote = userNote.trim(),
        )
    }

    /** 当前活动选择的编码值；未选预设时退回旧自由文本 */
    fun currentActivityNote(): String =
        buildActivityNote(activityKind, lapCountText.toIntOrNull() ?: 5).ifEmpty { legacyActivity }

    /** 编辑框内容是否已相对初始值发生改变 */
    fun isDirtyAgainst(initial: RecordInfo): Boolean =
        toRecordInfo().let { cur ->
            cur.profile.userName != initial.profile.userName ||
                cur.profile.gender != initial.profile.gender ||
                cur.profile.age != initial.profile.age ||
                cur.profile.heightCm != initial.profile.heightCm ||
                cur.profile.healthStatus != initial.profile.healthStatus ||
                cur.profile.conditionNote != initial.profile.conditionNote ||
                cur.profile.phonePosition != initial.profile.phonePosition ||
                cur.activityNote != initial.activityNote ||
                cur.userNote != initial.userNote
        }
}
