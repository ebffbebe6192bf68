/*
 * Uploads a session file with its presign result and reports progress into the view model's
 * per-session progress map.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession
import com.brilano.gait.net.CloudUploadClient
import com.brilano.gait.net.PresignResult
import java.io.File

/**
 * 上传会话文件,并按会话 id 更新上传进度。
 */
internal class UploadSessionStep(
    private val client: CloudUploadClient,
    private val file: File,
    private val presign: PresignResult,
    private val viewModel: GaitViewModel,
    private val cur: GaitSession,
) {
    fun run() {
        // Each progress callback adds this session's entry to a new map, so progress for other
        // sessions stays and observers receive a new value.
        client.upload(file, presign) { progress ->
            viewModel._uploadProgress.value = viewModel._uploadProgress.value + (cur.id to progress)
        }
    }
}
