/*
 * Wraps two DAOs behind one entry point: session calls go to dao and subject calls go to
 * subjectDao, and the class keeps no other state. Methods returning Flow hand back the DAO's
 * streams, while the suspend methods do one-shot reads or writes. buildSession only assembles a
 * GaitSession from measured values and touches neither DAO, so a caller builds first and then
 * passes the result to saveSession.
 */
package com.brilano.gait.data

import kotlinx.coroutines.flow.Flow

/**
 * 步态仓库：封装步态会话与受试者两个 DAO，
 * 向上层暴露统一的数据源入口。
 */
class GaitRepository(
    private val dao: GaitSessionDao,
    private val subjectDao: SubjectDao
) {

    /**
     * Returns the Long produced by dao.insertSession unchanged.
     */
    suspend fun saveSession(session: GaitSession): Long = dao.insertSession(session)

    fun getAllSessions(): Flow<List<GaitSession>> = dao.getAllSessions()

    /**
     * One-shot read that yields null when the DAO finds nothing; use observeSession to follow
     * later changes.
     */
    suspend fun getSession(id: Long): GaitSession? = dao.getSessionById(id)

    /** 响应式地观察单条会话。 */
    fun observeSession(id: Long): Flow<GaitSession?> = dao.observeSession(id)

    suspend fun updateSession(session: GaitSession) = dao.updateSession(session)

    /** 返回 [sinceMs] 之后的会话。 */
    fun getRecentSessions(sinceMs: Long): Flow<List<GaitSession>> = dao.getSessionsSince(sinceMs)

    /**
     * Goes straight to dao.deleteSession and bypasses the trashSession path, so no deletion
     * timestamp is recorded.
     */
    suspend fun deleteSession(id: Long) = dao.deleteSession(id)

    /** 已移入「回收站」的会话流。 */
    fun getTrashedSessions(): Flow<List<GaitSession>> = dao.getTrashedSessions()

    /** 一次性返回全部回收站会话（非响应式）。 */
    suspend fun getTrashedSessionsOnce(): List<GaitSession> = dao.getTrashedSessionsOnce()

    /** 回收站内的会话条数（响应式）。 */
    fun getTrashedCount(): Flow<Int> = dao.getTrashedCount()

    /**
     * 单条移入回收站，并记录删除时刻 [timestampMs]（毫秒）。
     */
    suspend fun trashSession(id: Long, timestampMs: Long) = dao.trashSession(id, timestampMs)

    /** 从回收站恢复 [id] 对应的会话。 */
    suspend fun restoreSession(id: Long) = dao.restoreSession(id)

    /** 清空回收站：删除全部已 [trashSession] 的会话。 */
    suspend fun purgeAllTrashed() = dao.deleteAllTrashed()

    /** 删除全部会话。 */
    suspend fun deleteAll() = dao.deleteAll()

    // ── 受试者 ──────────────────────────────────────────────────────────

    fun getAllSubjects(): Flow<List<SubjectRecord>> = subjectDao.getAll()

    suspend fun getSubject(id: Long): SubjectRecord? = subjectDao.getById(id)

    suspend fun saveSubject(subject: SubjectRecord): Long = subjectDao.insert(subject)

    /** 更新受试者。 */
    suspend fun updateSubject(subject: SubjectRecord) = subjectDao.update(subject)

    /**
     * Mirrors deleteSession but for subjects; it does not touch the session DAO.
     */
    suspend fun deleteSubject(id: Long) = subjectDao.delete(id)

    /**
     * 将监测结果组装成一条 [GaitSession] 实体。
     * durationSeconds 由起止时间自动换算；其余字段直接透传。
     */
    fun buildSession(
        startTimeMs: Long,
        endTimeMs: Long,
        totalSteps: Int,
        averageCadence: Double,
        averageStepLength: Double,
        averageSpeed: Double,
        stepVariability: Double,
        turnCount: Int,
        gaitScore: Double,
        userHeightCm: Float,
        validDurationSeconds: Long = 0,
        walkingSeconds: Long = 0,
        seriesJson: String = "",
        eventsJson: String = "",
        freezeEpisodeCount: Int = 0,
        note: String = "",
        userNote: String = "",
        activityNote: String = "",
        sharedAtMs: Long = 0L
    ): GaitSession {
        // Integer division truncates toward zero, so 2999 ms becomes 2 s, and an end time before
        // the start, such as a gap of -1500 ms, gives -1.
        val durationSeconds = (endTimeMs - startTimeMs) / 1000
        // Only durationSeconds is derived here; validDurationSeconds and walkingSeconds are stored
        // as given and are not checked against it.
        return GaitSession(
            startTimeMs = startTimeMs,
            endTimeMs = endTimeMs,
            durationSeconds = durationSeconds,
            totalSteps = totalSteps,
            averageCadence = averageCadence,
            averageStepLength = averageStepLength,
            averageSpeed = averageSpeed,
            stepVariability = stepVariability,
            turnCount = turnCount,
            gaitScore = gaitScore,
            userHeightCm = userHeightCm,
            validDurationSeconds = validDurationSeconds,
            walkingSeconds = walkingSeconds,
            seriesJson = seriesJson,
            eventsJson = eventsJson,
            freezeEpisodeCount = freezeEpisodeCount,
            note = note,
            userNote = userNote,
            activityNote = activityNote,
            sharedAtMs = sharedAtMs
        )
    }
}
