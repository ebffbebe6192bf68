/*
 * Clears the view model's stored draft through its draft store.
 */
package com.brilano.gait.viewmodel

internal fun clearDraft(viewModel: GaitViewModel) {
    viewModel.draftStore.clear()
}
