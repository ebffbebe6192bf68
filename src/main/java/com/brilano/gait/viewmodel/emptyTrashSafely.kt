/*
 * Empties the trash by deleting each trashed session's raw files, then purging the sessions.
 */
package com.brilano.gait.viewmodel

import android.util.Log

/** 清空回收站：逐会话 deleteRawFiles 删原始文件后再 purgeAllTrashed。 */
suspend fun GaitViewModel.emptyTrashSafely() {
    try {
        val trashed = repository.getTrashedSessionsOnce()
        for (s in trashed) deleteRawFiles(s, s.id)
        // Skipped when any earlier deleteRawFiles call throws.
        repository.purgeAllTrashed()
    } catch (e: Exception) {
        Log.e("GaitViewModel", "清空回收站失败", e)
    }
}
