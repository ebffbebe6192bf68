package com.brilano.gait.ui.screen

import com.brilano.gait.data.GaitSession

/**
 * List key of a session.
 */
internal object SessionListKey : (GaitSession) -> Any {
    /**
     * Lazy lists reject duplicate keys, so session ids must be unique within one list.
     */
    override fun invoke(session: GaitSession): Any {
        return session.id
    }
}
