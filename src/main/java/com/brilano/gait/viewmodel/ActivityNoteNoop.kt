/*
 * Callback that takes a session and does nothing with it.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession

/**
 * 更新活动备注时使用的空回调。
 */
internal object ActivityNoteNoop : (GaitSession) -> Unit {
    override operator fun invoke(session: GaitSession) = Unit
}
