/*
 * No-op callback for callers that ignore the possibly null reanalysis result.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession

internal object ReanalyzeSessionIgnore : (GaitSession?) -> Unit {
    override fun invoke(session: GaitSession?) {
    }
}
