package com.brilano.gait.viewmodel

/** 版本更新检测结果。 */
sealed interface UpdateCheckResult {
    /** 检测中 */
    object Checking : UpdateCheckResult

    /** 检测完成且已是最新版（携带当前版本 [currentVersion]） */
    data class UpToDate(val currentVersion: String) : UpdateCheckResult

    /** 发现新版本 */
    data class NewerAvailable(val currentVersion: String, val message: String) : UpdateCheckResult

    /** 检测失败，[reason] 给出原因 */
    data class Failed(val reason: String) : UpdateCheckResult
}
