/*
 * Holds one recorded walking session as a Room row in gait_sessions: the computed gait metrics,
 * the series and events stored as text, the walker's profile, and soft-delete and upload
 * bookkeeping. The derived getters read only these fields, so trash and upload status follow from
 * deletedAtMs, uploadState, uploadVersion and infoChangedSinceUpload as the DAO sets them.
 */
package com.brilano.gait.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gait_sessions")
data class GaitSession(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val durationSeconds: Long,
    val totalSteps: Int,
    val averageCadence: Double,
    val averageStepLength: Double,
    val averageSpeed: Double,
    val stepVariability: Double,
    val turnCount: Int,
    val gaitScore: Double,
    val userHeightCm: Float,
    val validDurationSeconds: Long = 0,
    val walkingSeconds: Long = 0,
    val seriesJson: String = "",
    val eventsJson: String = "",
    val freezeEpisodeCount: Int = 0,
    val userName: String = "",
    val gender: String = "",
    val age: Int = 0,
    val healthStatus: String = "",
    val conditionNote: String = "",
    val phonePosition: String = "",
    val rawCsvName: String = "",
    val note: String = "",
    val userNote: String = "",
    val activityNote: String = "",
    val deletedAtMs: Long = 0L,
    val sharedAtMs: Long = 0L,
    /** 2=已上传 3=上传失败 */
    val uploadState: Int = UploadState.NONE,
    val uploadedAtMs: Long = 0L,
    val remoteKey: String = "",
    val uploadError: String = "",
    /** 已上传的共享库版本号 */
    val uploadVersion: Int = 0,
    val infoChangedSinceUpload: Boolean = false
) {
    /**
     * True when any one of name, health status or phone position has non-whitespace text; gender,
     * age and the notes do not count.
     */
    val hasProfile: Boolean get() =
        userName.isNotBlank() || healthStatus.isNotBlank() || phonePosition.isNotBlank()

    /** 活动备注与个人信息均为空 */
    val needsInfoFill: Boolean
        get() = activityNote.isBlank() && userNote.isBlank() && !hasProfile

    /**
     * A deletedAtMs of 0 means the session is live; any positive timestamp puts it in the trash.
     */
    val isTrashed: Boolean get() = deletedAtMs > 0L
    val isUploaded: Boolean get() = uploadState == UploadState.DONE
    val isUploadFailed: Boolean get() = uploadState == UploadState.FAILED
    /**
     * True only for a session uploaded as version 1 whose info changed afterwards; a session that
     * is unuploaded or at another version returns false.
     */
    val canUploadRevision: Boolean
        get() = isUploaded && uploadVersion == 1 && infoChangedSinceUpload
}
