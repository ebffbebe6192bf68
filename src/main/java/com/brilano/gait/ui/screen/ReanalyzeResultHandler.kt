/*
 * Handles a reanalysis result: non-null means success and may update the selection, null means
 * failure, and each case shows its own toast.
 */
package com.brilano.gait.ui.screen

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.brilano.gait.data.GaitSession

internal class ReanalyzeResultHandler(
    private val context: Context,
    val selectedSession: MutableState<GaitSession?>
) : (GaitSession?) -> Unit {
    override fun invoke(updated: GaitSession?) {
        if (updated != null) {
            // Swaps in the result only when the selected session has the same id; otherwise the
            // selection stays as it is.
            if (selectedSession.value?.id == updated.id) selectedSession.value = updated
            Toast.makeText(context, "已重新分析", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "重新分析失败（缺少原始数据文件？）", Toast.LENGTH_LONG).show()
        }
    }
}
