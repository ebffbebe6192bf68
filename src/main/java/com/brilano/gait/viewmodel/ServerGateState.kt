package com.brilano.gait.viewmodel

/**
 * 服务端闸门状态。
 * - CHECKING：检测进行中
 * - OK：检测通过
 * - UPDATE_AVAILABLE：有可用更新
 * - LOCKED：已锁定
 */
enum class ServerGateState { CHECKING, OK, UPDATE_AVAILABLE, LOCKED }
