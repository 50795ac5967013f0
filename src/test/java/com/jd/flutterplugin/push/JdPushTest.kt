package com.jd.flutterplugin.push

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.belneza.jdf_router_plugin.FlutterHost
import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterActivity
import com.huawei.android.hms.agent.HMSAgent
import com.jd.push.lib.MixPushManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

private const val CH = "jdpush_flutter_plugin"

@RunWith(RobolectricTestRunner::class)
class JdPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Recomputed on every read: FlutterHost's record of calls to Dart, narrowed to the arguments
     * of openNotification calls.
     */
    private val dart get() = FlutterHost.dart().received(CH).filter { it.method == "openNotification" }.map { it.arguments }
    /**
     * The last launched container, kept so finish can close it; it stays null in tests that never
     * start one.
     */
    private var flutter: ActivityController<JDFlutterActivity>? = null

    /** Process start: Robolectric 4.18.1 creates no manifest provider, so its manifest entry is created as Android does. */
    @Before
    @Suppress("UNCHECKED_CAST")
    fun processStart() {
        FlutterHost.reset()
        val info = app.packageManager.resolveContentProvider("com.jd.auntie_gang.jdpushprovider", 0)!!
        Robolectric.buildContentProvider(Class.forName(info.name) as Class<JdPushProvider>).create(info)
    }

    /** Detaches the engine from this test's activity (statics outlive the test). */
    @After
    fun finish() {
        // takeUnless skips a container that the test already destroyed itself, as the last test
        // does.
        flutter?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
    }

    /**
     * Runs the work posted to the main looper, so broadcasts, pending-intent sends and plug-in
     * callbacks complete before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The push service delivers a message, or a tap when id is given. */
    private fun service(msg: String, id: Int? = null) {
        val i = Intent(MixPushManager.ACTION_PUSH).putExtra(MixPushManager.EXTRA_MSG, msg)
        if (id != null) i.putExtra(MixPushManager.EXTRA_NOTIFICATION_ID, id)
        app.sendBroadcast(i)
        idle()
    }

    /** Launches the app's container (it creates the engine and attaches it). */
    private fun start() = Robolectric.buildActivity(JDFlutterActivity::class.java).setup().also { flutter = it; idle() }

    @Test
    fun processStartRegistersReceiverAndInitsHmsOnEmui() {
        // Registration at provider creation makes MixPushManager call onToken straight away, and
        // the receiver logs that under this tag.
        assertTrue(ShadowLog.getLogsForTag("JdPushReceiver").any { it.msg.startsWith("onToken deviceToken:") })
        // Without the EMUI property, process start did not initialise HMSAgent with this test's
        // application.
        assertNotSame(app, HMSAgent.getApplication())
        // RomUtil reads this property through SystemProperties, so the next initJdPush takes the
        // EMUI path.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1.0")
        JdPushProvider().initJdPush(app)
        assertSame(app, HMSAgent.getApplication())
    }

    @Test
    fun messageShowsLocalNotificationWhoseTapReachesDart() {
        start()
        service("hello")
        val n = nm.allNotifications.single()
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT))
        // Sending the notification's content intent stands in for the user's tap.
        n.contentIntent.send()
        idle()
        // isMixPush false marks a tap on the plug-in's own local notification, as against a tap
        // reported by the push service.
        assertEquals(listOf(mapOf("msg" to "hello", "isMixPush" to false)), dart)
        // handleLocalPush brought the app to the front
        assertEquals(Intent.CATEGORY_LAUNCHER, shadowOf(app).nextStartedActivity.categories.single())
    }

    @Test
    fun tapWithNoActivityIsKeptUntilOneResumesAndEmptyTapIsDropped() {
        // No container runs yet, so these taps find no activity to deliver to.
        service("a", 7)
        service("", 8)
        // Nothing is broadcast while unattached; after start only the non-empty tap reaches Dart,
        // so the empty one is dropped rather than held.
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == PushExtras.openNotificationAction() })
        start()
        assertEquals(listOf(mapOf("msg" to "a", "isMixPush" to true)), dart)
    }

    @Test
    fun channelCallsOnceAnActivityIsAttached() {
        start()
        // The arguments are a map holding pin only when one is given, and null otherwise.
        fun call(method: String, pin: String? = null) = FlutterHost.call(CH, method, pin?.let { mapOf("pin" to it) })
        assertEquals(true, call("isNotificationEnabled"))
        // Disabling notifications on the shadow manager flips the answer, so the call reads the
        // current setting each time.
        nm.setNotificationsEnabled(false)
        assertEquals(false, call("isNotificationEnabled"))
        assertEquals(true, call("bindClientId", "u1"))
        assertEquals("u1", MixPushManager.getClientId(app))
        assertEquals(true, call("unBindClientId", "u1"))
        assertNull(MixPushManager.getClientId(app))
        // Posts a notification so that clearNotification has one to remove.
        service("x")
        assertEquals(true, call("clearNotification"))
        assertTrue(nm.allNotifications.isEmpty())
        assertEquals(true, call("openSettingsForNotification"))
        val s = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, s.action)
        assertEquals(app.packageName, s.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals("notImplemented", call("foo"))
        // an engine no activity is attached to: an error comes back
        var replied: String? = null
        // On a fresh engine with no activity attached, the same call must be answered with the
        // error code NO_ACTIVITY.
        FlutterEngine(app).dartExecutor.invokeNative(CH, "isNotificationEnabled", null, object : MethodChannel.Result {
            override fun success(result: Any?) { replied = "success" }
            override fun error(code: String, msg: String?, details: Any?) { replied = code }
            override fun notImplemented() { replied = "notImplemented" }
        })
        assertEquals("NO_ACTIVITY", replied)
    }

    @Test
    fun lifecycleReachesHelperUntilDetachedAndTapAfterCloseWaitsForNextLaunch() {
        start().pause().stop().destroy() // the app's only container closes: none alive
        // Closing the last container unregisters the receiver for the openNotification action.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(PushExtras.openNotificationAction()) })
        service("after-close", 2)
        // Creating an unrelated activity must not make the detached plug-in broadcast the held
        // tap.
        Robolectric.buildActivity(Activity::class.java).setup() // the detached plug-in hears no more
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == PushExtras.openNotificationAction() })
        // Relaunching attaches the plug-in again, and the tap made while closed is delivered as a
        // service tap.
        start()
        assertEquals(listOf(mapOf("msg" to "after-close", "isMixPush" to true)), dart)
    }
}
