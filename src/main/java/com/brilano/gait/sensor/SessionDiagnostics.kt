/*
 * Tracks one capture session as a timeline of system state and data flow. startSession registers a
 * screen on/off receiver and posts a 1 Hz sampler on the main looper, while onFrame updates
 * frame-arrival and sensor-timestamp gap statistics. Events are stamped with seconds since start
 * and written to the list and to logcat. Each sampler tick appends one status line and clears the
 * per-second frame count. endSession stops both and freezes the elapsed clock, after which
 * summaryLineFor, timelineCommentLines and renderTimeline read the accumulated fields; only
 * recordingStartWallMs is volatile.
 */
package com.brilano.gait.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 一次采集会话的"系统状态时间线"追踪器。
 * 记录维度：帧间隔/硬件时钟间隔、屏幕 亮↔灭、电池优化白名单、Doze、省电模式、
 *          采样心跳（检测主线程是否被冻结）、GaitKeepAliveService 状态。
 *
 * 每秒采样一次，关键事件实时记录。
 */
class SessionDiagnostics(private val context: Context) {

    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * The sampler runs on the main looper, so a blocked or frozen main thread shows up as a late
     * sample rather than a missing one.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Both lists grow without limit for the whole session and are cleared only by reset at the
     * next startSession; the capacities are just initial sizes.
     */
    private val events = ArrayList<String>(64)
    private val samples = ArrayList<String>(320)

    // 由 markRecordingStart 置位，可能来自非主线程。
    @Volatile private var recordingStartWallMs: Long = 0L

    /**
     * Gates onFrame, notePause and the sampler, and makes sinceStartSec read the live clock while
     * true and the frozen sessionEndElapsed once false.
     */
    private var active = false
    private var sessionStartWallMs = 0L
    private var sessionStartElapsed = 0L
    private var sessionEndElapsed = 0L
    private var userPaused = false

    // 采样器
    private var sampler: Runnable? = null
    private var lastSampleElapsed = 0L
    private var sampleTicks = 0L

    // 屏幕
    private var screenOn = true
    private var screenOffCount = 0
    /**
     * A negative value means no screen-off has been seen yet in this session.
     */
    private var firstScreenOffSec = -1.0
    private var receiverRegistered = false

    // 帧统计
    private var framesThisSecond = 0
    private var framesTotal = 0
    private var lastFrameElapsedMs = 0L
    private var firstFrameElapsedMs = 0L
    private var lastFrameArrivedMs = 0L
    private var maxGapMs = 0L
    private var maxGapAtSec = 0.0
    private var gapCount = 0
    /**
     * Stays true while consecutive frame intervals remain at or above 500 ms, so one long outage
     * counts as a single gap however many late frames it spans.
     */
    private var inGap = false
    private var gapStartSec = 0.0

    // 硬件时钟间隔
    private var lastSensorNanos = 0L
    private var maxHwGapMs = 0L
    private var hwSamples = 0L

    // 服务 / 休眠锁观察
    private var fgsSeenRunning = false
    private var fgsSeenStopped = false
    private var wakeLockSeenHeld = false

    // 应用前后台观察
    private var appForeground = false

