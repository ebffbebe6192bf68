/*
 * Runs the session reanalysis on the Default dispatcher, then passes the updated session, or null,
 * to onDone in the caller's context.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reanalyzeSessionTask(viewModel: GaitViewModel, session: GaitSession, onDone: (GaitSession?) -> Unit) {
    onDone(withContext(Dispatchers.Default) { reanalyzeSessionUpdate(viewModel, session) })
}
