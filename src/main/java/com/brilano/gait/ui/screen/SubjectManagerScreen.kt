/*
 * Shows the saved subject profiles in a lazy list and lets the user add, edit or delete them. It
 * stores nothing itself: every change goes out through onSave and onDelete. Two remembered flags,
 * showAdd and editingId, decide which card is open. With showAdd set and a null editingId, a blank
 * SubjectEditCard appears at the top; with showAdd and an id, that subject's row becomes an edit
 * card; otherwise only the add button and read-only rows appear. SubjectEditCard keeps one state
 * per field, keyed on the record id, and hands those states to the save handler.
 */
package com.brilano.gait.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brilano.gait.data.SubjectRecord
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.AccentRed
import com.brilano.gait.ui.theme.LightBackground
import com.brilano.gait.ui.theme.LightSurface
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.ui.theme.TextTertiary

/** 受试者档案管理：列表、新增、编辑、删除。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubjectManagerScreen(
    subjects: List<SubjectRecord>,
    onSave: (SubjectRecord) -> Unit,
    onDelete: (Long) -> Unit,
    onBack: () -> Unit,
) {
    // Registers for the system back gesture, so it leaves the screen through the same onBack as
    // the top bar button.
    BackHandler(onBack = onBack)
    val showAdd = remember { mutableStateOf(false) }
    // Holds the id of the subject being edited. It only takes effect together with showAdd, so the
    // same pair of flags covers both adding and editing.
    val editingId = remember { mutableStateOf<Long?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("受试者档案管理", color = TextPrimary) },
                navigationIcon = { SubjectManagerScreenBackButton(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LightSurface),
            )
        },
        containerColor = LightBackground,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The blank card appears only when no existing subject is being edited, so at most one
            // edit card is open. While a row is being edited, the add button shows here instead.
            if (showAdd.value && editingId.value == null) {
                item { SubjectEditCard(SubjectRecord(), SubjectManagerScreenSaveItem(onSave, showAdd), SubjectManagerScreenCancel(showAdd)) }
            } else {
                item { SubjectManagerScreenAddButton(showAdd, editingId)(this) }
            }
            // The empty message sits under the add button or blank card; it does not replace them.
            if (subjects.isEmpty()) item { Text("还没有保存的受试者", color = TextTertiary) }
            // Rows are keyed by subject id, and a lazy list rejects duplicate keys, so ids must be
            // unique in this list.
            items(subjects, key = { it.id }) { s ->
                if (showAdd.value && editingId.value == s.id) {
                    // The matching row is replaced in place by an edit card prefilled from s. It
                    // uses the same save and cancel handlers as the blank card.
                    SubjectEditCard(s, SubjectManagerScreenSaveItem(onSave, showAdd), SubjectManagerScreenCancel(showAdd))
                } else {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = LightSurface),
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(s.userName.ifBlank { "未命名" }, color = TextPrimary, fontWeight = FontWeight.Bold)
                            Text(s.summary, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                            Row {
                                // Setting both editingId and showAdd is what opens the edit card
                                // for this row; editingId alone would show nothing new.
                                TextButton(onClick = {
                                    editingId.value = s.id
                                    showAdd.value = true
                                }) { Text("编辑", color = AccentBlue) }
                                // Deletion goes straight to onDelete with the id, with no
                                // confirmation step on this screen.
                                TextButton(onClick = { onDelete(s.id) }) { Text("删除", color = AccentRed) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 受试者编辑卡：各项资料与保存 / 取消。 */
@Composable
internal fun SubjectEditCard(initial: SubjectRecord, onSave: (SubjectRecord) -> Unit, onCancel: () -> Unit) {
    // Each field state is keyed on initial.id, so moving to a different record rebuilds every
    // field from that record. Recomposing with the same id keeps what the user has typed.
    val name = remember(initial.id) { mutableStateOf(initial.userName) }
    val gender = remember(initial.id) { mutableStateOf(initial.gender) }
    // Numbers are edited as text. An age of zero or below shows an empty field instead of the
    // number, and height follows the same rule.
    val ageText = remember(initial.id) { mutableStateOf(if (initial.age > 0) initial.age.toString() else "") }
    val heightText = remember(initial.id) { mutableStateOf(if (initial.heightCm > 0) initial.heightCm.toString() else "") }
    val health = remember(initial.id) { mutableStateOf(initial.healthStatus) }
    val condition = remember(initial.id) { mutableStateOf(initial.conditionNote) }
    val position = remember(initial.id) { mutableStateOf(initial.phonePosition) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = LightSurface),
    ) {
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(value = name.value, onValueChange = SubjectEditCardNameChange(name),
                label = { Text("姓名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OptionChipRow("性别", listOf("男", "女"), gender.value, SubjectEditCardGenderChange(gender))
            OutlinedTextField(value = ageText.value, onValueChange = SubjectEditCardAgeChange(ageText),
                label = { Text("年龄") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
            OutlinedTextField(value = heightText.value, onValueChange = SubjectEditCardHeightChange(heightText),
                label = { Text("身高（cm）") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
            // The current health value is passed in along with the fixed choices, so the options
            // offered can depend on the stored value.
            OptionChipRow("是否健康人", withLegacyOption(listOf(HEALTH_HEALTHY, "帕金森", "其他"), health.value), health.value,
                SubjectEditCardHealthChange(health))
            // The free-text condition field only shows for the last health choice. Its state stays
            // remembered while the field is hidden.
            if (health.value == "其他") {
                OutlinedTextField(value = condition.value, onValueChange = SubjectEditCardConditionChange(condition),
                    label = { Text("具体情况") }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
            }
            OptionChipRow("手机位置", withLegacyOption(PHONE_POSITIONS, position.value), position.value, SubjectEditCardPositionChange(position))
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The save handler receives the state holders themselves and the initial record,
                // not copies of their current values.
                Button(
                    onClick = SubjectEditCardSave(onSave, initial, name, gender, ageText, heightText, health, condition, position),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentGreen),
                ) { Text("保存") }
                TextButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("取消") }
            }
        }
    }
}
