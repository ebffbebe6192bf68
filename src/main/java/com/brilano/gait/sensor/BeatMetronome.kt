/*
 * Plays a metronome click by streaming 16-bit mono PCM through an AudioTrack on a dedicated worker
 * thread. Each beat writes one precomputed click, then silence chunks until that beat's sample
 * count is reached. start sets the running flag, activates a MediaSession marked as playing and
 * launches the thread. stop clears the flag, waits up to 500 ms for the thread and deactivates the
 * session. The worker alone creates, stops and releases the AudioTrack, and the BPM is clamped to
 * 20–200 so a change is picked up at the next beat.
 */
package com.brilano.gait.sensor

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.util.Log
import kotlin.math.sin

/**
 * 节拍器：按可调 BPM 播放短促的约 1kHz「嘀」提示音。
 *
 * [start] / [stop] 幂等，重复调用无副作用。
 *
 * 实现要点：AudioTrack（STREAM 模式）在独立线程中持续写入出声，
 * 同时激活一个空 MediaSession 作为播放声明。
 */
class BeatMetronome(private val context: Context) {

    /**
     * The click samples are computed once at construction and reused for every beat.
     */
    private val click = buildClick()
    /** 拍间静音填充块。 */
    private val silence = ShortArray(SAMPLE_RATE / 20) // 50ms 静音块

    // track 仅由 worker 线程读写。
    @Volatile private var running = false
    private var worker: Thread? = null
    private var track: AudioTrack? = null

    /** 播放期间保持激活的媒体会话，仅作播放声明。 */
    private var mediaSession: MediaSession? = null

    /**
     * Volatile because setBpm runs on the caller's thread while runLoop reads it once per beat.
     */
    @Volatile private var bpm: Int = DEFAULT_BPM

    /** 开始节拍循环；已在运行则只更新 BPM。 */
    fun start(bpmValue: Int = bpm) {
        // A second start only changes the tempo; it never launches another worker thread.
        if (running) {
            setBpm(bpmValue)
            return
        }
        setBpm(bpmValue)
        running = true
        isPlaying = true
        startMediaSession()
        // The worker runs runLoop until running turns false, and its priority is set one above
        // normal before it starts.
        worker = Thread({ runLoop() }, "gait-metronome").apply {
            priority = Thread.NORM_PRIORITY + 1
            start()
        }
        Log.i(TAG, "节拍音已启动：$bpm 步/分钟")
    }

    /** 停止节拍循环，幂等。 */
    fun stop() {
        if (!running) return
        running = false
        isPlaying = false
        worker?.let {
            try {
                // The worker checks running after each chunk write, so it stops once the current
                // blocking write returns; join gives up after 500 ms.
                it.join(500)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt()
            }
        }
        worker = null
        stopMediaSession()
        Log.i(TAG, "节拍音已停止")
    }

    /** 更新 BPM（正在播放时下一拍起生效）。 */
    fun setBpm(value: Int) {
        // Out-of-range values are clamped, e.g. 250 becomes 200 and 5 becomes 20.
        bpm = value.coerceIn(MIN_BPM, MAX_BPM)
    }

    /** 释放全部资源。 */
    fun release() {
        stop()
        try {
            mediaSession?.release()
        } catch (e: Exception) {
            Log.e(TAG, "释放 MediaSession 失败", e)
        }
        mediaSession = null
    }

