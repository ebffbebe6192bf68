/*
 * Plain Int codes for a session's upload status, from NONE to FAILED.
 */
package com.brilano.gait.data

/** Per-session cloud-upload status. */
object UploadState {
    const val NONE = 0
    const val UPLOADING = 1
    const val DONE = 2
    const val FAILED = 3
}
