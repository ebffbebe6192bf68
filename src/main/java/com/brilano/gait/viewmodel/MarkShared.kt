/*
 * Marks the session shared on the IO dispatcher, then passes the result to onUpdated back on the
 * caller's context.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MarkShared(
    private val onUpdated: (GaitSession) -> Unit,
    private val session: GaitSession,
    private val viewModel: GaitViewModel,
) {
    suspend operator fun invoke() {
        val updated = withContext(Dispatchers.IO) {
            MarkSharedUpdated(
                viewModel = viewModel,
                session = session,
            )()
        }
        // On failure, the unchanged original session is passed instead.
        onUpdated(updated ?: session)
    }
}