    /**
     * Registered only between startSession and endSession; a screen-off bumps the counter and
     * records the time of the first one only.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    screenOn = true
                    event("屏幕", "亮屏")
                }
                Intent.ACTION_SCREEN_OFF -> {
                    screenOn = false
                    screenOffCount++
                    if (firstScreenOffSec < 0.0) firstScreenOffSec = sinceStartSec()
                    event("屏幕", "息屏")
                }
            }
        }
    }

    // ---------- 会话生命周期 ----------

    fun startSession(startWallMs: Long, startElapsedMs: Long) {
        // Clears the previous session's counters first; screenOn, appForeground and the start
        // fields are not touched by reset and are set here or kept as they are.
        reset()
        active = true
        sessionStartWallMs = startWallMs
        sessionStartElapsed = startElapsedMs
        lastSampleElapsed = startElapsedMs
        // 首帧到来前不判定帧间隔
        lastFrameElapsedMs = 0L
        // The receiver reports only changes, so the current screen state is read once at start.
        screenOn = powerManager.isInteractive
        registerScreenReceiver()
        event("会话", "开始采集（屏幕" + (if (screenOn) "亮" else "已灭") + "）")
        if (!isBatteryOptimizationIgnored()) event("环境", "⚠ 未加入电池优化白名单")
        startSampler()
    }

    fun endSession() {
        // Returns early when not active, so a second call cannot overwrite the recorded end time.
        if (!active) return
        // The sampler stops before the end time is taken, so no tick lands after it; the closing
        // event is still stamped from the live clock because active is cleared last.
        stopSampler()
        unregisterScreenReceiver()
        sessionEndElapsed = SystemClock.elapsedRealtime()
        event("会话", "结束采集")
        active = false
    }

    private fun reset() {
        events.clear(); samples.clear()
        framesThisSecond = 0; framesTotal = 0
        maxGapMs = 0; maxGapAtSec = 0.0; gapCount = 0; inGap = false
        screenOffCount = 0; firstScreenOffSec = -1.0
        maxHwGapMs = 0; hwSamples = 0; lastSensorNanos = 0
        sampleTicks = 0; recordingStartWallMs = 0L
        firstFrameElapsedMs = 0L; lastFrameArrivedMs = 0L
        fgsSeenRunning = false; fgsSeenStopped = false; wakeLockSeenHeld = false
        userPaused = false
    }

    // ---------- 帧钩子 ----------

    fun onFrame(sensorNanos: Long) {
        if (!active) return
        val nowElapsed = SystemClock.elapsedRealtime()
        framesThisSecond++
        framesTotal++
        if (firstFrameElapsedMs == 0L) firstFrameElapsedMs = nowElapsed
        lastFrameArrivedMs = nowElapsed
        watchKeepAlive()

        // 帧到达间隔
        val prev = lastFrameElapsedMs
        // A zero previous time means no frame has arrived yet, so the first frame produces no
        // interval.
        if (prev > 0L) {
            val gap = nowElapsed - prev
            if (gap > maxGapMs) { maxGapMs = gap; maxGapAtSec = sinceStartSec() }
            // Example: frames at 1000 and 1700 ms give a 700 ms interval, which opens a gap and
            // counts it once; a following frame at 1720 ms (20 ms) closes it and logs the time
            // since the late frame arrived.
            if (gap >= 500L) {
                if (!inGap) { inGap = true; gapCount++; gapStartSec = sinceStartSec()
                    event("数据", "中断开始") }
            } else if (inGap) {
                inGap = false
                event("数据", "中断结束（持续 %.1f s）".format(Locale.US, sinceStartSec() - gapStartSec))
            }
        }
        lastFrameElapsedMs = nowElapsed

        // 硬件时钟间隔（按传感器时间戳计算）
        if (sensorNanos > 0L) {
            if (lastSensorNanos > 0L) {
                // Integer division truncates to whole milliseconds, so 19,999,999 ns counts as 19
                // ms; an interval is taken only when both timestamps are positive.
                val hwGapMs = (sensorNanos - lastSensorNanos) / 1_000_000
                if (hwGapMs > maxHwGapMs) maxHwGapMs = hwGapMs
            }
            lastSensorNanos = sensorNanos
            hwSamples++
        }
    }

    // ---------- 应用前后台 ----------

    /** App 进入/退出前台。 */
    fun noteAppForeground(foreground: Boolean) {
        // Repeated reports are ignored, and the flag is updated even when no session is active so
        // the sampler shows the right state from the first tick.
        if (appForeground == foreground) return
        appForeground = foreground
        if (active) event("应用", if (foreground) "回到前台" else "退到后台")
    }

    // ---------- 用户暂停 ----------

    fun notePause(paused: Boolean) {
        if (!active) return
        userPaused = paused
        // Pausing closes any open gap so that the pause itself is never logged as a data
        // interruption.
        if (paused) {
            if (inGap) { inGap = false
                event("数据", "中断结束（持续 %.1f s）".format(Locale.US, sinceStartSec() - gapStartSec)) }
            event("采集", "用户暂停（暂停时长不计入数据中断）")
        } else {
            // Without this, the first frame after resuming would be measured from the last frame
            // before the pause and would count as a gap.
            lastFrameElapsedMs = SystemClock.elapsedRealtime()  // 从暂停结束处重新追踪
            event("采集", "用户继续")
        }
    }

    // ---------- 1 Hz 采样器 ----------

    private fun startSampler() {
        // Reschedules itself every 1000 ms and stops on its own once active is false, as well as
        // through removeCallbacks in stopSampler.
        val r = object : Runnable {
            override fun run() {
                if (!active) return
                sample()
                handler.postDelayed(this, 1000L)
            }
        }
        sampler = r
        handler.postDelayed(r, 1000L)   // 第一次在 1s 后采样
    }

    private fun stopSampler() { sampler?.let { handler.removeCallbacks(it) }; sampler = null }

