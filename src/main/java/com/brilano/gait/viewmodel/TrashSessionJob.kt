/*
 * Moves one session to the trash, stamped with the current time. Any exception is logged and not
 * rethrown.
 */
package com.brilano.gait.viewmodel

import android.util.Log

/**
 * 把会话移入回收站,失败时只记录日志。
 */
internal class TrashSessionJob(
    private val viewModel: GaitViewModel,
    private val id: Long,
) {
    suspend fun run() {
        try {
            viewModel.repository.trashSession(id, System.currentTimeMillis())
        } catch (e: Exception) {
            Log.e(TAG, "移入回收站失败", e)
        }
    }

    private companion object {
        const val TAG = "GaitViewModel"
    }
}
