package com.brilano.gait.net

/**
 * 服务端下发的版本门槛与安装包信息。
 *
 * @param minVersionCode 强制升级门槛
 * @param latestVersionCode 最新推荐版本
 * @param lockMessage 被锁定（低于 [minVersionCode]）时展示的说明
 * @param updateMessage 有新版本时展示的说明
 * @param apkUrl 安装包下载地址
 * @param apkSha256 安装包 SHA-256
 * @param apkSizeBytes 安装包大小（字节）
 * @param downloadPageUrl 下载页地址
 */
data class ServerGate(
    val minVersionCode: Int = 0,
    val latestVersionCode: Int = 0,
    val lockMessage: String = "",
    val updateMessage: String = "",
    val apkUrl: String = "",
    val apkSha256: String = "",
    val apkSizeBytes: Long = 0,
    val downloadPageUrl: String = ""
) {
    /**
     * An APK only counts when its size is positive, so a URL left at the default size of zero
     * reports false.
     */
    val hasApk: Boolean get() = apkUrl.isNotBlank() && apkSizeBytes > 0

    val hasDownloadPage: Boolean get() = downloadPageUrl.isNotBlank()
}
