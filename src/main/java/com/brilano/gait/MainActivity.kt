/*
 * Hosts the Compose UI: it draws edge to edge, asks for notification permission on Android 13 and
 * later, and shows GaitScreen inside the app theme. Its onStart and onStop report foreground state
 * to the SessionDiagnostics held by GaitMonitorApp, so that value tracks whether this activity is
 * visible.
 */
package com.brilano.gait

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.brilano.gait.ui.screen.GaitScreen
import com.brilano.gait.ui.theme.PDGaitMonitorTheme
import com.brilano.gait.ui.theme.LightBackground

class MainActivity : ComponentActivity() {

    /**
     * The launcher is registered in a field initializer so that registration happens before the
     * activity reaches STARTED, which the activity result API requires. The empty callback ignores
     * whether the user grants the permission.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        maybeRequestNotificationPermission()
        setContent {
            PDGaitMonitorTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = LightBackground,
                ) {
                    GaitScreen()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (application as GaitMonitorApp).diagnostics.noteAppForeground(true)
    }

    override fun onStop() {
        super.onStop()
        (application as GaitMonitorApp).diagnostics.noteAppForeground(false)
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
