/*
 * Runs after record info is saved: it optionally stores the profile as a subject, clears the last
 * session, shows a toast, then passes the updated session to the upload request.
 */
package com.brilano.gait.ui.screen

import android.content.Context
import android.widget.Toast

import com.brilano.gait.data.GaitSession
import com.brilano.gait.viewmodel.GaitViewModel

internal class SaveAndUploadHandler(
    private val saveAsSubject: Boolean,
    val viewModel: GaitViewModel,
    private val info: RecordInfo,
    private val context: Context,
    private val requestUpload: (GaitSession) -> Unit
) : (GaitSession) -> Unit {
    override fun invoke(updated: GaitSession) {
        if (saveAsSubject) viewModel.saveSubject(info.profile)
        viewModel.clearLastSession()
        Toast.makeText(context, "记录信息已保存", Toast.LENGTH_SHORT).show()
        // Upload is requested last, after the local view-model state has been updated.
        requestUpload(updated)
    }
}
