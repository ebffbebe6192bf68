/*
 * Gives feedback by vibration, a tone-generator beep and text-to-speech, each in its own try block
 * so that a failure in one is only logged. init must be called before speech can work: it creates
 * the TextToSpeech engine, and the engine's asynchronous callback sets ttsReady only when the
 * engine starts and Simplified Chinese is available. notifyFreeze only vibrates,
 * notifyRecordingStart vibrates and beeps, and notifyAlert vibrates and speaks when speechEnabled
 * and ttsReady are both true. The ToneGenerator is created lazily on the first beep, and release
 * frees it together with the TTS engine.
 */
package com.brilano.gait.sensor

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.util.Log

import java.util.Locale

/**
 * 冻结告警辅助：振动 + 提示音 + 语音播报，三者相互独立、任一不可用则静默降级。
 *
 * - 振动：检测到冻结时的小段震动；或提醒录制开始时的对比震动。
 * - 提示音：录制开始时的短促蜂鸣。
 * - 语音：仅对「监测到冻结」这一类异常做语音播报；设置开关可关，设备缺中文
 *   语音包时静默降级为纯振动（不会报错）。
 */
class FreezeAlertHelper(private val context: Context) {

    private var tts: TextToSpeech? = null
    /**
     * This is set from the TTS init callback, and until that callback fires speak quietly does
     * nothing.
     */
    private var ttsReady: Boolean = false

    private var toneGenerator: ToneGenerator? = null

    /**
     * The vibrator is chosen once at construction: VibratorManager on Android 12 and later, the
     * older service otherwise, or null if neither service is available.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
            ?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /** 语音播报开关；关掉后仍保留提示音与振动。 */
    var speechEnabled: Boolean = true

    /** 预热语音引擎，减少首次播报的延迟。 */
    fun init() {
        // Repeat calls are ignored while an engine exists; after release clears it, init builds a
        // new one.
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                val result = tts?.setLanguage(Locale.SIMPLIFIED_CHINESE)
                if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED
                ) {
                    Log.w(TAG, "设备缺少中文语音包，降级为仅振动")
                    ttsReady = false
                }
            } else {
                Log.w(TAG, "TTS 初始化失败，降级为仅振动")
            }
        }
    }

    /** 检测到冻结：短促振动。 */
    fun notifyFreeze() {
        vibrate(FREEZE_PATTERN)
    }

    /** 提醒用户录制已开始：振动 + 蜂鸣。 */
    fun notifyRecordingStart() {
        vibrate(RECORD_START_PATTERN)
        beep()
    }

    /** 异常提醒：振动 + 语音播报（语音播报开关打开时）。 */
    fun notifyAlert() {
        vibrate(ALERT_PATTERN)
        speak(ALERT_SPEECH)
    }

    /** 立即打断当前语音。 */
    fun stopSpeech() {
        try {
            tts?.stop()
        } catch (e: Exception) {
        }
    }

    /** 释放资源。 */
    fun release() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {
        }
        tts = null
        ttsReady = false
        try {
            toneGenerator?.release()
        } catch (e: Exception) {
        }
        toneGenerator = null
    }

    private fun beep() {
        try {
            // The generator is built on first use at volume 90 of 100 on the music stream, then
            // cached; each tone lasts 350 ms.
            val tone = toneGenerator ?: ToneGenerator(
                AudioManager.STREAM_MUSIC, BEEP_VOLUME
            ).also { toneGenerator = it }
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, BEEP_DURATION_MS)
        } catch (e: Exception) {
            Log.e(TAG, "蜂鸣失败", e)
        }
    }

    private fun vibrate(pattern: LongArray) {
        val v = vibrator ?: return
        try {
            if (!v.hasVibrator()) return
            // Patterns alternate off and on durations in ms, e.g. ALERT_PATTERN is 300 ms on, 150
            // ms off, 300 ms on; repeat index -1 plays the pattern once.
            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (e: Exception) {
            Log.e(TAG, "振动失败", e)
        }
    }

    private fun speak(text: String) {
        // Speech is skipped while the switch is off or before the engine reports ready with
        // Chinese available, while the vibration still runs.
        if (!speechEnabled || !ttsReady) return
        try {
            // QUEUE_FLUSH：打断仍在播放的旧语音。
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
        } catch (e: Exception) {
            Log.e(TAG, "语音播报失败", e)
        }
    }

    companion object {
        private const val TAG = "FreezeAlertHelper"
        private const val UTTERANCE_ID = "pd_freezing_alert"
        /** 蜂鸣时长（毫秒）。 */
        private const val BEEP_DURATION_MS = 350
        /** 蜂鸣音量（0~100）。 */
        private const val BEEP_VOLUME = 90
        /** 冻结提示：极短单脉冲。 */
        private val FREEZE_PATTERN = longArrayOf(0, 180)
        /** 录制开始：较长单脉冲，与冻结提示明显区分。 */
        private val RECORD_START_PATTERN = longArrayOf(0, 600)
        private const val ALERT_SPEECH = "监测到冻结，请试着抬腿迈步"
        /** 异常提醒：双脉冲。 */
        private val ALERT_PATTERN = longArrayOf(0, 300, 150, 300)
    }
}
