/*
 * Keeps the app in the foreground while a screen capture runs. onCreate registers the notification
 * channel on Android 8 and later, and each start command then calls startForeground with a
 * notification on that channel, passing the media projection service type on Android 10 and later
 * as screen capture requires. When BaseInfo reports the app is not in the foreground, no
 * notification is posted.
 */
package com.jd.auntie_gang.map

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.jd.auntie_gang.R
import com.jingdong.sdk.baseinfo.BaseInfo

class CaptureService : Service() {
    /**
     * The channel created in onCreate and the notification builder both use channelId, so they
     * must keep the same value.
     */
    private val channelId = "Screen Capture ID"
    private val channelName = "Screen Capture"
    private val notificationId = 10000

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun buildNotification(): Notification {
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("截屏")
            .setContentText("京家政正在截屏中")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        return builder.build()
    }

    override fun onCreate() {
        super.onCreate()
        //版本判断，仅在Android8.0 之上需要 创建NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (BaseInfo.isAppForeground()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    notificationId,
                    buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                )
            } else {
                startForeground(notificationId, buildNotification())
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again with a null intent.
        return START_STICKY
    }
}
