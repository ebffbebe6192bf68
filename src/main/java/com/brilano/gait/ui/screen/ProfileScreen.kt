package com.brilano.gait.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilano.gait.ui.theme.accentBlue
import com.brilano.gait.ui.theme.lightSurface
import com.brilano.gait.ui.theme.textPrimary
import com.brilano.gait.ui.theme.textSecondary
import com.brilano.gait.ui.theme.textTertiary
import com.brilano.gait.viewmodel.ApkUpdateState
import com.brilano.gait.viewmodel.UpdateCheckResult

/** 我的首页面板：档案管理、关于两个入口 */
@Composable
fun ProfilePane(
    padding: PaddingValues,
    onOpenSubjects: () -> Unit,
    onOpenAbout: () -> Unit
) {
    // Scaffold insets are applied first, then the screen's own side and top margins are added
    // inside them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("我的", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 4.dp))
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

@Composable
private fun ProfileEntry(title: String, subtitle: String, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the touch ripple follow the 14dp
    // rounded corners. padding comes last, so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(lightSurface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all leftover width, which keeps the chevron at the
        // right edge. A long subtitle wraps instead of pushing the chevron out.
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 16.sp)
            Spacer(Modifier.height(3.dp))
            Text(subtitle, color = textTertiary, fontSize = 13.sp, lineHeight = 19.sp)
        }
        Text("›", color = textTertiary, fontSize = 20.sp)
    }
}

/** 「关于」：应用版本号 + 检查更新入口；有新版本时展示下载选项 */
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
    Scaffold(
        topBar = {
            TopAppBar(
                title = { aboutTopBarTitle() },
                navigationIcon = { aboutBackIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = lightSurface)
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
            Text("步态监测", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("版本 $versionName", color = textSecondary, fontSize = 15.sp)
            Spacer(Modifier.height(32.dp))
            // While a check is running the button is disabled, so a second tap cannot start an
            // overlapping request. The same flag also picks the status branch below.
            val isChecking = checkResult is UpdateCheckResult.Checking
            // heightIn sets only a minimum, so the button can grow taller if its content wraps.
            OutlinedButton(
                onClick = onCheckUpdate,
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                enabled = !isChecking,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = accentBlue)
            ) { outlinedCheckButtonContent(checkResult) }
            Spacer(Modifier.height(18.dp))
            // Branch order matters: null means no check has run yet and must be tested before the
            // type checks. Any result type not listed here shows nothing between the button and
            // the disclaimer.
            if (checkResult == null) {
                Text(
                    "点击上方按钮可向服务器查询是否有新版本",
                    color = textTertiary, fontSize = 13.sp, lineHeight = 20.sp
                )
            } else if (isChecking) {
                Text("正在与服务器通信…", color = textTertiary, fontSize = 13.sp)
            } else if (checkResult is UpdateCheckResult.UpToDate) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = lightSurface)
                ) { upToDateCardContent(checkResult) }
            } else if (checkResult is UpdateCheckResult.NewerAvailable) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = lightSurface)
                ) {
                    // Only the newer-version card receives the APK state and both download
                    // callbacks. The flags decide whether the direct download, the download page,
                    // or both are offered.
                    newerAvailableCardContent(checkResult, apkState, hasApk, onDownload, hasDownloadPage, onOpenDownloadPage)
                }
            } else if (checkResult is UpdateCheckResult.Failed) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = lightSurface)
                ) { failedCardContent(checkResult) }
            }
            Spacer(Modifier.height(36.dp))
            // The disclaimer is shown in every check state, below whichever status block is
            // present.
            Text(
                "本软件用于步态数据的采集与记录，所有分析结果仅供参考，不构成诊断依据。",
                color = textTertiary, fontSize = 12.sp, lineHeight = 19.sp
            )
        }
    }
}
