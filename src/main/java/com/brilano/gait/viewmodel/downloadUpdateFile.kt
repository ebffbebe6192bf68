package com.brilano.gait.viewmodel

import com.brilano.gait.net.ServerGate

import java.io.File

/**
 * 将服务器指定的新版 APK 下载到本地缓存目录。
 * 直接桥到 [downloadApkToCache]，下载进度写入 _apkUpdate。
 */
suspend fun GaitViewModel.downloadUpdateFile(gate: ServerGate): File =
    downloadApkToCache(gate, ApkDownloadProgressReporter(this))
