/*
 * Obtains an upload signature from a cloud-function endpoint and then streams a file to object
 * storage with that signature, using HttpURLConnection throughout. requestPresign POSTs the file
 * name, size and session details as JSON to config.endpoint and returns the uploadUrl and
 * objectKey from the reply. upload then PUTs the file's bytes to that uploadUrl. checkGate POSTs
 * action "check" to the same endpoint and maps the reply into a ServerGate. Each call opens its
 * own connection and disconnects it in finally, so calls share no connection state; non-2xx
 * replies become UploadException carrying a trimmed excerpt of the response body.
 */
package com.brilano.gait.net

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 上传客户端：先向云函数换签名，再用签名把文件 PUT 到对象存储。
 *
 * 两个请求都用 HttpURLConnection。
 */
class CloudUploadClient(private val config: UploadConfig) {

    /**
     * Timeouts differ per call: checkGate uses 10 s for connect and read, requestPresign uses 15 s
     * for both, and upload pairs a 15 s connect with a 300 s read.
     */
    companion object {
        private const val CONNECT_TIMEOUT_MS = 15000
        private const val READ_TIMEOUT_MS = 300000 // 大文件上传耐心等
        private const val GATE_TIMEOUT_MS = 10000
        /** 单次 PUT 的读写块大小；同时也是进度回调的最小粒度。 */
        private const val CHUNK_BYTES = 65536
        /** 修订补传的文件名标记。 */
        private const val REVISION_TAG = "（新版）"

        /** 把标记插到扩展名之前：341004.csv → 341004（新版）.csv；无扩展名则追加在尾部。 */
        fun markAsRevision(fileName: String): String {
            // A name that already carries the tag is returned unchanged, so marking the same name
            // again never stacks tags.
            if (fileName.contains(REVISION_TAG)) return fileName
            val dot = fileName.lastIndexOf('.')
            // The tag goes before the last dot, so a.b.csv becomes a.b（新版）.csv. Requiring dot > 0
            // means a name starting with a dot, such as .csv, gets the tag at its end: .csv（新版）.
            return if (dot > 0) {
                fileName.substring(0, dot) + REVISION_TAG + fileName.substring(dot)
            } else {
                fileName + REVISION_TAG
            }
        }
    }

