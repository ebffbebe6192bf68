/*
 * Callback that takes a session and does nothing with it.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession

// 更新受试者资料时使用的空回调
internal object SubjectProfileNoop : (GaitSession) -> Unit {
    override operator fun invoke(session: GaitSession) = Unit
}
