package com.brilano.gait.ui.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Launches the save dialog with the CSV file name.
 */
private fun LaunchSaveAction(
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    csvName: String,
) = {
    saveLauncher.launch(csvName)
}
