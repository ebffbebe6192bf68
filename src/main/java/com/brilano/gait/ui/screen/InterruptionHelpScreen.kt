/*
 * Builds the four-step help wizard for interrupted recordings, along with the Context helpers that
 * its steps call. buildHelpSteps creates HelpStep entries whose action lambdas open system
 * settings screens and whose check lambdas read PowerManager state. HelpWizard receives these
 * entries. Every settings opener falls back to the app-details screen when a launch fails. The
 * app-details opener swallows its own failure, so no Exception escapes any opener.
 */
package com.brilano.gait.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.brilano.gait.ui.theme.AccentBlue
import java.util.Locale

/**
 * “记录总是中断？”帮助向导页。
 * <p>
 * 按顺序引导：① 加入电池优化白名单；② 关闭省电模式；③ 允许后台运行（路径按厂商生成）；
 * ④ 记录期间保持屏幕常亮。前三条附带跳转系统设置的按钮。
 */
@Composable
fun InterruptionHelpScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the list across recompositions, so buildHelpSteps and its Build lookups run
    // once while the screen stays in the composition.
    val steps = remember { buildHelpSteps(context) }
    // onFinish reuses onBack, so finishing the wizard and backing out both leave the screen the
    // same way.
    HelpWizard(
        title = "记录总是中断？",
        steps = steps,
        onBack = onBack,
        onFinish = onBack,
        finishLabel = "已完成"
    )
}

/**
 * Only steps 1 and 2 have a check. Step 3 has only an action, and step 4 has neither but carries a
 * tip. Step 3's body string is built here, so its vendor text is fixed when the list is created.
 */
fun buildHelpSteps(context: Context): List<HelpStep> = listOf(
    HelpStep(
        title = "1. 加入电池优化白名单",
        body = "自 Android 9 起，应用退至后台时，系统将暂停其传感器采集。\n\n" +
            "加入白名单后，系统不再对本应用施加该限制，这是完成后续设置的前提。" +
            "请点击下方按钮，并在弹窗中选择「允许」。",
        actionLabel = "打开电池优化设置",
        action = { it.openBatteryOptimizationSettings() },
        check = { it.isIgnoringBatteryOptimizations() }
    ),
    HelpStep(
        title = "2. 关闭省电模式",
        body = "省电模式会进一步限制后台活动。\n\n" +
            "经实测，即使已加入白名单，部分机型在省电模式下仍会冻结本应用，造成记录中断。" +
                "记录期间请保持关闭。",
        actionLabel = "打开省电模式设置",
        action = { it.openPowerSaveSettings() },
        check = { it.isPowerSaveOff() }
    ),
    HelpStep(
        title = "3. 允许「后台运行」",
        body = "该开关独立于电池优化白名单，本机（${manufacturerName()}）对应路径为：\n\n" +
                romBackstageHint() + "\n\n" +
                "可点击下方按钮直达应用设置页，也可在系统设置中搜索「后台」或「自启动」。",
        actionLabel = "打开应用设置页",
        action = { it.openAppDetailsSettings() }
    ),
    HelpStep(
        title = "4. 记录期间保持屏幕常亮",
        body = "屏幕保持点亮时，应用始终处于前台，系统不会将其冻结" +
                " —— 这是实测中最可靠的一条。\n\n" +
                "请在首页「记录选项」中确认「保持屏幕常亮」已开启（默认已开启），" +
                "并将手机屏幕朝上放置；防误触锁定将随之自动启用。\n\n" +
                "记录期间请勿在最近任务列表中清除本应用。",
        tip = "个别机型（实测 OPPO、华为部分型号）即使设置齐备，仍可能在后台被冻结。" +
                "此时保持屏幕常亮即可；记录结束后，可在数据质量中查看中断时长。"
    )
)

/** 将厂商名首字母大写（用于展示）。 */
private fun manufacturerName(): String =
    Build.MANUFACTURER.replaceFirstChar { it.uppercase() }

