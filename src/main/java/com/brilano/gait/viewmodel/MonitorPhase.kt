/*
 * Declares four monitoring phases, in order from idle through recording to analyzing.
 */
package com.brilano.gait.viewmodel

enum class MonitorPhase { IDLE, WAITING, RECORDING, ANALYZING }
