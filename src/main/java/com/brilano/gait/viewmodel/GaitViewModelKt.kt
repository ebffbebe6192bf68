@file:JvmName("GaitViewModelKt")

package com.brilano.gait.viewmodel

import com.brilano.gait.data.SubjectRecord

/**
 * 把持久化层的受试者记录转换为 [SubjectProfile]。
 */
fun SubjectRecord.toProfile(): SubjectProfile = SubjectProfile(
    userName = userName,
    gender = gender,
    age = age,
    heightCm = heightCm,
    healthStatus = healthStatus,
    conditionNote = conditionNote,
    phonePosition = phonePosition,
)
