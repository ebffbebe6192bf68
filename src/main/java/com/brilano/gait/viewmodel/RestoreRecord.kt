/*
 * Restores the session with the given id, logging any exception instead of rethrowing it.
 */
package com.brilano.gait.viewmodel

import android.util.Log

internal suspend fun restoreRecord(viewModel: GaitViewModel, id: Long) {
    try {
        viewModel.repository.restoreSession(id)
    } catch (e: Exception) {
        Log.e("GaitViewModel", "恢复记录失败", e)
    }
}
