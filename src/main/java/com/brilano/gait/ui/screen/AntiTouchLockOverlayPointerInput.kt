/*
 * Runs the touch loop for the three-dot unlock, where each touch is a fresh attempt that must
 * enter dots in index order 0, 1, 2. On each press it calls the current hint callback and bumps
 * touchTick. While the finger moves, it publishes the path and the finger position through the
 * MutableState objects the overlay draws from. A correct path calls onUnlock and ends the loop.
 * Any other outcome sets a hint message, clears the shared state and waits for the next touch.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AntiTouchLockOverlayPointerInput(
    private val dots: List<androidx.compose.ui.geometry.Offset>,
    private val hitRadius: Float,
    private val onUnlock: () -> Unit,
    private val onHintChange: State<(Boolean) -> Unit>,
    private val touchTick: MutableState<Int>,
    private val fingerPos: MutableState<Offset?>,
    private val selected: MutableState<List<Int>>,
    private val hint: MutableState<String>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            while (true) {
                val down = awaitFirstDown()
                // The callback is read through State on every press, so the newest lambda is
                // called even if it changed after this loop started.
                onHintChange.value(true)
                touchTick.value++

                val path = mutableListOf<Int>()
                var wrongOrder = false

                // For each unpicked dot within hitRadius, the dot is accepted only if its index
                // equals path.size. For example, with path [0], touching dot 1 appends it, while
                // touching dot 2 sets wrongOrder. Once set, wrongOrder stays true for the rest of
                // the attempt.
                fun tryPick(pos: Offset) {
                    dots.forEachIndexed { index, dot ->
                        if (index !in path && (dot - pos).getDistance() < hitRadius) {
                            if (index == path.size) {
                                path.add(index)
                            } else {
                                wrongOrder = true
                            }
                        }
                    }
                }

                fingerPos.value = down.position
                // 按下时只看第一个命中的点，必须是点 1
                for (index in dots.indices) {
                    // A press outside every dot neither adds nor flags anything, so the drag can
                    // still pick up dot 1 later through tryPick.
                    if ((dots[index] - down.position).getDistance() < hitRadius) {
                        if (index == 0) {
                            path.add(index)
                        } else {
                            wrongOrder = true
                        }
                        // Only the first dot in index order whose radius holds the press is
                        // judged, even if hit areas overlap.
                        break
                    }
                }

                while (true) {
                    val event = awaitPointerEvent()
                    // Only the pointer that started the touch is followed. An event without its
                    // change ends the attempt as if the finger had lifted.
                    val change = event.changes.find { it.id == down.id }
                    if (change != null) {
                        fingerPos.value = change.position
                        tryPick(change.position)
                        // A copy of the local mutable path is published, not the list that keeps
                        // being edited.
                        selected.value = path.toList()
                        change.consume()
                        // Tracking continues while that pointer stays pressed. Release falls
                        // through to the break and the attempt is judged.
                        if (change.pressed) {
                            continue
                        }
                    }
                    break
                }

                // Exactly three picks are required. If there are more than three dots, picking a
                // fourth in order makes path.size 4 and fails.
                if (path.size == 3 && !wrongOrder) {
                    onUnlock()
                    selected.value = emptyList()
                    fingerPos.value = null
                    // Leaving the pointer-event scope also ends the outer loop, so this invocation
                    // handles no touches after unlocking.
                    return@awaitPointerEventScope
                }

                // When a wrong-order touch and a short path happen together, the wrong-order
                // message is shown.
                hint.value = if (wrongOrder) {
                    "顺序错误：请按 1 → 2 → 3 重新连接"
                } else {
                    "未完成：请按 1 → 2 → 3 依次连接三个点"
                }
                selected.value = emptyList()
                fingerPos.value = null
            }
        }
    }
}
