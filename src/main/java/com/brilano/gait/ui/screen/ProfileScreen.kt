/*
 * Builds two Compose screens: a profile pane with two tappable rows that pass taps to
 * caller-supplied callbacks, and an About screen that shows the version and reacts to the
 * update-check state. AboutScreen keeps no state of its own. The caller passes the current
 * UpdateCheckResult and ApkUpdateState and gets user actions back through callbacks, so each new
 * state from the caller recomposes the page. The screen picks one status block by the kind of
 * check result. The newer-version card then branches on the download state and on whether an
 * installer or a download page is offered.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.AccentOrange
import com.brilano.gait.ui.theme.AccentRed
import com.brilano.gait.ui.theme.LightSurface
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.ui.theme.TextTertiary
import com.brilano.gait.viewmodel.ApkUpdateState
import com.brilano.gait.viewmodel.UpdateCheckResult

/** 我的首页面板：档案管理、关于两个入口 */
@Composable
fun ProfilePane(
    padding: PaddingValues,
    onOpenSubjects: () -> Unit,
    onOpenAbout: () -> Unit
) {
    // The Scaffold padding is applied first so content clears its bars, then the pane's own 16dp
    // sides and 12dp top. spacedBy puts 12dp between the title and each entry.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("我的", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 4.dp))
        ProfileEntry(
            title = "受试者档案管理",
            subtitle = "维护可复用的受试者资料，填写记录时一键选用",
            onClick = onOpenSubjects
        )
        ProfileEntry(
            title = "关于",
            subtitle = "版本信息与检查更新",
            onClick = onOpenAbout
        )
    }
}

/**
 * Renders one full-width entry row. clip comes before background and clickable, so the fill and
 * the press feedback both follow the 14dp rounded corners. padding comes after clickable, so the
 * whole padded area responds to taps.
 */
@Composable
private fun ProfileEntry(title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LightSurface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left after the chevron, so a long subtitle
        // wraps instead of pushing the chevron off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, fontSize = 16.sp)
            Spacer(Modifier.height(3.dp))
            Text(subtitle, color = TextTertiary, fontSize = 13.sp, lineHeight = 19.sp)
        }
        Text("›", color = TextTertiary, fontSize = 20.sp)
    }
}

