package com.brilano.gait.viewmodel

import com.brilano.gait.net.CloudUploadClient
import com.brilano.gait.net.ServerGate
import com.brilano.gait.net.UploadConfig

/** 向服务器查询本安装（安装 ID + 当前版本号）的闸门信息。 */
suspend fun GaitViewModel.fetchServerGate(config: UploadConfig): ServerGate =
    CloudUploadClient(config).checkGate(prefs.installId, currentVersionCode())
