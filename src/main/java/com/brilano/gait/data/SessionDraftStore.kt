/*
 * Keeps a recoverable copy of an in-progress recording session in an app-private "draft" folder,
 * as a properties file of session metadata and an append-only CSV of sensor frames. begin wipes
 * any old draft and writes fresh metadata. appendFrames then adds only the frames not yet written,
 * and writeMeta is called again to refresh progress. hasDraft, loadMeta and loadFrames rebuild the
 * session, and clear discards it. Failures are logged and swallowed, so callers get defaults
 * rather than exceptions.
 */
package com.brilano.gait.data

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Properties

class SessionDraftStore(context: Context) {

    /**
     * Holding the application context rather than the one passed in keeps the store from retaining
     * a shorter-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * This is evaluated on each access, so the folder is recreated if it was deleted between
     * calls.
     */
    private val dir: File
        get() = File(appContext.filesDir, DIR_NAME).apply { if (!exists()) mkdirs() }

    private val metaFile: File get() = File(dir, META_FILE)

    private val framesFile: File get() = File(dir, FRAMES_FILE)

    /**
     * A draft counts only once frames are on disk. Right after begin the frames file does not
     * exist yet, so this stays false until the first successful appendFrames.
     */
    fun hasDraft(): Boolean = metaFile.isFile && framesFile.isFile && framesFile.length() > 0L

    fun begin(sessionStartMs: Long, recordingStartMs: Long) {
        // Deleting first means the new session can never append onto frames left by an earlier
        // one.
        clear()
        writeMeta(
            DraftMeta(
                sessionStartMs = sessionStartMs,
                recordingStartMs = recordingStartMs,
                phase = "WAITING",
                frameCount = 0,
                elapsedSec = 0.0,
                pausedTotalMs = 0L,
                updatedAtMs = System.currentTimeMillis()
            )
        )
    }

    /** 追加一批新帧；`fromIndex` 之前的帧应已由调用方写入过。 */
    fun appendFrames(frames: List<SensorFrame>, fromIndex: Int): Int {
        // Returns the index to pass as fromIndex next time: frames.size on success, or the
        // unchanged fromIndex on failure so the same frames are tried again. For example, 120
        // frames with fromIndex 100 writes frames 100 to 119 and returns 120.
        if (fromIndex >= frames.size) return fromIndex
        return try {
            // The header row is written only when the file is absent or empty, so later appends
            // don't repeat it.
            val newFile = !framesFile.exists() || framesFile.length() == 0L
            BufferedWriter(
                OutputStreamWriter(FileOutputStream(framesFile, true), Charsets.UTF_8),
                8 * 1024
            ).use { writer ->
                if (newFile) {
                    writer.write("timestamp_ms,ax,ay,az,gx,gy,gz,sensor_ns,eLow,eHigh")
                    writer.newLine()
                }
                for (index in fromIndex until frames.size) {
                    writer.write(frames[index].toCsvLine())
                    writer.newLine()
                }
                writer.flush()
            }
            frames.size
        } catch (e: Exception) {
            Log.e(TAG, "写入草稿帧失败", e)
            fromIndex
        }
    }

    fun writeMeta(meta: DraftMeta) {
        try {
            val props = Properties().apply {
                setProperty(KEY_SESSION_START, meta.sessionStartMs.toString())
                setProperty(KEY_RECORDING_START, meta.recordingStartMs.toString())
                setProperty(KEY_PHASE, meta.phase)
                setProperty(KEY_FRAME_COUNT, meta.frameCount.toString())
                setProperty(KEY_ELAPSED_SEC, meta.elapsedSec.toString())
                setProperty(KEY_PAUSED_MS, meta.pausedTotalMs.toString())
                setProperty(KEY_UPDATED_AT, meta.updatedAtMs.toString())
            }
            // Each call overwrites the whole file, and Properties.store also adds a timestamp
            // comment line.
            metaFile.outputStream().use { props.store(it, "PDGaitMonitor draft") }
        } catch (e: Exception) {
            Log.e(TAG, "写入草稿元信息失败", e)
        }
    }

    fun loadMeta(): DraftMeta? {
        val file = metaFile
        // Missing or unparsable keys fall back to zero, and phase falls back to "RECORDING", so a
        // partly written file still yields metadata.
        if (!file.isFile) return null
        return try {
            val props = Properties().apply { file.inputStream().use { load(it) } }
            DraftMeta(
                sessionStartMs = props.getProperty(KEY_SESSION_START)?.toLongOrNull() ?: 0L,
                recordingStartMs = props.getProperty(KEY_RECORDING_START)?.toLongOrNull() ?: 0L,
                phase = props.getProperty(KEY_PHASE) ?: "RECORDING",
                frameCount = props.getProperty(KEY_FRAME_COUNT)?.toIntOrNull() ?: 0,
                elapsedSec = props.getProperty(KEY_ELAPSED_SEC)?.toDoubleOrNull() ?: 0.0,
                pausedTotalMs = props.getProperty(KEY_PAUSED_MS)?.toLongOrNull() ?: 0L,
                updatedAtMs = props.getProperty(KEY_UPDATED_AT)?.toLongOrNull() ?: 0L
            )
        } catch (e: Exception) {
            Log.e(TAG, "读取草稿元信息失败", e)
            null
        }
    }

    fun loadFrames(): List<SensorFrame> {
        val file = framesFile
        if (!file.isFile) return emptyList()
        val frames = ArrayList<SensorFrame>(4096)
        try {
            file.forEachLine { line ->
                if (line.isBlank() || line.startsWith("#") || line.startsWith("timestamp_ms")) return@forEachLine
                SensorFrame.fromCsvLine(line)?.let { frames.add(it) }
            }
        } catch (e: Exception) {
            // On a read error, the frames parsed before it are still returned.
            Log.e(TAG, "读取草稿帧失败", e)
        }
        return frames
    }

    fun clear() {
        try {
            metaFile.delete()
            framesFile.delete()
        } catch (e: Exception) {
            Log.e(TAG, "清除草稿失败", e)
        }
    }

    companion object {
        private const val TAG = "SessionDraftStore"
        private const val DIR_NAME = "draft"
        private const val META_FILE = "draft.meta"
        private const val FRAMES_FILE = "draft.frames.csv"

        private const val KEY_SESSION_START = "sessionStartMs"
        private const val KEY_RECORDING_START = "recordingStartMs"
        private const val KEY_PHASE = "phase"
        private const val KEY_FRAME_COUNT = "frameCount"
        private const val KEY_ELAPSED_SEC = "elapsedSec"
        private const val KEY_PAUSED_MS = "pausedTotalMs"
        private const val KEY_UPDATED_AT = "updatedAtMs"
    }
}
