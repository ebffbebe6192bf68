package com.brilano.gait.net

/** 签名结果：直传地址与对象键。 */
data class PresignResult(
    val uploadUrl: String,
    val objectKey: String,
)
