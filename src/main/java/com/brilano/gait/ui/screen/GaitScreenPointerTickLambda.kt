/*
 * Counts pointer activity into a caller-owned integer state; invoke loops forever in the
 * pointer-input scope and adds one per event received.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** pointerInput：每收到一次指针事件（Initial 阶段）就递增 interactionTick。 */
internal class GaitScreenPointerTickLambda(
    private val interactionTick: MutableState<Int>,
) {
    // AwaitPointerEventScope 限制挂起调用，只能在以它为接收者的扩展函数里等待事件
    suspend fun AwaitPointerEventScope.invoke() {
        while (true) {
            // The Initial pass reaches ancestors before children and this await consumes nothing,
            // so taps on child buttons still count.
            awaitPointerEvent(PointerEventPass.Initial)
            interactionTick.value++
        }
    }
}
