package com.brilano.gait.ui.screen

import com.brilano.gait.viewmodel.SubjectProfile

/** 档案 + 活动描述 + 自由备注 */
data class RecordInfo(
    val profile: SubjectProfile = SubjectProfile(),
    val activityNote: String = "",
    val userNote: String = "",
)
