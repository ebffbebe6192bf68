/*
 * Holds everything one presign call needs so the upload flow can ask the client for a presign
 * result in one step.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession
import com.brilano.gait.net.CloudUploadClient
import com.brilano.gait.net.PresignResult
import java.io.File

/**
 * 请求本次上传的预签名信息。
 */
internal class PresignRequest(
    private val client: CloudUploadClient,
    private val file: File,
    private val subject: String,
    private val cur: GaitSession,
    private val revision: Int,
) {
    /**
     * Sends the session's start time, not its id, along with the file, subject and revision.
     */
    fun fetch(): PresignResult =
        client.requestPresign(file, subject, cur.startTimeMs, revision)
}