    private fun sample() {
        val nowElapsed = SystemClock.elapsedRealtime()
        // The first tick measures from the start time set in startSession; normal ticks are about
        // 1000 ms apart.
        val intervalMs = nowElapsed - lastSampleElapsed
        sampleTicks++
        val sb = StringBuilder(96)
        sb.append('+').append("%5.1fs".format(Locale.US, sinceStartSec()))
        sb.append(" 帧=").append("%3d".format(Locale.US, framesThisSecond))
        sb.append(" 屏幕=").append(if (screenOn) "亮" else "灭")
        sb.append(" 应用=").append(if (appForeground) "前台" else "后台")
        sb.append(" 唤醒锁=").append(if (GaitKeepAliveService.isWakeLockHeld) "持有" else "无")
        sb.append(" 前台服务=").append(if (GaitKeepAliveService.isRunning) "运行" else "未运行")
        sb.append(" 节拍音=").append(if (BeatMetronome.isPlaying) "播放" else "停")
        sb.append(" Doze=").append(if (isDeviceIdle()) "是" else "否")
        sb.append(" 省电=").append(if (powerManager.isPowerSaveMode) "开" else "关")
        // Example: a tick arriving 3500 ms after the last one exceeds 2000 ms, so the line is
        // flagged and a stall event is recorded.
        if (intervalMs > 2000L) {                               // 采样本身被延迟 = 主线程卡住
            sb.append(" ⚠采样延迟").append(intervalMs).append("ms")
            event("主线程", "停滞 $intervalMs ms（疑似进程被冻结）")
        }
        samples.add(sb.toString())
        // Cleared after writing so each line shows only the frames that arrived since the previous
        // tick.
        framesThisSecond = 0
        lastSampleElapsed = nowElapsed
        watchKeepAlive()
    }

    private fun watchKeepAlive() {
        if (GaitKeepAliveService.isRunning) fgsSeenRunning = true
        else if (fgsSeenRunning) fgsSeenStopped = true      // 出现过又没了 = 服务曾中断
        if (GaitKeepAliveService.isWakeLockHeld) wakeLockSeenHeld = true
    }

    // ---------- 工具 ----------

    private fun isDeviceIdle(): Boolean = try { powerManager.isDeviceIdleMode } catch (e: Exception) { false }

    /**
     * Any exception from the query is treated as not whitelisted.
     */
    private fun isBatteryOptimizationIgnored(): Boolean = try {
        powerManager.isIgnoringBatteryOptimizations(context.packageName)
    } catch (e: Exception) { false }

    /** 会话统计摘要行；无数据或 sessionStartWallMs 与当前会话不符时返回 null。 */
    fun summaryLineFor(sessionStartWallMs: Long): String? {
        // Returns null when the session recorded neither frames nor events.
        if (framesTotal == 0 && events.isEmpty()) return null
        // A value from markRecordingStart takes precedence over the session start, and the
        // caller's key must match it exactly.
        val currentMs = if (recordingStartWallMs != 0L) recordingStartWallMs else this.sessionStartWallMs
        if (sessionStartWallMs != currentMs) return null
        val durationSec = sinceStartSec()
        val hz = frameHz()
        return "诊断=时长%.0fs|息屏%d次|最大间隔%.1fs(第%.0fs)|中断%d处|平均%.1fHz|服务%s|唤醒锁%s|白名单%s|设备%s".format(
            Locale.US, durationSec, screenOffCount,
            maxGapMs / 1000.0, maxGapAtSec, gapCount, hz,
            if (fgsSeenStopped) "曾中断" else if (fgsSeenRunning) "正常" else "未运行",
            if (wakeLockSeenHeld) "持有" else "未持有",
            if (isBatteryOptimizationIgnored()) "已加入" else "未加入",
            deviceShort()
        )
    }

    /**
     * Example: a manufacturer of "google" becomes "Google" followed by the model and release.
     */
    fun deviceShort(): String = "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}/Android${Build.VERSION.RELEASE}"

    /**
     * 将完整时间线拆成非空的注释行，每行加上 prefix。
     * startWallMs 校验同 [summaryLineFor]。
     */
    fun timelineCommentLines(startWallMs: Long, prefix: String): List<String> {
        // Same key rule as summaryLineFor: a recording start mark, if set, replaces the session
        // start as the expected value.
        val currentMs = if (recordingStartWallMs != 0L) recordingStartWallMs else sessionStartWallMs
        if (startWallMs != currentMs) return emptyList()
        if (framesTotal == 0 && events.isEmpty()) return emptyList()
        // 半角逗号全部转为中文逗号
        return renderTimeline().lines()
            .filter { it.isNotBlank() }
            .map { "$prefix ${it.replace(',', '，')}" }
    }