    /**
     * 启动自检：上报设备标识与本机版本号，取回服务端的门禁与更新信息。
     * 离线或接口异常时抛错，由调用方决定如何处理。
     *
     * @param deviceId 设备标识；为空则不上报
     * @param versionCode 本机版本号；不大于 0 则不上报
     */
    fun checkGate(deviceId: String = "", versionCode: Int = 0): ServerGate {
        val conn = URL(config.endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = GATE_TIMEOUT_MS
        conn.readTimeout = GATE_TIMEOUT_MS
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // When the token is blank, no token header is sent at all.
        if (config.token.isNotBlank()) {
            conn.setRequestProperty("X-Upload-Token", config.token)
        }
        try {
            val body = JSONObject().apply {
                put("action", "check")
                // Both optional fields are left out of the JSON entirely rather than sent empty.
                if (deviceId.isNotBlank()) put("deviceId", deviceId)
                if (versionCode > 0) put("versionCode", versionCode)
            }.toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // Reading responseCode waits for the server's reply, so the request body has to be
            // fully written and its stream closed before this line.
            val code = conn.responseCode
            val respText = readBody(conn, code)
            if (code !in 200..299) {
                throw UploadException("启动自检返回 $code${errorHint(respText)}")
            }
            // The opt getters fall back to 0 or an empty string when a field is missing. apkSha256
            // is lowercased.
            val json = JSONObject(respText)
            return ServerGate(
                minVersionCode = json.optInt("minVersionCode", 0),
                latestVersionCode = json.optInt("latestVersionCode", 0),
                lockMessage = json.optString("lockMessage"),
                updateMessage = json.optString("updateMessage"),
                apkUrl = json.optString("apkUrl"),
                apkSha256 = json.optString("apkSha256").lowercase(),
                apkSizeBytes = json.optLong("apkSizeBytes", 0L),
                downloadPageUrl = json.optString("downloadPageUrl"),
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 向云函数换对象存储直传签名。
     *
     * @param subject 受试者标识，随请求上报。
     * @param sessionStartMs 会话开始时间的毫秒戳，随请求上报。
     * @param revision 修订次数；>0 表示本次是修订补传，上报的文件名带修订标记（默认 0=首传）。
     * @throws UploadException 签名服务返回非 2xx、响应不是合法 JSON 或缺少 uploadUrl 时抛出。
     */
    fun requestPresign(file: File, subject: String, sessionStartMs: Long, revision: Int = 0): PresignResult {
        // 修订件在上报的文件名上加标记，不改磁盘原文件；首传保持原名
        val uploadName = if (revision > 0) markAsRevision(file.name) else file.name
        val conn = URL(config.endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = CONNECT_TIMEOUT_MS
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        if (config.token.isNotBlank()) {
            conn.setRequestProperty("X-Upload-Token", config.token)
        }
        try {
            val body = JSONObject().apply {
                put("action", "presign")
                put("fileName", uploadName)
                // file.length() returns 0 when the file does not exist.
                put("sizeBytes", file.length())
                put("subject", subject)
                put("sessionStartMs", sessionStartMs)
                // revision is always sent, including 0 for a first upload.
                put("revision", revision)
            }.toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val respText = readBody(conn, code)
            if (code !in 200..299) {
                throw UploadException("签名服务返回 $code${errorHint(respText)}")
            }
            // A reply that is not valid JSON becomes an UploadException quoting its first 120
            // characters.
            val json = try {
                JSONObject(respText)
            } catch (e: Exception) {
                throw UploadException("签名服务返回的不是合法 JSON：${respText.take(120)}", e)
            }
            val uploadUrl = json.optString("uploadUrl")
            val objectKey = json.optString("objectKey")
            // Only uploadUrl is required; a missing objectKey comes back as an empty string.
            if (uploadUrl.isBlank()) throw UploadException("签名服务没有返回 uploadUrl")
            return PresignResult(uploadUrl, objectKey)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 用签名把文件流式 PUT 到对象存储。
     *
     * @param onProgress 上传进度回调，参数为 0..100 的整数百分比；每写完一块、百分比有变化时调用一次
     *   （固定长度流式上传下，上传进度 ≈ 已发送字节 / 总字节）。
     * @throws UploadException 对象存储返回非 2xx 时抛出。
     */
    fun upload(file: File, presign: PresignResult, onProgress: (Int) -> Unit) {
        val total = file.length()
        val conn = URL(presign.uploadUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.doOutput = true
        // 已知长度走定长流式上传，避免整份读进内存。
        conn.setFixedLengthStreamingMode(total)
        // The content type is fixed to text/csv whatever the file holds.
        conn.setRequestProperty("Content-Type", "text/csv")
        try {
            conn.outputStream.use { out ->
                FileInputStream(file).use { input ->
                    val buf = ByteArray(CHUNK_BYTES)
                    var sent = 0L
                    var lastPct = -1 // 起报基准 -1，保证第一块就能触发一次（哪怕 0%）
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        sent += n
                        // Integer division floors the percentage. For example, with total 200000,
                        // the first 65536-byte chunk gives 6553600 / 200000 = 32. The total > 0
                        // guard avoids dividing by zero. For an empty file the loop ends at once,
                        // and the only progress report is the final 100.
                        val pct = if (total > 0) (sent * 100 / total).toInt() else 100
                        // Only changed values are reported, so there is at most one callback per
                        // chunk.
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct)
                        }
                    }
                }
            }
            // The output stream has already been closed by use before the status is read.
            val code = conn.responseCode
            if (code !in 200..299) {
                throw UploadException("对象存储返回 $code${errorHint(readBody(conn, code))}")
            }
            // The last chunk may already have reported 100, so on success the callback can receive
            // 100 twice.
            onProgress(100) // 2xx 才确认，是真正的完成点
        } finally {
            conn.disconnect()
        }
    }

    /** 读响应体；2xx 读 inputStream，错误读 errorStream，读不到给空串而不是再抛异常掩盖原错误。 */
    private fun readBody(conn: HttpURLConnection, code: Int): String {
        return try {
            // errorStream can be null, in which case orEmpty yields an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Builds the message suffix: a full-width colon followed by at most 150 characters of the
     * trimmed body, or nothing if the body is blank.
     */
    private fun errorHint(body: String): String =
        if (body.isBlank()) "" else "：${body.trim().take(150)}"
}
