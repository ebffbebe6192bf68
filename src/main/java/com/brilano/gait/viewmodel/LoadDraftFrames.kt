/*
 * Reads the stored draft frames and rebuilds the live step count from them before returning the
 * frames.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.SensorFrame

fun loadDraftFrames(viewModel: GaitViewModel): List<SensorFrame> {
    val frames = viewModel.draftStore.loadFrames()
    // Reset first, so replayed samples don't add to an earlier count.
    viewModel.liveStepCounter.reset()
    for (frame in frames) {
        viewModel.liveStepCounter.onSample(frame.ax, frame.ay, frame.az, frame.sensorNanos)
    }
    return frames
}
