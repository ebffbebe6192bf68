/*
 * Deletes a subject archive by id; any thrown Exception is logged and not rethrown.
 */
package com.brilano.gait.viewmodel

import android.util.Log

/**
 * 删除受试者档案；失败时只记录日志。
 */
suspend fun GaitViewModel.deleteSubjectArchive(id: Long) {
    try {
        repository.deleteSubject(id)
    } catch (e: Exception) {
        Log.e("GaitViewModel", "删除受试者档案失败", e)
    }
}
