/*
 * Deletes the local draft through draftStore after a save.
 */
package com.brilano.gait.viewmodel

/** 清空本地草稿 */
suspend fun GaitViewModel.clearDraftAfterSave() {
    draftStore.clear()
}
