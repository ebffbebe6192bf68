/*
 * Callback that takes a session and does nothing with it.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession

// 更新用户备注时使用的空回调
internal object UserNoteNoop : (GaitSession) -> Unit {
    override operator fun invoke(session: GaitSession) = Unit
}
