/*
 * States of an APK update: downloading with a percent, ready with its file, or failed with a
 * reason.
 */
package com.brilano.gait.viewmodel

import java.io.File

sealed interface ApkUpdateState {
    data class Downloading(val percent: Int) : ApkUpdateState
    data class Ready(val file: File) : ApkUpdateState
    data class Failed(val reason: String) : ApkUpdateState
}
