package com.brilano.gait.viewmodel

/** 受试者资料 */
data class SubjectProfile(
    val userName: String = "",
    val gender: String = "",
    val age: Int = 0,
    val heightCm: Int = 0,
    val healthStatus: String = "",
    val conditionNote: String = "",
    val phonePosition: String = ""
)
