/*
 * Wraps each download percentage in ApkUpdateState.Downloading and publishes it through
 * _apkUpdate, overwriting any earlier state.
 */
package com.brilano.gait.viewmodel

/** APK 下载进度回调：把进度作为 Downloading 状态写入 _apkUpdate。 */
internal class ApkDownloadProgressReporter(
    private val model: GaitViewModel
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        model._apkUpdate.value = ApkUpdateState.Downloading(percent)
    }
}