/** 按厂商返回“允许后台运行”开关的设置路径。 */
private fun romBackstageHint(): String {
    // Locale.ROOT keeps matching independent of the device language, so "XIAOMI" becomes "xiaomi"
    // even under a Turkish locale.
    val maker = Build.MANUFACTURER.lowercase(Locale.ROOT)
    // Substring tests run in order and the first match wins, so "HUAWEI" takes the huawei branch
    // and an unknown maker reaches else.
    return when {
        // OPPO / Realme / OnePlus
        "oppo" in maker || "realme" in maker || "oneplus" in maker ->
            "设置 → 电池 → 应用耗电管理 → 找到本应用 → 打开「允许后台运行」\n" +
                "（部分版本在：设置 → 应用管理 → 本应用 → 耗电管理）"
        // 华为
        "huawei" in maker ->
            "设置 → 应用和服务 → 应用启动管理 → 找到本应用 → 关闭「自动管理」，" +
                "并把「允许自启动 / 允许关联启动 / 允许后台活动」三项全部打开"
        // 荣耀
        "honor" in maker ->
            "设置 → 应用 → 应用启动管理 → 找到本应用 → 关闭「自动管理」，" +
                "并手动打开「允许自启动 / 允许关联启动 / 允许后台活动」"
        // 小米 / 红米
        "xiaomi" in maker || "redmi" in maker ->
            "设置 → 应用设置 → 应用管理 → 本应用 → 省电策略 → 选「无限制」\n" +
                "再回到本应用权限页，打开「自启动」与「后台弹出界面」"
        // vivo / iQOO
        "vivo" in maker || "iqoo" in maker ->
            "设置 → 电池 → 后台耗电管理 → 找到本应用 → 允许「后台高耗电」\n" +
                "（部分版本在：i管家 → 应用管理 → 权限管理 → 自启动）"
        // 三星
        "samsung" in maker ->
            "设置 → 电池 → 后台使用限制 → 「从不休眠的应用」里加入本应用；" +
                "同时在「休眠的应用」里把本应用移除"
        // 魅族
        "meizu" in maker ->
            "设置 → 应用管理 → 本应用 → 权限管理 → 打开「后台运行」与「自启动」"
        // 其他通用
        else ->
            "设置 → 应用管理 → 本应用 → 电池 / 耗电管理 → 选择「不限制」或「允许后台运行」"
    }
}

// ---- 系统查询辅助 ----

internal fun Context.isIgnoringBatteryOptimizations(): Boolean =
    try {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // packageName is this app's own, so the result tells whether this app is exempt from
        // battery optimization.
        pm.isIgnoringBatteryOptimizations(packageName)
    } catch (_: Exception) {
        true  // 查询异常时按“已忽略”处理
    }

internal fun Context.isPowerSaveOff(): Boolean {
    // If the service is missing, the safe cast yields null and the step counts as satisfied, just
    // as a failed query does above.
    val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
    return !pm.isPowerSaveMode
}

// ---- 系统设置跳转辅助 ----

internal fun Context.openBatteryOptimizationSettings() {
    // The "package:" URI names this app to the exemption request dialog.
    val uri = Uri.parse("package:$packageName")
    // If building the intent fails, the code falls back and returns early, so startActivity is
    // never reached without an intent.
    val intent = try {
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = uri
            // NEW_TASK is required because this Context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    } catch (_: Exception) {
        openAppDetailsSettings()
        return
    }
    try {
        startActivity(intent)
    } catch (_: Exception) {
        // This catches cases such as no activity handling the request action on this device.
        openAppDetailsSettings()
    }
}

internal fun Context.openPowerSaveSettings() {
    try {
        startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    } catch (_: Exception) {
        openAppDetailsSettings()
    }
}

/**
 * Last-resort opener, and the other two openers rely on it. Any failure here is swallowed, so the
 * tap simply does nothing.
 */
internal fun Context.openAppDetailsSettings() {
    try {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    } catch (_: Exception) {
        // 跳转失败时静默忽略
    }
}

val HelpEntryIconTint = AccentBlue
