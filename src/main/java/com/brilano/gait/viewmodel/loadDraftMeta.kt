package com.brilano.gait.viewmodel

import com.brilano.gait.data.DraftMeta

/** 取本地草稿的元数据；没有草稿时返回 null */
suspend fun GaitViewModel.loadDraftMeta(): DraftMeta? =
    if (draftStore.hasDraft()) draftStore.loadMeta() else null
