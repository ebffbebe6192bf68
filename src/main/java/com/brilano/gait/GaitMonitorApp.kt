/*
 * Creates the process-wide SessionDiagnostics and UserPreferences once in onCreate, before any
 * activity starts, so other code can reach them through the Application instance.
 */
package com.brilano.gait

import android.app.Application
import com.brilano.gait.data.UserPreferences
import com.brilano.gait.sensor.SessionDiagnostics

/** 进程级诊断单例：在首个 UI 帧之前初始化。 */
class GaitMonitorApp : Application() {
    lateinit var diagnostics: SessionDiagnostics
        private set

    lateinit var prefs: UserPreferences
        private set

    override fun onCreate() {
        super.onCreate()
        diagnostics = SessionDiagnostics(this)
        prefs = UserPreferences(this)
    }
}
