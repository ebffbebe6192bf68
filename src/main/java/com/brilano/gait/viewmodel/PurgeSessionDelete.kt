/*
 * Delegates to the view model's deleteRawFiles with the session and a separate id.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession

internal class PurgeSessionDelete(
    private val viewModel: GaitViewModel,
    private val session: GaitSession,
    private val id: Long,
) {
    suspend operator fun invoke() {
        viewModel.deleteRawFiles(session, id)
    }
}
