package com.brilano.gait.ui.screen

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * 使用教程向导：复用 [HelpWizard] 展示图文步骤，末页采集同意。
 */
@Composable
fun TutorialScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the step list across recompositions, so buildHelpSteps is not rerun on every
    // recompose.
    val steps = remember { buildTutorialSteps(context) }
    // onBack and onFinish get the same callback, so the caller cannot tell leaving by back from
    // finishing.
    HelpWizard(
        title = "使用前必做设置",
        steps = steps,
        onBack = onFinish,
        onFinish = onFinish,
        finishLabel = "我已阅读并同意",
        noInnerScroll = true,
        // 末页需勾选的同意项
        agreement = "我已阅读并理解上述数据说明，同意在需要时经我确认后上传数据用于" +
            "科研分析"
    )
}

// 在通用帮助步骤之后追加记录选项与声明两页
private fun buildTutorialSteps(context: Context): List<HelpStep> =
    buildHelpSteps(context) + listOf(
        HelpStep(
            "5. 记录选项",
            "建议两项均开启，这直接决定数据能否完整记录。\n\n" +
                "保持屏幕常亮：屏幕不灭则系统不会冻结采集，并自动启用防误触锁定。\n\n" +
                "播放节拍音：后台或息屏时维持应用活跃，亦可配合节拍行走稳定步频。\n\n" +
                "两项均可随时在首页「记录选项」中调整。"
        ),
        HelpStep(
            "6. 声明与数据说明",
            "本软件目前处于内测阶段，所提供的全部分析结果仅供参考，不构成诊断依据。\n\n" +
                "若出现记录中断或数据异常，您可在该条记录的「备注」中说明当时情况，相关信息将有助于算法改进。\n\n" +
                "【数据存放与上传】\n" +
                "记录默认保存于本机，不会自动上传。当您主动选择将某条记录上传至云端时，系统将先行出示上传声明，经您确认同意后方可开始传输；未经您确认，任何数据均不会离开本机。\n\n" +
                "不同机型的系统稳定性存在差异。记录期间请留意「有效时间」，当其低于 95% 时，请返回「记录选项」检查相关设置。",
            tip = "下方确认项为必选项，未勾选将无法进入软件。"
        )
    )
