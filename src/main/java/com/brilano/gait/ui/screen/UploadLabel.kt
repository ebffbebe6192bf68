/*
 * Picks one upload status text for a session, preferring live progress over the session's stored
 * upload flags.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brilano.gait.data.GaitSession

/** Label for the cloud-upload state of one session. */
@Composable
private fun RowScope.UploadLabel(
    uploadProgress: Int?,
    session: GaitSession,
) {
    Text(
        when {
            // Checked top-down, so canUploadRevision wins over isUploaded when both are set.
            uploadProgress != null -> "上传中 $uploadProgress%"
            session.canUploadRevision -> "上传新版（仅此一次）"
            session.isUploaded -> "已上传（不可重复上传）"
            session.isUploadFailed -> "上传失败，点击重试"
            else -> "上传到云端"
        },
    )
}
