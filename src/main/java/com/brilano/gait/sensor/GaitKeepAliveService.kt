package com.brilano.gait.sensor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 采集保活前台服务：录制期间常驻通知，降低进程在后台被回收、传感器被降频的概率。
 * 任务被划掉时回调 [onTaskRemoved]，由 ViewModel 保存草稿。
 */
class GaitKeepAliveService : Service() {

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "步态采集", NotificationManager.IMPORTANCE_LOW)
        )
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("步态监测进行中")
            .setContentText("正在采集传感器数据，请保持应用运行")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        onTaskRemoved?.invoke()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "gait_keep_alive"
        private const val NOTIFICATION_ID = 1001

        @Volatile var isRunning = false
            private set

        @Volatile var isWakeLockHeld = false
            private set

        /** 任务被移除时的回调（ViewModel 设置）。 */
        @Volatile var onTaskRemoved: (() -> Unit)? = null

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, GaitKeepAliveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, GaitKeepAliveService::class.java))
        }

        fun noteWakeLock(held: Boolean) {
            isWakeLockHeld = held
        }
    }
}
