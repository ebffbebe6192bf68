/*
 * Lists the sessions in the trash and lets the user restore one, purge one, or empty the whole
 * trash, reporting each choice through the callbacks. Restoring acts at once. Both destructive
 * actions first go through a confirmation dialog driven by local state: purgeTarget holds the
 * session awaiting a purge, and confirmEmpty flags the empty-all dialog. Both dialogs are composed
 * after the Scaffold, so they appear over the list whenever their state is set.
 */
package com.brilano.gait.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brilano.gait.data.GaitSession
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentRed
import com.brilano.gait.ui.theme.LightBackground
import com.brilano.gait.ui.theme.LightSurface
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.ui.theme.TextTertiary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 回收站：已删除的记录，可恢复、彻底删除（含原始数据文件）或全部清空。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrashScreen(
    sessions: List<GaitSession>,
    onRestore: (Long) -> Unit,
    onPurge: (Long) -> Unit,
    onEmpty: () -> Unit,
    onBack: () -> Unit,
) {
    // System back leaves through the same onBack as the arrow button.
    BackHandler(onBack = onBack)
    // The formatter is remembered, so it is not rebuilt on every recomposition. It uses the
    // device's default locale.
    val timeFormat = remember { SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault()) }
    // Null means no purge dialog is shown; a session here opens the dialog for that session.
    var purgeTarget by remember { mutableStateOf<GaitSession?>(null) }
    var confirmEmpty by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("回收站", color = TextPrimary) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } },
                actions = { if (sessions.isNotEmpty()) TextButton(onClick = { confirmEmpty = true }) { Text("清空", color = AccentRed) } },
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
            if (sessions.isEmpty()) item { Text("回收站是空的", color = TextTertiary) }
            // Rows are keyed by session id, so the list can track items across restores and
            // purges.
            items(sessions, key = { it.id }) { s ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = LightSurface),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        // startTimeMs is read as epoch milliseconds and shown with the remembered
                        // format.
                        Text(timeFormat.format(Date(s.startTimeMs)), color = TextPrimary, fontWeight = FontWeight.Bold)
                        // toInt drops the fraction of the score, so 81.9 shows as 81. A blank user
                        // name falls back to a placeholder label.
                        Text(
                            "${s.userName.ifBlank { "未填写信息" }} · ${s.totalSteps} 步 · 评分 ${s.gaitScore.toInt()}",
                            color = TextSecondary, style = MaterialTheme.typography.bodySmall,
                        )
                        Row {
                            TextButton(onClick = { onRestore(s.id) }) { Text("恢复", color = AccentBlue) }
                            // This only records the target; nothing is removed until the dialog's
                            // confirm button is pressed.
                            TextButton(onClick = { purgeTarget = s }) { Text("彻底删除", color = AccentRed) }
                        }
                    }
                }
            }
        }
    }
    // The confirm button purges the captured session's id and then clears purgeTarget. Dismissing
    // or cancelling only clears it.
    purgeTarget?.let { s ->
        AlertDialog(
            onDismissRequest = { purgeTarget = null },
            confirmButton = { TextButton(onClick = { onPurge(s.id); purgeTarget = null }) { Text("彻底删除") } },
            dismissButton = { TextButton(onClick = { purgeTarget = null }) { Text("取消") } },
            title = { Text("彻底删除这条记录？") },
            text = { Text("记录与它的原始数据文件都将被删除，无法恢复。") },
            containerColor = LightSurface,
        )
    }
    // The dialog text counts the sessions as they stand when it is composed.
    if (confirmEmpty) {
        AlertDialog(
            onDismissRequest = { confirmEmpty = false },
            confirmButton = { TextButton(onClick = { onEmpty(); confirmEmpty = false }) { Text("全部删除") } },
            dismissButton = { TextButton(onClick = { confirmEmpty = false }) { Text("取消") } },
            title = { Text("清空回收站？") },
            text = { Text("回收站中的 ${sessions.size} 条记录及其原始数据文件都将被删除，无法恢复。") },
            containerColor = LightSurface,
        )
    }
}