    /** 渲染完整时间线。 */
    fun renderTimeline(): String {
        val sb = StringBuilder(4096)
        sb.append("==== 采集诊断时间线 ====\n")
        sb.append("会话开始: ").append(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(sessionStartWallMs))
        ).append('\n')
        // %n inserts the platform line separator; timelineCommentLines splits on any line ending,
        // so both forms work there.
        sb.append("时长: %.1f s | 总帧数 %d | 平均 %.1f Hz%n".format(Locale.US, sinceStartSec(), framesTotal, frameHz()))
        sb.append("最大帧间隔: %.2f s（第 %.1f s）%n".format(Locale.US, maxGapMs / 1000.0, maxGapAtSec))
        sb.append("超过 0.5 s 的中断: ").append(gapCount).append(" 处\n")
        // The hardware interval line appears only after more than 100 sensor timestamps have been
        // counted.
        if (hwSamples > 100) {
            sb.append("硬件时钟最大间隔: %.0f ms（若明显小于上面的最大帧间隔，说明是投递被批处理而非真降频）%n".format(Locale.US, maxHwGapMs.toDouble()))
        }
        sb.append("息屏次数: ").append(screenOffCount)
        if (firstScreenOffSec >= 0) sb.append("（首次在第 %.1f s）".format(Locale.US, firstScreenOffSec))
        sb.append("\n\n-- 事件 --\n")
        for (e in events) sb.append("  ").append(e).append('\n')
        sb.append("\n-- 每秒采样 --\n")
        // An empty sample list means the main-thread sampler never reached its first tick during
        // capture.
        if (samples.isEmpty()) sb.append("  （无采样：采集期间主线程从未运行到采样点）\n")
        else for (s in samples) sb.append("  ").append(s).append('\n')
        sb.append("\n-- 环境 --\n")
        sb.append("设备: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        sb.append("设备代号: ").append(Build.DEVICE).append(" | ROM: ").append(Build.DISPLAY).append('\n')
        sb.append("系统: Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        sb.append("电池优化白名单: ").append(if (isBatteryOptimizationIgnored()) "已加入" else "未加入").append('\n')
        sb.append("节电模式: ").append(if (powerManager.isPowerSaveMode) "开启" else "关闭").append('\n')
        return sb.toString()
    }

    private fun event(tag: String, detail: String) {
        // Events after endSession get the frozen end time, because sinceStartSec stops advancing
        // once active is false.
        events.add("+%5.1fs  %s: %s".format(Locale.US, sinceStartSec(), tag, detail))
        Log.i("SessionDiagnostics", "$tag: $detail")
    }

    private fun sinceStartSec(): Double {
        // Returns 0.0 before any session has started, since the start elapsed time is still zero.
        if (sessionStartElapsed <= 0) return 0.0
        val endMs = if (active) SystemClock.elapsedRealtime() else sessionEndElapsed
        return (endMs - sessionStartElapsed) / 1000.0
    }

    private fun registerScreenReceiver() {
        // The flag prevents registering twice; if registration throws, the flag stays false and
        // screen changes are simply not tracked.
        if (receiverRegistered) return
        try {
            val f = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            // On API 33 and above the receiver is registered with the not-exported flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(screenReceiver, f, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(screenReceiver, f)
            }
            receiverRegistered = true
        } catch (e: Exception) {
            Log.e("SessionDiagnostics", "注册屏幕广播失败", e)
        }
    }

    private fun unregisterScreenReceiver() {
        if (!receiverRegistered) return
        // Any exception from unregistering is ignored, and the flag is cleared either way so a
        // later session can register again.
        try { context.unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        receiverRegistered = false
    }

    private fun frameHz(): Double {
        val span = lastFrameArrivedMs - firstFrameElapsedMs
        // The rate is the intervals between frames over the span from first to last arrival. For
        // example, 501 frames with the first at 1000 ms and the last at 11000 ms gives 500 × 1000 /
        // 10000 = 50.0 Hz. With zero or one frame the span is 0 and the rate is 0.0.
        return if (span > 0) (framesTotal - 1) * 1000.0 / span else 0.0
    }

    /**
     * reset clears this value, so it only takes effect when called after startSession.
     */
    fun markRecordingStart(wallMs: Long) {
        recordingStartWallMs = wallMs
    }

    companion object {
    }
}
