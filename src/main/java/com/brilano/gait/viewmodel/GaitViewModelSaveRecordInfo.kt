package com.brilano.gait.viewmodel

import android.util.Log
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SubjectSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persists edited record info. The session lookup, the CSV rename/retag, the update and the remembered
 * subject all run on [Dispatchers.IO]. The updated session, or the given one if saving failed, is then
 * passed to [onUpdated].
 */
internal suspend fun GaitViewModel.saveRecordInfoInBackground(
    session: GaitSession,
    profile: SubjectProfile,
    activityNote: String,
    userNote: String,
    onUpdated: (GaitSession) -> Unit,
) {
    val updated = withContext(Dispatchers.IO) {
        try {
            // Re-reads the stored row so the edit applies to current data; a missing row falls
            // back to the caller's copy.
            val latest = repository.getSession(session.id) ?: session
            // conditionNote survives only when the untrimmed healthStatus is exactly "其他"; a
            // negative age is stored as 0.
            val updated = latest.copy(
                userName = profile.userName.trim(),
                gender = profile.gender.trim(),
                age = profile.age.coerceAtLeast(0),
                healthStatus = profile.healthStatus.trim(),
                conditionNote = if (profile.healthStatus == "其他") profile.conditionNote.trim() else "",
                phonePosition = profile.phonePosition.trim(),
                activityNote = activityNote.trim(),
                userNote = userNote.trim()
            )
            // A height of 0 or less leaves the stored height as is; comparing as Double makes 170
            // equal 170.0.
            val changedHeight = profile.heightCm > 0 &&
                profile.heightCm.toDouble() != latest.userHeightCm.toDouble()
            val changed = changedHeight ||
                latest.userName != updated.userName ||
                latest.gender != updated.gender ||
                latest.age != updated.age ||
                latest.healthStatus != updated.healthStatus ||
                latest.conditionNote != updated.conditionNote ||
                latest.phonePosition != updated.phonePosition ||
                latest.activityNote != updated.activityNote ||
                latest.userNote != updated.userNote
            // A changed height goes through applyHeight.
            val withHeight = if (changedHeight) applyHeight(updated, profile.heightCm.toFloat()) else updated
            // Rename and retag the raw CSV; the copy carries the new name when one is returned.
            val renamed = renameAndRetagRawCsv(withHeight)
            val withCsv = if (renamed != null) withHeight.copy(rawCsvName = renamed) else withHeight
            val finalUpdated = if (changed && latest.isUploaded && latest.uploadVersion < 2) {
                withCsv.copy(infoChangedSinceUpload = true)
            } else {
                withCsv
            }
            repository.updateSession(finalUpdated)
            // The remembered subject comes from finalUpdated, so it holds trimmed values, and
            // toInt truncates the height, e.g. 172.9 becomes 172.
            prefs.rememberSubject(
                SubjectSnapshot(
                    userName = finalUpdated.userName,
                    gender = finalUpdated.gender,
                    age = finalUpdated.age,
                    heightCm = finalUpdated.userHeightCm.toInt(),
                    healthStatus = finalUpdated.healthStatus,
                    conditionNote = finalUpdated.conditionNote,
                    phonePosition = finalUpdated.phonePosition
                )
            )
            finalUpdated
        } catch (e: Exception) {
            // A failure after updateSession also yields null, so onUpdated gets the old session
            // even though the row was saved.
            Log.e("GaitViewModel", "保存记录信息失败", e)
            null
        }
    }
    // onUpdated runs even when saving threw, falling back to the given session.
    onUpdated(updated ?: session)
}
