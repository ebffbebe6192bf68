/*
 * Suspending wrapper that returns the frames the view model's draft store loads, unchanged.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.SensorFrame

internal class FinishFromDraftFrames(
    private val viewModel: GaitViewModel,
) {
    suspend operator fun invoke(): List<SensorFrame> {
        return viewModel.draftStore.loadFrames()
    }
}
