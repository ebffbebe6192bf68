/*
 * Re-reads the session, falling back to the given copy if it is absent, and stamps sharedAtMs with
 * the current time unless it is already positive.
 */
package com.brilano.gait.viewmodel

import android.util.Log
import com.brilano.gait.data.GaitSession

internal class MarkSharedUpdated(
    private val viewModel: GaitViewModel,
    private val session: GaitSession,
) {
    suspend operator fun invoke(): GaitSession? {
        return try {
            val latest = viewModel.repository.getSession(session.id) ?: session
            // An already shared session keeps its first share timestamp.
            if (latest.sharedAtMs > 0L) {
                latest
            } else {
                val updated = latest.copy(sharedAtMs = System.currentTimeMillis())
                viewModel.repository.updateSession(updated)
                updated
            }
        } catch (e: Exception) {
            // Any repository failure is logged and yields null, which MarkShared treats as keeping
            // the original session.
            Log.e("GaitViewModel", "标记已分享失败", e)
            null
        }
    }
}