    private fun runLoop() {
        val t = createTrack()
        // If the track can't be built, both flags are reset so isRunning and isPlaying report
        // stopped.
        if (t == null) {
            running = false
            isPlaying = false
            return
        }
        track = t
        try {
            t.play()
            while (running) {
                t.write(click, 0, click.size)
                // At 44100 Hz and 30 BPM this is 44100*60/30 = 88200 samples (2 s); minus the
                // 1543-sample click it leaves 86657 samples of silence, written as 39 full
                // 2205-sample chunks plus 662.
                val beatSamples = SAMPLE_RATE * 60 / bpm.coerceIn(MIN_BPM, MAX_BPM)
                var remaining = beatSamples - click.size
                if (remaining < 0) remaining = 0
                var written = 0
                // Checking running between chunks lets stop take effect without waiting out the
                // rest of a long beat.
                while (running && written < remaining) {
                    val n = minOf(silence.size, remaining - written)
                    t.write(silence, 0, n)
                    written += n
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "节拍播放异常", e)
        } finally {
            // stop and release are guarded separately so a failure in one still lets the other
            // run, and track is cleared either way.
            try {
                t.stop()
            } catch (_: Exception) {
            }
            try {
                t.release()
            } catch (_: Exception) {
            }
            track = null
        }
    }

    private fun createTrack(): AudioTrack? = try {
        // The buffer is the larger of the platform minimum and 22050 bytes, which is 0.25 s of
        // 16-bit mono audio.
        val bufLen = maxOf(
            AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            ),
            SAMPLE_RATE / 2
        )
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(bufLen)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    } catch (e: Exception) {
        Log.e(TAG, "创建 AudioTrack 失败，节拍音不可用", e)
        null
    }

    /** 建好一段约 1kHz「嘀」节拍波形（首尾淡入淡出，避免爆音）。 */
    private fun buildClick(): ShortArray {
        // 35 ms at 44100 Hz gives 1543 samples; fadeLen is 308, so samples 0–307 ramp up and
        // samples above 1235 ramp down.
        val n = (SAMPLE_RATE * CLICK_MS / 1000)
        val out = ShortArray(n)
        val fadeLen = maxOf(1, (n * 0.2).toInt()) // 首尾各 20% 淡入淡出
        for (i in 0 until n) {
            val env = when {
                i < fadeLen -> i / fadeLen.toDouble()
                i > n - fadeLen -> (n - i) / fadeLen.toDouble()
                else -> 1.0
            }
            val s = sin(2 * Math.PI * CLICK_HZ * i / SAMPLE_RATE)
            // With the envelope at 1, the peak is 0.55 of full scale, at most about 18021.
            out[i] = (s * env * CLICK_GAIN * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    /**
     * 建立并激活媒体会话，声明正在播放。无需处理媒体键，回调为空实现。
     */
    private fun startMediaSession() {
        try {
            // The session is created once and reused across start calls; only release drops it.
            val session = mediaSession ?: MediaSession(context, "PDGaitMonitorMetronome")
                .apply {
                    setCallback(object : MediaSession.Callback() {})
                    mediaSession = this
                }
            session.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE
                    )
                    .setState(PlaybackState.STATE_PLAYING, 0L, 1f)
                    .build()
            )
            session.isActive = true
        } catch (e: Exception) {
            // MediaSession 仅作播放声明；失败不影响 AudioTrack 本身出声。
            Log.e(TAG, "MediaSession 激活失败（仅影响保活强度）", e)
        }
    }

    /** 停用媒体会话。 */
    private fun stopMediaSession() {
        try {
            mediaSession?.isActive = false
        } catch (e: Exception) {
            Log.e(TAG, "MediaSession 停用失败", e)
        }
    }

    /** 只读：当前节拍频率（步/分钟）。 */
    val currentBpm: Int get() = bpm

    /** 只读：当前是否在发拍。 */
    val isRunning: Boolean get() = running

    companion object {
        private const val TAG = "BeatMetronome"
        private const val SAMPLE_RATE = 44100
        private const val CLICK_MS = 35
        private const val CLICK_HZ = 1000.0
        private const val CLICK_GAIN = 0.55

        const val MIN_BPM = 20
        const val MAX_BPM = 200
        const val DEFAULT_BPM = 30

        /**
         * 当前是否有节拍音在响（进程级状态），由 [start]/[stop] 维护。
         */
        @Volatile
        var isPlaying: Boolean = false
            /**
             * Only code inside the class can write it; start, stop and runLoop keep it in step
             * with running.
             */
            private set
    }
}
