package com.brilano.gait.viewmodel

/**
 * Begins the draft for the current monitoring session.
 */
internal suspend fun GaitViewModel.beginDraft() {
    // Both start times are read when this is called.
    draftStore.begin(monitoringStartTime, recordingStartTimeMs)
}
