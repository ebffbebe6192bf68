/*
 * Binds a session to onOpen, so each invoke passes that same session.
 */
package com.brilano.gait.ui.screen

import com.brilano.gait.data.GaitSession

internal class OpenSessionClick(private val onOpen: (GaitSession) -> Unit,private val session: GaitSession) : () -> Unit {
    override fun invoke() {
        onOpen(session)
    }
}
