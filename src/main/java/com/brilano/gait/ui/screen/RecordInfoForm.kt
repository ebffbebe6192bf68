/*
 * Collects descriptive information for one recorded gait session and turns it back into a
 * RecordInfo. The helper functions pack an activity kind and lap count into a single activityNote
 * string and recover both from it. RecordInfoFormState holds the editable text fields, and
 * RecordInfoFields draws the form and writes every edit into that state. RecordInfoDialog seeds
 * the state from the session, falling back to the last subject for any empty profile field. It
 * resets the state when the session id changes, and on Save parses the fields back into a
 * RecordInfo passed to onSave with the save-as-subject flag.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SubjectRecord
import com.brilano.gait.data.SubjectSnapshot
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.AccentOrange
import com.brilano.gait.ui.theme.LightSurface
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.ui.theme.TextTertiary
import com.brilano.gait.viewmodel.SubjectProfile

/** 期间活动选项 */
internal const val ACTIVITY_TEN_METER = "10 米往返"
internal const val ACTIVITY_FREE_WALK = "自由行走"
/**
 * Lap count used when a note carries no parsable count, or when the lap field is empty on save.
 */
internal const val DEFAULT_LAP_COUNT = 5
/**
 * Upper bound for laps in both building and parsing; the two-digit lap input can never exceed it
 * anyway.
 */
internal const val MAX_LAP_COUNT = 99
/**
 * The note field rejects any edit that would make the text longer than this.
 */
internal const val MAX_RECORD_NOTE_LENGTH = 200

/** 由活动类型与次数生成 activityNote */
internal fun buildActivityNote(kind: String, laps: Int): String = when (kind) {
    // Laps are clamped before formatting, so 0 laps gives a count of 1 and 150 gives 99.
    ACTIVITY_TEN_METER -> "10 米往返 ${laps.coerceIn(1, MAX_LAP_COUNT)} 次"
    ACTIVITY_FREE_WALK -> "自由行走"
    else -> ""
}

/** 从 activityNote 解析活动类型，无法识别时返回空 */
internal fun parseActivityKind(note: String): String = when {
    // A prefix match, so the ten-meter kind is recognised whatever count follows it; free walk
    // needs the whole trimmed note to equal its label.
    note.startsWith(ACTIVITY_TEN_METER) -> ACTIVITY_TEN_METER
    note.trim() == ACTIVITY_FREE_WALK -> ACTIVITY_FREE_WALK
    else -> ""
}

/** 从 activityNote 解析往返次数，默认 5 */
internal fun parseLapCount(note: String): Int {
    // Finds the first run of digits followed by optional spaces and the count character. For "10
    // 米往返 12 次" the leading 10 is skipped because a different character follows it, and 12 is
    // captured.
    val match = Regex("(\\d+)\\s*次").find(note)
    // A missing match, or digits too long for an Int, falls back to 5; otherwise the value is
    // clamped, so "0 次" yields 1.
    return match?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(1, MAX_LAP_COUNT) ?: DEFAULT_LAP_COUNT
}

/** 旧版本保存、现已不在「是否健康人」选项中的健康状况：表单中显示为「其他」。 */
internal object LEGACY_HEALTH {
    /**
     * The health options currently offered; anything else non-blank counts as legacy.
     */
    private val current = listOf(HEALTH_HEALTHY, "帕金森", "其他")

    /**
     * A blank status is never legacy, so an unset health field is not shown as "其他".
     */
    operator fun contains(status: String): Boolean = status.isNotBlank() && status !in current
}

/** 根据 [key] 构建（并在 key 变化时重置）一份表单状态。 */
@Composable
internal fun rememberRecordInfoFormState(key: Any?, initial: RecordInfo): RecordInfoFormState =
    remember(key) { RecordInfoFormState(initial) }

