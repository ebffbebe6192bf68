/*
 * Reports the CSV save outcome as a short toast: true shows the saved message, false shows the
 * failure message.
 */
package com.brilano.gait.ui.screen

import android.content.Context
import android.widget.Toast

internal class SaveResultToast(
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(savedOk: Boolean) {
        Toast.makeText(
            context,
            if (savedOk) "已保存 CSV 文件" else "保存失败",
            Toast.LENGTH_SHORT
        ).show()
    }
}
