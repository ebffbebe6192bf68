/*
 * Copies each emitted sensor-ready flag straight into _sensorReady, so the latest emission
 * replaces the previous one.
 */
package com.brilano.gait.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** 把收到的传感器就绪状态写入 _sensorReady。 */
internal class SensorReadyCollector(
    private val model: GaitViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model._sensorReady.value = value
    }
}
