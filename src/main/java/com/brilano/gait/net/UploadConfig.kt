/*
 * Bundles the cloud endpoint and token read from user preferences; uploading counts as configured
 * whenever the endpoint is non-blank.
 */
package com.brilano.gait.net

import com.brilano.gait.data.UserPreferences

/**
 * 上传所需的云端配置：地址 + Token。
 */
data class UploadConfig(
    val endpoint: String,
    val token: String
) {
    val isConfigured: Boolean get() = endpoint.isNotBlank()

    companion object {
        fun from(prefs: UserPreferences): UploadConfig =
            UploadConfig(endpoint = prefs.cloudEndpoint, token = prefs.cloudToken)
    }
}