/** 「关于」：应用版本号 + 检查更新入口；有新版本时展示下载选项 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(
    versionName: String,
    checkResult: UpdateCheckResult?,
    hasApk: Boolean,
    hasDownloadPage: Boolean,
    apkState: ApkUpdateState?,
    onCheckUpdate: () -> Unit,
    onDownload: () -> Unit,
    onOpenDownloadPage: () -> Unit,
    onBack: () -> Unit
) {
    // Scaffold passes the space left under the top bar as padding, which is applied before the
    // 22dp side margins of the page content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { aboutTopBarTitle() },
                navigationIcon = { aboutBackIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LightSurface)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(36.dp))
            Text("步态监测", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("版本 $versionName", color = TextSecondary, fontSize = 15.sp)
            Spacer(Modifier.height(32.dp))
            // While a check is in flight the button is disabled, so onCheckUpdate is not invoked
            // again until the caller moves checkResult past Checking.
            val isChecking = checkResult is UpdateCheckResult.Checking
            OutlinedButton(
                onClick = onCheckUpdate,
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                enabled = !isChecking,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AccentBlue)
            ) { outlinedCheckButtonContent(checkResult) }
            Spacer(Modifier.height(18.dp))
            // Exactly one status block is chosen. Null means no check has been made yet, then come
            // Checking, UpToDate, NewerAvailable and Failed. A result of any other type falls
            // through and shows nothing. Smart casts in the later branches hand the narrowed type
            // to each card helper.
            if (checkResult == null) {
                Text(
                    "点击上方按钮可向服务器查询是否有新版本",
                    color = TextTertiary, fontSize = 13.sp, lineHeight = 20.sp
                )
            } else if (isChecking) {
                Text("正在与服务器通信…", color = TextTertiary, fontSize = 13.sp)
            } else if (checkResult is UpdateCheckResult.UpToDate) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = LightSurface)
                ) { upToDateCardContent(checkResult) }
            } else if (checkResult is UpdateCheckResult.NewerAvailable) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = LightSurface)
                ) {
                    newerAvailableCardContent(checkResult, apkState, hasApk, onDownload, hasDownloadPage, onOpenDownloadPage)
                }
            } else if (checkResult is UpdateCheckResult.Failed) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = LightSurface)
                ) { failedCardContent(checkResult) }
            }
            Spacer(Modifier.height(36.dp))
            Text(
                "本软件用于步态数据的采集与记录，所有分析结果仅供参考，不构成诊断依据。",
                color = TextTertiary, fontSize = 12.sp, lineHeight = 19.sp
            )
        }
    }
}

// ---- 「关于」页各部分 ----

@Composable
private fun aboutTopBarTitle() {
    Text("关于", color = TextPrimary)
}

@Composable
private fun aboutBackIcon(onBack: () -> Unit) {
    // The helper returns a composable lambda, which is invoked at once inside the navigation icon
    // slot.
    AboutBackButtonContent(onBack)()
}

@Composable
private fun RowScope.outlinedCheckButtonContent(checkResult: UpdateCheckResult?) {
    // Passing this forwards the button's RowScope to the returned content, so that content can use
    // row-scoped modifiers.
    AboutCheckUpdateButtonContent(checkResult)(this)
}

@Composable
private fun ColumnScope.upToDateCardContent(checkResult: UpdateCheckResult.UpToDate) {
    // Passing this forwards the card's ColumnScope to the returned content.
    AboutUpToDateTextContent(checkResult)(this)
}

/** 有新版本：说明文字，服务器提供安装包时可应用内下载，配置了下载页时可外链打开。 */
@Composable
private fun ColumnScope.newerAvailableCardContent(
    checkResult: UpdateCheckResult.NewerAvailable,
    apkState: ApkUpdateState?,
    hasApk: Boolean,
    onDownload: () -> Unit,
    hasDownloadPage: Boolean,
    onOpenDownloadPage: () -> Unit,
) {
    // The card's 16dp inset is applied by this inner Column.
    Column(Modifier.padding(16.dp)) {
        Text("发现新版本（当前 v${checkResult.currentVersion}）", color = AccentOrange, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(checkResult.message, color = TextSecondary, fontSize = 14.sp, lineHeight = 22.sp)
        // Non-null only while a download is running. It disables the download button and also goes
        // to the label helper, so a running download cannot be restarted from this button.
        val downloading = apkState as? ApkUpdateState.Downloading
        // Without an installer no button is drawn. A Ready or Failed apkState still shows its
        // status line below.
        if (hasApk) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onDownload,
                enabled = downloading == null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
            ) { AboutApkDownloadButtonLabel(downloading, apkState)(this) }
        }
        // Ready and Failed each add a status line. Downloading is reflected only through the
        // button, and null or any other state adds nothing.
        when (apkState) {
            is ApkUpdateState.Ready -> Text("下载完成，正在打开安装程序…", color = AccentGreen, fontSize = 13.sp)
            is ApkUpdateState.Failed -> Text(apkState.reason, color = AccentRed, fontSize = 13.sp, lineHeight = 20.sp)
            else -> {}
        }
        // This check is independent of hasApk. The card can show the button and the link, one of
        // them, or neither, leaving only the message text.
        if (hasDownloadPage) {
            TextButton(onClick = onOpenDownloadPage) { Text("打开下载页") }
        }
    }
}

@Composable
private fun ColumnScope.failedCardContent(checkResult: UpdateCheckResult.Failed) {
    // No inner Column wraps this card's content, so the padding sits on the Text itself to match
    // the 16dp inset of the other cards.
    Text(
        "检查失败：${checkResult.reason}",
        modifier = Modifier.padding(16.dp),
        color = AccentRed,
        fontSize = 14.sp,
        lineHeight = 22.sp
    )
}
