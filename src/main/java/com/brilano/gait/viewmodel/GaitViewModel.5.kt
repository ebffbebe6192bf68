package com.brilano.gait.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.data.GaitRepository
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SensorFrame
import com.brilano.gait.data.SessionSeriesCodec
import com.brilano.gait.sensor.GaitAnalyzer
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GaitViewModel(application: Application) : AndroidViewModel(application) {

    private var watchdogHits = 0

    private val gaitAnalyzer = GaitAnalyzer()

    // ===== Repository & History =====
    private val repository = GaitRepository(application)

    private val _lastSession = MutableStateFlow<GaitSession?>(null)

    private val _saveMessage = MutableStateFlow<String?>(null)

    // ===== 传感器录制：构建本次记录的会话元信息 =====
    private fun buildNote(filteredFreeze: Int, gaps: List<Double>, watchdogHits: Int): String {
        val notes = mutableListOf<String>()
        if (gaps.isNotEmpty()) {
            val total = gaps.sum()
            notes.add(
                "数据中断 ${gaps.size} 处（共 ${String.format("%.1f", total)} 秒，" +
                    "最长 ${String.format("%.1f", gaps.max())} 秒）"
            )
        }
        // parseWatchdogFromNote matches this exact wording, so both must change together.
        if (watchdogHits > 0) notes.add("自动恢复传感器 ${watchdogHits} 次")
        if (filteredFreeze > 0) notes.add("已按阈值剔除 $filteredFreeze 个疑似误判的短冻结事件")
        return notes.joinToString("；")
    }

    // ===== 分析结果 =====
    private val turnSpans = mutableListOf<Pair<Double, Double>>()

    private val freezeSpans = mutableListOf<Pair<Double, Double>>()
    /**
     * 冻结过滤：丢弃短于 1.5s 的事件；若保留事件的冻结时长/分钟不足 1.0，
     * 则全部清除，返回空列表。
     */
    private fun filterFreezeEvents(
        events: List<Pair<Double, Double>>,
        totalDurationSec: Double
    ): List<Pair<Double, Double>> {
        val minDurationSec = 1.5
        // An event of exactly 1.5 s is kept.
        val kept = events.filter { (s, e) -> (e - s) >= minDurationSec }
        val keptDur = kept.sumOf { (s, e) -> e - s }
        val ratePerMin = if (totalDurationSec > 0.0)
            keptDur / (totalDurationSec / 60.0) else 0.0
        // Example: a 120 s session with 2.0 s of kept freeze gives 2.0 / 2 = 1.0, so the spans are
        // kept. With 1.9 s kept, all spans are dropped. A zero duration gives a rate of 0, which
        // always returns an empty list.
        return if (ratePerMin >= 1.0) kept else emptyList()
    }

    /**
     * 把分析帧的逐帧能量最近邻映射到导出帧上（两者均已按时间升序）。
     * 双指针 O(n)。分析帧与结果不匹配、无分析帧或无导出帧时返回 null。
     */
    private fun alignEnergy(
        exportFrames: List<SensorFrame>,
        analyzedFrames: List<SensorFrame>,
        eLow: FloatArray?,
        eHigh: FloatArray?
    ): Pair<FloatArray, FloatArray>? {
        if (eLow == null || eHigh == null) return null
        // k indexes the energy arrays by analyzed-frame position, so eLow must have one value per
        // analyzed frame.
        if (analyzedFrames.isEmpty() || eLow.size != analyzedFrames.size) return null
        if (exportFrames.isEmpty()) return null
        val out1 = FloatArray(exportFrames.size)
        val out2 = FloatArray(exportFrames.size)
        var j = 0
        for (i in exportFrames.indices) {
            val t = exportFrames[i].timestampMs
            // j only moves forward, so both lists must be sorted by time. It stops at the last
            // analyzed frame at or before t; export frames before the first analyzed frame stay at
            // j = 0.
            while (j + 1 < analyzedFrames.size && analyzedFrames[j + 1].timestampMs <= t) j++
            val k = if (j + 1 < analyzedFrames.size &&
                kotlin.math.abs(analyzedFrames[j + 1].timestampMs - t) <
                kotlin.math.abs(analyzedFrames[j].timestampMs - t)
            ) j + 1 else j
            // k is the nearer of j and j+1. On a tie the earlier frame j wins because the
            // comparison is strict.
            out1[i] = eLow[k]
            out2[i] = eHigh[k]
        }
        return out1 to out2
    }

    /**
     * 由分析结果 + 传感器帧生成会话摘要数据。
     *
     * 统计前先截掉数据末尾 10 秒的填充帧，序列、转身、冻结事件与导出帧
     * 都只保留截止时刻之前的部分。
     */
    private fun summarizeResult(
        result: AnalysisResult,
        allFrames: List<SensorFrame>,
        watchdogHits: Int
    ): SessionSummary {
        // 去掉尾部 10 秒填充，数据不足时截止时刻取 0
        val rawTailSec = (allFrames.last().timestampMs - allFrames.first().timestampMs) /
            1000.0 - 10.0
        // Example: frames spanning 70 s give a limit of 60 s. Frames spanning 8 s give -2, which
        // is clamped to 0.
        val limitSec = rawTailSec.coerceAtLeast(0.0)
        val trimmedSeries = result.series.filter { it.t <= limitSec }
        // Spans that start after the limit are dropped, and spans that straddle it are clipped to
        // end at the limit.
        val trimmedTurnSpans = result.turnSpans.mapNotNull { (s, e) ->
            if (s > limitSec) null else s to minOf(e, limitSec)
        }
        val trimmedTurnTimes = trimmedTurnSpans.map { it.second }
        val freezeSpansRaw = result.freezeSpans.mapNotNull { (s, e) ->
            if (s > limitSec) null else s to minOf(e, limitSec)
        }
        // 冻结过滤：短于 1.5s 不计；每分钟冻结时长不足 1.0 秒则清零
        val freezeSpans = filterFreezeEvents(freezeSpansRaw, limitSec)
        // This count includes events dropped for being short and events cleared by the rate rule.
        val filteredFreezeCount = freezeSpansRaw.size - freezeSpans.size
        // 数据包间隔 > 0.5s 才算真实中断
        val gapSegments = (1 until allFrames.size).mapNotNull { i ->
            val dt = (allFrames[i].timestampMs - allFrames[i - 1].timestampMs) / 1000.0
            // This uses all frames, including the trimmed tail. Example: timestamps 1000 ms and
            // 1700 ms give a 0.7 s gap, while exactly 0.5 s is not a gap.
            if (dt > 0.5) dt else null
        }

        val walking = trimmedSeries.filter { it.isWalking }
        val avgCar = if (walking.isEmpty()) 0.0 else walking.map { it.cadence }.average()
        val avgVel = if (walking.isEmpty()) 0.0 else walking.map { it.speed }.average()
        val avgScr = if (trimmedSeries.isEmpty()) 0.0 else trimmedSeries.map { it.gaitScore }.average()
        val avgSl = gaitAnalyzer.stepLength
        val avgSv = gaitAnalyzer.stepVariability
        val totstep = trimmedSeries.lastOrNull()?.steps ?: 0
        // This counts walking entries in the trimmed series.
        val walkingSeconds = walking.size

        // 只截尾：时间原点不变
        val trimmedEndMs = allFrames.first().timestampMs + (limitSec * 1000).toLong()
        // toLong truncates fractional milliseconds, so a frame exactly on a fractional limit may
        // be excluded.
        val trimmedFrames = allFrames.filter { it.timestampMs <= trimmedEndMs }
        val trimmedEnergy = alignEnergy(
            trimmedFrames, result.analyzedFrames, result.frameELow, result.frameEHigh
        )

        return SessionSummary(
            trimmedLimitSec = limitSec,
            totalSteps = totstep,
            avgCadence = avgCar,
            avgSpeed = avgVel,
            avgScore = avgScr,
            stepLength = avgSl,
            variability = avgSv,
            turnCount = trimmedTurnSpans.size,
            walkingSeconds = walkingSeconds,
            seriesJson = SessionSeriesCodec.encodeSeries(trimmedSeries),
            eventsJson = SessionSeriesCodec.encodeEvents(
                trimmedTurnTimes, freezeSpans, trimmedTurnSpans
            ),
            freezeEpisodeCount = freezeSpans.size,
            note = buildNote(filteredFreezeCount, gapSegments, watchdogHits),
            trimmedFrames = trimmedFrames,
            trimmedELow = trimmedEnergy?.first,
            trimmedEHigh = trimmedEnergy?.second
        )
    }

    /**
     * 汇总分析结果并保存为会话；有效数据不足 5 秒时给出提示。
     */
    private suspend fun saveAnalyzedSession(
        result: AnalysisResult,
        allFrames: List<SensorFrame>,
        recordingStartMs: Long
    ) {
        // summarizeResult calls first() and last(), which throw on an empty list.
        if (allFrames.isEmpty()) return
        val s = summarizeResult(result, allFrames, watchdogHits)
        // The seconds are truncated first, so 4.9 s counts as short and 5.0 s does not.
        val short = s.trimmedLimitSec.toLong() < 5
        val session = repository.buildSession(
            startTime = recordingStartMs,
            endTime = allFrames.last().timestampMs,
            totalSteps = s.totalSteps,
            avgCadence = s.avgCadence,
            stepLength = s.stepLength,
            avgSpeed = s.avgSpeed,
            variability = s.variability,
            turnCount = s.turnCount,
            avgScore = s.avgScore,
            peakEnergyHigh = 0f,
            durationSeconds = s.trimmedLimitSec.toLong(),
            walkingSeconds = s.walkingSeconds,
            seriesJson = s.seriesJson,
            eventsJson = s.eventsJson,
            freezeEpisodeCount = s.freezeEpisodeCount,
            note = s.note
        )
        val id = repository.saveSession(session)
        val saved = session.copy(id = id)
        // This is published after saveSession, so the session carries its stored id.
        _lastSession.value = saved
        withContext(Dispatchers.IO) {
        }
        // A null clears any earlier warning after a normal-length save.
        _saveMessage.value = if (short)
            "有效数据过短（＜5秒），本次记录可能不可靠" else null
    }

    /**
     * 在 viewModelScope 中处理指定会话，完成后回调 [onDone]。
     */
    fun reanalyzeSession(
        session: GaitSession,
        onDone: (GaitSession) -> Unit = {}
    ) {
        viewModelScope.launch {
            onDone(session)
        }
    }

    /** 逐行读取 CSV 格式的传感器帧，跳过空行、注释行与表头行。 */
    @Throws(FileNotFoundException::class)
    private fun readSensorFrames(file: File): List<SensorFrame> {
        val frames = ArrayList<SensorFrame>()
        // useLines closes the reader even if parsing throws.
        file.bufferedReader().useLines { lines ->
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("timestamp")) continue
                // Lines that fromCsvLine cannot parse are skipped without error.
                val frame = SensorFrame.fromCsvLine(trimmed)
                if (frame != null) frames.add(frame)
            }
        }
        return frames
    }

    /** 从会话备注文本中读出「自动恢复传感器 N 次」的次数，找不到时返回 0。 */
    private fun parseWatchdogFromNote(note: String): Int {
        val m = Regex("""自动恢复传感器 (\d+) 次""").find(note)
        // A missing match or a non-integer count returns 0.
        return m?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

}
