/*
 * Suspending wrapper that delegates clearing to the view model's draft store.
 */
package com.brilano.gait.viewmodel

internal class FinishFromDraftClear(
    private val viewModel: GaitViewModel,
) {
    suspend operator fun invoke() {
        viewModel.draftStore.clear()
    }
}
