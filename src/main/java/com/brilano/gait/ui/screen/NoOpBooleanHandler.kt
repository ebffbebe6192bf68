/*
 * Stateless singleton callback that accepts a Boolean and ignores it.
 */
package com.brilano.gait.ui.screen

internal object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") v: Boolean) = Unit
}
