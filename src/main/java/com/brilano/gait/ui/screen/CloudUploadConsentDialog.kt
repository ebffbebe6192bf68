/*
 * Shows a modal consent dialog and reports the user's choice through two callbacks; it uploads
 * nothing itself. The caller must hide the dialog and run the upload. The body is a column of
 * numbered sections built from two private helpers, SectionTitle and Paragraph. It ends with an
 * acknowledgement checkbox whose local state gates the confirm button.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.LightSurface
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.ui.theme.TextTertiary

/**
 * Data-upload consent dialog.
 *
 * It spells out what is uploaded (raw sensor data files plus the subject
 * metadata the user typed into the recording), the purpose (gait algorithm
 * research and evaluation), how it is stored, the fact that participation is
 * entirely voluntary, and how to have the data removed later.
 *
 * The "agree" button stays disabled until the user has acknowledged via the
 * checkbox.
 */
@Composable
fun CloudUploadConsentDialog(
    onAgree: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Held with remember, so this survives recomposition but resets to false whenever the dialog
    // leaves composition and is shown again. Because it is not rememberSaveable, recreating the
    // activity (for example on rotation) also clears it.
    var checked by remember { mutableStateOf(false) }
    // Routing onDismissRequest to onDismiss makes a back press or a tap outside the dialog act
    // exactly like the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onAgree,
                enabled = checked,
            ) {
                // The explicit color replaces the button's own disabled tint, so this condition
                // must stay in step with enabled above. Otherwise the label could look active
                // while clicks are ignored.
                Text(
                    text = "同意并上传",
                    color = if (checked) AccentGreen else TextTertiary,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("上传数据到研究团队", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                // This body sits in a column capped at 400 dp and made scrollable. Long consent
                // text then scrolls inside the dialog instead of pushing the buttons off screen.
                Text(
                    text = "您即将把本机的一条步态监测记录上传到研究团队的云端服务器。请在继续前了解以下事项：",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
                Spacer(Modifier.height(12.dp))

                // Section numbers are written into the title strings by hand, so inserting or
                // reordering a section means renumbering the later ones.
                SectionTitle("1. 上传的内容")
                // The two string pieces are joined with + purely for line length and have no
                // separator between them. A split must therefore fall where the sentence can run
                // on directly.
                Paragraph(
                    "该记录的原始传感器数据文件（六轴加速度与角速度），以及您在记录中填写的受试者信息：" +
                    "姓名、性别、年龄、身高、健康状态、手机佩戴位置、期间活动与备注。"
                )

                SectionTitle("2. 用途")
                Paragraph(
                    "仅用于本项目的步态算法研究与效果评估，不作为临床诊断依据，不用于商业用途，不对外公开，不向第三方提供。"
                )

                SectionTitle("3. 存放与访问")
                Paragraph(
                    "文件存放于腾讯云对象存储（中国大陆境内），存储桶为私有权限，仅项目研究人员通过受控账号可以访问。" +
                    "上传过程经加密传输。"
                )

                SectionTitle("4. 您的权利")
                Paragraph(
                    "是否上传完全由您决定。拒绝上传不影响软件的其余功能，记录会继续保存在本机。" +
                    "您随时可以使用「保存 CSV」或「共享」把数据导出到本机自行保管。"
                )

                SectionTitle("5. 撤回与删除")
                Paragraph(
                    "您可以随时卸载本软件，本机数据将随之删除。已上传到云端的数据不会随卸载自动删除，" +
                    "如需删除请联系研究人员处理。"
                )

                // The last Paragraph has no bottom padding, so this spacer alone separates the
                // sections from the checkbox row.
                Spacer(Modifier.height(8.dp))

                // Making the whole row clickable lets a tap on the label toggle the box too. The
                // Checkbox's own callback writes the same state, so either path yields a
                // consistent value.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { checked = !checked },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Checkbox(checked = checked, onCheckedChange = { checked = it })
                    Text(
                        text = "我已阅读并同意上述内容",
                        color = TextPrimary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        },
        shape = RoundedCornerShape(18.dp),
        containerColor = LightSurface,
    )
}

/**
 * The 6 dp top padding is what separates each section from the paragraph before it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp, bottom = 6.dp),
        color = AccentBlue,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Paragraph adds no padding of its own, so vertical spacing between sections comes entirely from
 * SectionTitle.
 */
@Composable
private fun Paragraph(text: String) {
    Text(
        text = text,
        color = TextSecondary,
        fontSize = 13.5.sp,
        lineHeight = 21.sp,
    )
}
