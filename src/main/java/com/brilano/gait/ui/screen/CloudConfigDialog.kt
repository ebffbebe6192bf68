/*
 * Shows a modal dialog for editing a cloud function endpoint and an upload token, held as local
 * Compose state seeded from the caller's values. Nothing reaches the caller until the save button
 * is pressed, which passes both values, trimmed, to onSave and then calls onDismiss. Cancelling or
 * dismissing the dialog discards the edits.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilano.gait.ui.theme.LightSurface
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextTertiary

/**
 * The dialog has no visibility flag, so the caller must stop composing it when onDismiss fires.
 */
@Composable
fun CloudConfigDialog(
    initialEndpoint: String,
    initialToken: String,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so later changes to initialEndpoint or initialToken do not reset the
    // fields while the dialog stays composed.
    var endpoint by remember { mutableStateOf(initialEndpoint) }
    var token by remember { mutableStateOf(initialToken) }
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(16.dp),
        containerColor = LightSurface,
        title = {
            Text(
                "配置云函数",
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tells the user this field takes the cloud function's URL, not a storage bucket
                // address, and that a bucket address makes uploads fail.
                Text(
                    "填**云函数地址**（腾讯云函数 URL），不是对象存储桶的地址。\n" +
                        "桶地址填进来一定上传失败。",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextTertiary,
                )
                OutlinedTextField(
                    value = endpoint,
                    onValueChange = { endpoint = it },
                    label = { Text("云函数地址") },
                    placeholder = { Text("https://xxxx.apigw.tencentcs.com/...") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = token,
                    onValueChange = { token = it },
                    label = { Text("上传口令（UPLOAD_TOKEN）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The token must match the cloud function's UPLOAD_TOKEN exactly, or be left empty
                // if none is set. Surrounding spaces are still dropped, because save trims the
                // value.
                Text(
                    "口令要与云函数里配置的 UPLOAD_TOKEN 完全一致；云函数没配口令时这里留空。",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextTertiary,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(endpoint.trim(), token.trim())
                    onDismiss()
                },
            ) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}
