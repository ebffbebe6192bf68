/*
 * Singleton callback that takes a Uri, ignores it and returns Unit.
 */
package com.brilano.gait.ui.screen

import android.net.Uri

internal object NoOpUriHandler : (Uri) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") u: Uri) = Unit
}
