package com.brilano.gait.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.net.ServerGate
import com.brilano.gait.net.UploadConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class GaitViewModel(application: Application) : AndroidViewModel(application) {
    private val _uploadMessage = MutableStateFlow<String?>(null)
    private val _updateCheck = MutableStateFlow<UpdateCheckResult?>(null)
    private val _apkUpdate = MutableStateFlow<ApkUpdateState?>(null)
    // 最近一次 gate 结果，供下载安装包与打开下载页使用
    private var lastGate: com.brilano.gait.net.ServerGate? = null

    /** 手动检查服务器更新：只比较版本，不下载安装包。 */
    fun checkUpdateNow() {
        if (_updateCheck.value is UpdateCheckResult.Checking) return
        val config = uploadConfig()
        if (!config.isConfigured) {
            _updateCheck.value = UpdateCheckResult.Failed("尚未配置服务器地址")
            return
        }
        _updateCheck.value = UpdateCheckResult.Checking

        viewModelScope.launch {
            try {
                val gate = withContext(Dispatchers.IO) { fetchGate(config) }
                lastGate = gate

                val currentCode = currentVersionCode()
                val currentName = currentVersionName()
                val result = if (gate.latestVersionCode > 0 && currentCode < gate.latestVersionCode) {
                    UpdateCheckResult.NewerAvailable(
                        currentName = currentName,
                        message = gate.updateMessage?.ifBlank { null }
                            ?: "服务器上已有更新的版本，请向研究人员获取安装包。",
                    )
                } else {
                    UpdateCheckResult.UpToDate(currentName)
                }
                _updateCheck.value = result
            } catch (e: Exception) {
                _updateCheck.value = UpdateCheckResult.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun clearUpdateCheck() {
        _updateCheck.value = null
    }

    /** 服务器是否提供可下载的 APK。 */
    fun hasDownloadableApk(): Boolean = lastGate?.hasApk == true

    /** 服务器是否配置了外链下载页。 */
    fun hasExternalDownloadPage(): Boolean = lastGate?.hasDownloadPage == true

    /** 打开外链下载页。 */
    fun openDownloadPage() {
        val gate = lastGate ?: return
        val page = gate.downloadPageUrl?.takeIf { it.isNotBlank() } ?: return
        val app = getApplication<Application>()
        try {
            app.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(page))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            _apkUpdate.value = ApkUpdateState.Failed("无法打开下载页：${e.message}")
        }
    }

    /**
     * 在应用内下载服务器提供的最新 APK（带进度与 SHA-256 校验），然后拉起系统安装器。
     */
    fun downloadUpdateApk() {
        val gate = lastGate
        if (gate == null || !gate.hasApk) {
            _apkUpdate.value = ApkUpdateState.Failed("服务器尚未提供可下载的安装包")
            return
        }
        if (_apkUpdate.value is ApkUpdateState.Downloading) return

        _apkUpdate.value = ApkUpdateState.Downloading(0)
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    downloadApkToCache(gate) { pct ->
                        _apkUpdate.value = ApkUpdateState.Downloading(pct)
                    }
                }
                _apkUpdate.value = ApkUpdateState.Ready(file)
                installApk(file)
            } catch (e: Exception) {
                _apkUpdate.value = ApkUpdateState.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun clearApkUpdate() {
        if (_apkUpdate.value is ApkUpdateState.Downloading) return
        _apkUpdate.value = null
    }

    /**
     * 流式下载 APK 到应用私有缓存目录。
     * - 不设总超时，仅设连接超时与读空闲超时；
     * - 下载完成后用 SHA-256 与 gate 下发的校验值比对，不一致即删除并报错。
     */
    private fun downloadApkToCache(
        gate: com.brilano.gait.net.ServerGate,
        onProgress: (Int) -> Unit,
    ): File {
        val app = getApplication<Application>()
        // 文件名带版本号，下载后旧包天然不会冲突
        val target = File(app.cacheDir, "update-${gate.latestVersionCode}.apk")

        val connection = (URL(gate.apkUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 300_000   // 5 分钟读空闲上限
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("下载失败（HTTP $code）")

            val totalBytes = if (gate.apkSizeBytes > 0) gate.apkSizeBytes
                             else connection.contentLengthLong
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    var written = 0L
                    var lastPct = -1
                    while (input.read(buffer).also { read = it } > 0) {
                        output.write(buffer, 0, read)
                        written += read
                        val pct = if (totalBytes > 0) ((written * 100) / totalBytes).toInt() else 0
                        if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }

        if (gate.apkSha256.isNotBlank()) {
            val actual = sha256Hex(target)
            if (!actual.equals(gate.apkSha256, ignoreCase = true)) {
                target.delete()
                throw IOException("安装包校验未通过（可能下载不完整），请重试")
            }
        }
        return target
    }

    private fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var read: Int
            while (input.read(buffer).also { read = it } > 0) md.update(buffer, 0, read)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun installApk(file: File) {
        val app = getApplication<Application>()

        // Android 8+：需要用户先在系统设置里允许本应用安装其他应用
        if (!app.packageManager.canRequestPackageInstalls()) {
            _apkUpdate.value = ApkUpdateState.Failed(
                "需要先允许本应用安装其他应用。已为你打开设置页，开启后回到应用重试。",
            )
            try {
                app.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse("package:${app.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) {
                Log.w("GaitViewModel", "打开安装权限设置失败", e)
            }
            return
        }

        try {
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            app.startActivity(install)
        } catch (e: Exception) {
            _apkUpdate.value = ApkUpdateState.Failed("无法启动安装程序：${e.message}")
        }
    }

    fun currentVersionName(): String = try {
        val app = getApplication<Application>()
        @Suppress("DEPRECATION")
        app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "-"
    } catch (_: Exception) { "-" }

    fun saveCloudConfig(endpoint: String, token: String) {
        val prefs = (getApplication<Application>() as GaitMonitorApp).prefs
        prefs.cloudEndpoint = endpoint
        prefs.cloudToken = token
    }

    fun clearUploadMessage() {
        _uploadMessage.value = null
    }
}
