/*
 * Checks that CaptureService creates its notification channel and that onStartCommand returns
 * START_STICKY, going foreground with the media projection type only while the process is in
 * front. The second half marks this process as cached through the shadow ActivityManager, so a new
 * service instance still starts sticky but posts no foreground notification.
 */
package com.jd.auntie_gang.map

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureServiceTest {
    @Test
    fun foregroundOnlyWhenAppInFront() {
        // Robolectric's default process state counts as in front, as the foreground notification
        // that follows shows.
        val s = Robolectric.buildService(CaptureService::class.java).create().get()
        assertNotNull(s.getSystemService(NotificationManager::class.java).getNotificationChannel("Screen Capture ID"))
        // A null intent, flags 0 and start id 1.
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 1))
        assertNotNull(shadowOf(s).lastForegroundNotification)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, s.foregroundServiceType)

        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        shadowOf(am).setProcesses(listOf(RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        // A new instance, since the process state is checked when the service starts.
        val bg = Robolectric.buildService(CaptureService::class.java).create().get()
        assertEquals(Service.START_STICKY, bg.onStartCommand(null, 0, 1))
        assertNull(shadowOf(bg).lastForegroundNotification)
    }
}
