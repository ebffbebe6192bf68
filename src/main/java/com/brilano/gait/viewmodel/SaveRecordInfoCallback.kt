/*
 * Session callback that does nothing with the session it receives.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession

internal object SaveRecordInfoCallback : (GaitSession) -> Unit {
    override fun invoke(it: GaitSession) { }
}