/** 表单字段列：可选已保存受试者、各项信息与「保存为常用受试者」勾选（不含弹窗壳与按钮行）。 */
@Composable
internal fun RecordInfoFields(
    state: RecordInfoFormState,
    subjects: List<SubjectRecord> = emptyList(),
    modifier: Modifier = Modifier,
    showSaveAsSubject: Boolean = true,
) {
    // Menu open flag kept local to the composable, not in the form state, so it does not survive a
    // state reset by key.
    var subjectMenuExpanded by remember { mutableStateOf(false) }
    Column(modifier) {
        // The subject picker and its trailing spacer appear only when at least one saved subject
        // exists.
        if (subjects.isNotEmpty()) {
            Box {
                OutlinedButton(
                    onClick = { subjectMenuExpanded = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = AccentBlue),
                ) { Text("选择已保存的受试者（${subjects.size}）") }
                DropdownMenu(expanded = subjectMenuExpanded, onDismissRequest = { subjectMenuExpanded = false }) {
                    for (option in subjects) {
                        // Picking a subject overwrites all seven profile fields but leaves
                        // activity, notes and the save checkbox untouched. An age or height of 0
                        // or less becomes empty text rather than "0".
                        DropdownMenuItem(
                            text = { Text(option.userName) },
                            onClick = {
                                state.userName = option.userName
                                state.gender = option.gender
                                state.ageText = if (option.age > 0) option.age.toString() else ""
                                state.heightText = if (option.heightCm > 0) option.heightCm.toString() else ""
                                state.health = option.healthStatus
                                state.condition = option.conditionNote
                                state.position = option.phonePosition
                                subjectMenuExpanded = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        OutlinedTextField(value = state.userName, onValueChange = { state.userName = it },
            label = { Text("姓名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Each chip row toggles: tapping the already selected option clears the field to an empty
        // string.
        OptionChipRow(label = "性别", options = listOf("男", "女"), selected = state.gender) { state.gender = if (state.gender == it) "" else it }
        // Keeps digits only and at most three of them, so a pasted "1a75" becomes "175"; height
        // below uses the same rule.
        OutlinedTextField(value = state.ageText, onValueChange = { state.ageText = it.filter(Char::isDigit).take(3) },
            label = { Text("年龄") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
        OutlinedTextField(value = state.heightText, onValueChange = { state.heightText = it.filter(Char::isDigit).take(3) },
            label = { Text("身高（cm）") }, supportingText = { Text("cm") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
        OptionChipRow(label = "是否健康人", options = withLegacyOption(listOf("健康人", "帕金森", "其他"), state.health), selected = state.health) { state.health = if (state.health == it) "" else it }
        // The condition field shows only for "其他". On save, the condition is blanked for any other
        // health value even if text was typed earlier.
        if (state.health == "其他") {
            OutlinedTextField(value = state.condition, onValueChange = { state.condition = it },
                label = { Text("具体情况") }, placeholder = { Text("如：脑卒中恢复期、术后康复…") },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
        }
        val positionOptions = withLegacyOption(PHONE_POSITIONS, state.position)
        OptionChipRow(label = "手机位置", options = positionOptions, selected = state.position) { state.position = if (state.position == it) "" else it }

        Spacer(Modifier.height(8.dp))
        OptionChipRow(
            label = "期间进行活动",
            options = listOf(ACTIVITY_TEN_METER, ACTIVITY_FREE_WALK),
            selected = state.activityKind,
        ) { state.activityKind = if (state.activityKind == it) "" else it }
        // The lap field is only for the ten-meter kind. Its two-digit limit matches MAX_LAP_COUNT,
        // and "00" saves as 1 after clamping in buildActivityNote.
        if (state.activityKind == ACTIVITY_TEN_METER) {
            OutlinedTextField(
                value = state.lapCountText,
                onValueChange = { state.lapCountText = it.filter(Char::isDigit).take(2) },
                label = { Text("往返次数") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
        }
        // With no recognised kind selected, any legacyActivity text is shown read-only. Saving
        // with no kind writes that text back unchanged as the activityNote.
        if (state.activityKind.isEmpty() && state.legacyActivity.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "原记录内容：${state.legacyActivity}",
                color = TextTertiary, style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(20.dp))
        Text("备注", color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        // An edit that would exceed 200 characters is dropped whole, so an oversized paste leaves
        // the previous text rather than a truncated one.
        OutlinedTextField(
            value = state.userNote, onValueChange = { if (it.length <= MAX_RECORD_NOTE_LENGTH) state.userNote = it },
            placeholder = { Text("可填写当时状态、服药时间等") }, supportingText = { Text("${state.userNote.length}/200") },
            maxLines = 6, minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )
        // The dialog below uses the default, so it always shows this checkbox.
        if (showSaveAsSubject) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = state.saveAsSubject, onCheckedChange = { state.saveAsSubject = it })
                Text("同时保存为常用受试者（下次可直接选用）", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Dialog for adding details to a finished session. Its initial values come from the session, with
 * lastSubject filling any blank or zero profile field. Save builds a fresh RecordInfo from the
 * form and hands it to onSave; it does not call onDismiss itself.
 */
@Composable
fun RecordInfoDialog(
    session: GaitSession,
    subjects: List<SubjectRecord> = emptyList(),
    lastSubject: SubjectSnapshot = SubjectSnapshot(),
    onSave: (RecordInfo, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on session.id, so these defaults are computed once per session. Each profile field
    // takes the session value unless it is blank or not positive. Height is a Float truncated by
    // toInt, so 172.9 becomes 172. Activity and user notes come only from the session, never from
    // lastSubject.
    val initial = remember(session.id) {
        RecordInfo(
            profile = SubjectProfile(
                userName = session.userName.ifBlank { lastSubject.userName },
                gender = session.gender.ifBlank { lastSubject.gender },
                age = if (session.age > 0) session.age else lastSubject.age,
                heightCm = if (session.userHeightCm > 0f) session.userHeightCm.toInt() else lastSubject.heightCm,
                healthStatus = session.healthStatus.ifBlank { lastSubject.healthStatus },
                conditionNote = session.conditionNote.ifBlank { lastSubject.conditionNote },
                phonePosition = session.phonePosition.ifBlank { lastSubject.phonePosition },
            ),
            activityNote = session.activityNote,
            userNote = session.userNote,
        )
    }
    // Uses the same session.id key, so opening another session discards unsaved edits and reloads
    // from its initial value.
    val state = rememberRecordInfoFormState(session.id, initial)

    // On confirm, an empty lap text means 5 laps. Age and height that fail to parse, including
    // empty text, become 0. The name, condition and user note are trimmed before saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val laps = state.lapCountText.toIntOrNull() ?: DEFAULT_LAP_COUNT
                    val activityNote = if (state.activityKind.isEmpty()) state.legacyActivity else buildActivityNote(state.activityKind, laps)
                    onSave(
                        RecordInfo(
                            profile = SubjectProfile(
                                userName = state.userName.trim(),
                                gender = state.gender,
                                age = state.ageText.toIntOrNull() ?: 0,
                                heightCm = state.heightText.toIntOrNull() ?: 0,
                                healthStatus = state.health,
                                conditionNote = if (state.health == "其他") state.condition.trim() else "",
                                phonePosition = state.position,
                            ),
                            activityNote = activityNote,
                            userNote = state.userNote.trim(),
                        ),
                        state.saveAsSubject,
                    )
                },
                colors = ButtonDefaults.buttonColors(containerColor = AccentGreen),
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("补充本次记录信息", color = TextPrimary) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The score is shown truncated by toInt, so 87.9 displays as 87.
                Text(
                    "有效 ${session.validDurationSeconds} 秒 · ${session.totalSteps} 步 · 评分 ${session.gaitScore.toInt()}",
                    color = TextSecondary, style = MaterialTheme.typography.bodyMedium,
                )
                // The warning appears under 5 seconds of valid data but does not block saving.
                if (session.validDurationSeconds < 5L) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "⚠ 有效数据过短，本记录可能不可靠",
                        color = AccentOrange, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // The subject picker here lists the caller's subjects, and the save-as-subject
                // checkbox stays visible.
                RecordInfoFields(state, subjects)
            }
        },
        containerColor = LightSurface,
    )
}
