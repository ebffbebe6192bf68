/*
 * No-op callback for callers that do not need the updated session.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession

internal object MarkSharedIgnore : (GaitSession) -> Unit {
    override fun invoke(session: GaitSession) {
    }
}
