/*
 * Turns a subject profile form into a stored subject record by trimming text fields, clamping age
 * and height to at least zero, keeping the condition note only for the one literal health status,
 * and stamping the save time.
 */
package com.brilano.gait.viewmodel

import android.util.Log
import com.brilano.gait.data.SubjectRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates (when no positive [existingId]) or updates the chosen subject profile. The lookup of an existing
 * record plus the insert/update all run on [Dispatchers.IO]; [onDone] is called afterwards.
 */
internal suspend fun GaitViewModel.saveSubjectInBackground(
    existingId: Long?,
    profile: SubjectProfile,
    onDone: () -> Unit,
) {
    withContext(Dispatchers.IO) {
        try {
            // One timestamp is read before branching, so a new record and an updated one are
            // stamped the same way.
            val now = System.currentTimeMillis()
            // Zero or negative ids count as new, so an existingId of 0 inserts a fresh record.
            if (existingId == null || existingId <= 0L) {
                repository.saveSubject(
                    SubjectRecord(
                        userName = profile.userName.trim(),
                        gender = profile.gender.trim(),
                        age = profile.age.coerceAtLeast(0),
                        heightCm = profile.heightCm.coerceAtLeast(0),
                        healthStatus = profile.healthStatus.trim(),
                        conditionNote = if (profile.healthStatus == "其他") profile.conditionNote.trim() else "",
                        phonePosition = profile.phonePosition.trim(),
                        updatedAtMs = now
                    )
                )
            } else {
                // A missing record ends the block without saving anything, and onDone still runs.
                val current = repository.getSubject(existingId) ?: return@withContext
                repository.updateSubject(
                    current.copy(
                        userName = profile.userName.trim(),
                        gender = profile.gender.trim(),
                        age = profile.age.coerceAtLeast(0),
                        heightCm = profile.heightCm.coerceAtLeast(0),
                        healthStatus = profile.healthStatus.trim(),
                        conditionNote = if (profile.healthStatus == "其他") profile.conditionNote.trim() else "",
                        phonePosition = profile.phonePosition.trim(),
                        updatedAtMs = now
                    )
                )
            }
        } catch (e: Exception) {
            // The error is logged and swallowed, so the caller cannot tell a failed save from a
            // successful one.
            Log.e("GaitViewModel", "保存受试者档案失败", e)
        }
    }
    // Runs on the caller's context after the IO block finishes, whether the save succeeded, failed
    // or skipped.
    onDone()
}
