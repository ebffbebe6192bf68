/*
 * Shows a list of help steps one page at a time inside a Scaffold, keeping the current page index
 * and the agreement tick in remembered state. The system back gesture, the top-bar arrow and the
 * footer buttons all move that one page counter. On the last page the main button calls onFinish
 * instead of advancing. HelpStepCard draws a single step and re-runs its optional check against
 * the Context whenever the step or the lifecycle state changes. Both scroll layouts reuse the same
 * footer lambda, so the checkbox and buttons behave the same in either mode.
 */
package com.brilano.gait.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.AccentOrange
import com.brilano.gait.ui.theme.LightBackground
import com.brilano.gait.ui.theme.LightSurface
import com.brilano.gait.ui.theme.TextPrimary
import com.brilano.gait.ui.theme.TextSecondary
import com.brilano.gait.ui.theme.TextTertiary

/**
 * 分步帮助向导：一次一页 [HelpStep]，可跳转系统设置并显示是否已完成。
 * 给出 [agreement] 时末页须勾选它才能完成，且首页不能返回（只能同意后离开）。
 * [noInnerScroll] 为 true 时整页一起滚动，否则只滚动步骤正文、按钮固定在底部。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpWizard(
    title: String,
    steps: List<HelpStep>,
    onBack: () -> Unit,
    onFinish: () -> Unit,
    finishLabel: String,
    noInnerScroll: Boolean = false,
    agreement: String? = null,
) {
    // Starts at 0 and stays within 0..steps.lastIndex: it is only decremented while above 0 and
    // only incremented while not on the last page. steps must not be empty, since steps[0] is read
    // at once.
    var page by remember { mutableIntStateOf(0) }
    // Never reset when leaving the last page, so going back and returning keeps an earlier tick.
    var agreed by remember { mutableStateOf(false) }
    // With an agreement, page 0 gives false and page 2 gives true; with no agreement it is true on
    // every page.
    val canGoBack = page > 0 || agreement == null
    // Steps back one page; only on the first page does it leave through onBack.
    val goBack: () -> Unit = { if (page > 0) page-- else onBack() }
    // When disabled, the back press is not consumed here and passes to whatever handler sits
    // below.
    BackHandler(enabled = canGoBack, onBack = goBack)
    // For a one-step list, page 0 is both first and last, so the first screen already shows the
    // finish button.
    val last = page == steps.lastIndex
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, color = TextPrimary) },
                navigationIcon = {
                    if (canGoBack) IconButton(onClick = goBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LightSurface),
            )
        },
        containerColor = LightBackground,
    ) { padding ->
        val footer: @Composable () -> Unit = {
            if (last && agreement != null) {
                // The whole row toggles agreed, so tapping the text works as well as tapping the
                // box.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { agreed = !agreed },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                    Text(agreement, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Shown only from the second page on; there page > 0 also makes canGoBack true, so
                // it never bypasses the agreement lock.
                if (page > 0) {
                    OutlinedButton(onClick = { page-- }, modifier = Modifier.weight(1f).heightIn(min = 52.dp)) { Text("上一步") }
                }
                // Enabled on every non-last page. On the last page with an agreement it stays
                // disabled until agreed is true; without an agreement it is always enabled.
                Button(
                    onClick = { if (last) onFinish() else page++ },
                    enabled = !last || agreement == null || agreed,
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (last) AccentGreen else AccentBlue),
                ) { Text(if (last) finishLabel else "下一步") }
            }
        }
        // Scaffold padding is applied before scrolling and the 16dp inset, so content starts below
        // the top bar.
        val outer = Modifier.fillMaxSize().padding(padding)
        if (noInnerScroll) {
            // Here the footer sits inside the scrolled column and moves with the card.
            Column(outer.verticalScroll(rememberScrollState()).padding(16.dp)) {
                // The label is 1-based, so page 0 of 3 steps reads 第 1 / 3 步.
                Text("第 ${page + 1} / ${steps.size} 步", color = TextTertiary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                HelpStepCard(steps[page])
                Spacer(Modifier.height(12.dp))
                footer()
            }
        } else {
            Column(outer.padding(16.dp)) {
                Text("第 ${page + 1} / ${steps.size} 步", color = TextTertiary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // weight(1f) takes the height left over by the label and footer, so only the card
                // scrolls and the footer stays pinned.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { HelpStepCard(steps[page]) }
                Spacer(Modifier.height(12.dp))
                footer()
            }
        }
    }
}

/**
 * Draws the title and body, then the status line, action button and tip, each only when its field
 * is non-null.
 */
@Composable
private fun HelpStepCard(step: HelpStep) {
    val context = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LightSurface),
    ) {
        Column(Modifier.padding(20.dp)) {
            Text(step.title, color = TextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            Text(step.body, color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
            step.check?.let { check ->
                Spacer(Modifier.height(10.dp))
                // Read again when the screen comes back to the front (the lifecycle's resume).
                val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
                // Keyed on both step and lifecycle state, so the check reruns on a page change or
                // a lifecycle transition rather than on every recomposition.
                val done = remember(step, lifecycleState) { check(context) }
                Text(if (done) "✓ 已完成" else "尚未完成", color = if (done) AccentGreen else AccentOrange, fontWeight = FontWeight.Bold)
            }
            val action = step.action
            // Needs both an action and a label; if either is null, no button is drawn. The local
            // val lets the lambda call a non-null action.
            if (action != null && step.actionLabel != null) {
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { action(context) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentBlue),
                ) { Text(step.actionLabel) }
            }
            // The tip is drawn last, below any action button, in the warning colour.
            step.tip?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = AccentOrange, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
