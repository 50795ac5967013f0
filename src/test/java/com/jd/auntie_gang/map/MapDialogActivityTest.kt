/*
 * Robolectric tests for MapDialogActivity, started by open with a bridge callback registered under
 * "b" that records each sent event. They check the dialog's texts, button visibility and map
 * overlays, and that close and re-clock finish the dialog. Error reporting goes through its checks
 * in order: location switch, storage permission, location permission, then starting CaptureService
 * and asking for capture consent. Permission answers come from answer, which plays the system's
 * part. The last test checks that destroying the dialog unregisters the callback.
 */
package com.jd.auntie_gang.map

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Binder
import android.os.IInterface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.jd.auntie_gang.R
import com.jd.auntie_gang.utils.BridgeCallback
import com.jd.auntie_gang.utils.BridgeManager
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MapDialogActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each entry is the event name followed directly by the params' text, e.g. onReClocknull when
     * params is null.
     */
    private val events = mutableListOf<String>()

    /**
     * c holds destination latitude and longitude, then current latitude and longitude; failures
     * becomes clockInFailureNumber.
     */
    private fun open(failures: Int, vararg c: Double = doubleArrayOf(30.0, 120.0, 30.5, 120.5)): ActivityController<MapDialogActivity> {
        BridgeManager.getInstance().put("b", object : BridgeCallback {
            override fun send(eventName: String?, params: Map<String, Any?>?) { events += "$eventName$params" }
        })
        val i = Intent(app, MapDialogActivity::class.java).putExtra("map_dialog_bridge_id", "b")
            .putExtra("clockInFailureNumber", failures).putExtra("erpOrderId", "E1")
        listOf("destinationLatitude", "destinationLongitude", "currentLatitude", "currentLongitude")
            .forEachIndexed { k, n -> i.putExtra(n, c[k]) }
        // Five parts go in as text1 to text5; the content view joins them and colours the odd and
        // even parts differently.
        listOf("A", "BB", "C", "DD", "E").forEachIndexed { k, t -> i.putExtra("text${k + 1}", t) }
        return Robolectric.buildActivity(MapDialogActivity::class.java, i).setup()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text

    /** Answers as the system does: the permission's state, then the result of its request intent. */
    private fun answer(a: Activity, granted: Boolean) {
        // Reads the activity's last request, so it works only after a click has asked for a
        // permission.
        val p = shadowOf(a).lastRequestedPermission.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*p) else shadowOf(app).denyPermissions(*p)
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) 0 else -1))
        // Sent against the intent the activity's request builds, so it is matched to that pending
        // request.
        shadowOf(a).receiveResult(a.packageManager.buildRequestPermissionsIntent(p), Activity.RESULT_OK, data)
    }

    @Test
    fun contentButtonsAndMap() {
        val a = open(3).get()
        assertEquals("订单号：E1", a.text(R.id.tv_erpOrderId).toString())
        val s = a.text(R.id.tv_content) as Spanned
        assertEquals("ABBCDDE", s.toString())
        val spans = s.getSpans(0, s.length, ForegroundColorSpan::class.java)
            .joinToString { "${s.getSpanStart(it)}-${s.getSpanEnd(it)}:" + Integer.toHexString(it.foregroundColor) }
        // Spans follow the parts: A at 0-1, BB at 1-3, C at 3-4, DD at 4-6 and E at 6-7, with the
        // two colours alternating.
        assertEquals("0-1:ff1a1a1a, 1-3:fff2270c, 3-4:ff1a1a1a, 4-6:fff2270c, 6-7:ff1a1a1a", spans)
        assertEquals("异常提报", "${a.text(R.id.tv_errorSubmit)}")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_clockin).visibility)
        val map = a.findViewById<MapView>(R.id.map_view).map
        // The camera centres on the destination at zoom 13; the destination marker comes first
        // with its icon, then the current one, and a 1000 radius circle surrounds the destination.
        assertEquals(LatLng(30.0, 120.0), map.cameraTarget)
        assertEquals(13f, map.cameraZoom)
        assertEquals(listOf(LatLng(30.0, 120.0), LatLng(30.5, 120.5)), map.markers.map { it.position })
        assertEquals(R.mipmap.icon_map_destination_position, map.markers[0].icon.resourceId)
        assertEquals(LatLng(30.0, 120.0), map.circles.single().center)
        assertEquals(1000.0, map.circles.single().radius, 0.0)

        // With two failures and a current latitude of 0, the error button's label changes,
        // clock-in is gone and the map gets no camera target, markers or circles.
        val b = open(2, 30.0, 120.0, 0.0, 120.5).get()
        assertEquals("重新打卡", "${b.text(R.id.tv_errorSubmit)}")
        assertEquals(View.GONE, b.findViewById<View>(R.id.tv_clockin).visibility)
        val empty = b.findViewById<MapView>(R.id.map_view).map
        assertTrue(empty.markers.isEmpty() && empty.circles.isEmpty() && empty.cameraTarget == null)
    }

    @Test
    fun closeFinishes() {
        val a = open(1).get()
        // Closing finishes the dialog without sending any event.
        a.click(R.id.iv_dialogClose)
        assertTrue(a.isFinishing)
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun reClockReportsWithDebounce() {
        val a = open(2).get()
        a.click(R.id.tv_errorSubmit)
        // The second click, made at once, sends nothing more.
        a.click(R.id.tv_errorSubmit)
        assertEquals(listOf("onReClocknull"), events)
        assertTrue(a.isFinishing)
        // After waiting 650 ms a click counts again even though the dialog is finishing; clock-in
        // on a three-failure dialog sends the same event, making three.
        Thread.sleep(650)
        a.click(R.id.tv_errorSubmit)
        open(3).get().click(R.id.tv_clockin)
        assertEquals(3, events.count { it == "onReClocknull" })
    }

    @Test
    fun errorReportStopsAtSwitchAndDenials() {
        // With the location switch off, a toast is shown and no permission is requested.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val a = open(3).get()
        a.click(R.id.tv_errorSubmit)
        assertEquals("位置开关未开启，请打开位置开关", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).lastRequestedPermission)

        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val b = open(3).get()
        b.click(R.id.tv_errorSubmit)
        // Storage access for images is asked first; refusing it ends with a toast.
        assertEquals(READ_MEDIA_IMAGES, shadowOf(b).lastRequestedPermission.requestedPermissions.single())
        answer(b, false)
        assertEquals("请打开存储权限", ShadowToast.getTextOfLatestToast())

        val c = open(3).get()
        c.click(R.id.tv_errorSubmit)
        // Granting storage leads to a fine location request; refusing that starts no service and
        // sends no event.
        answer(c, true)
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(c).lastRequestedPermission.requestedPermissions.single())
        answer(c, false)
        assertEquals("请打开定位权限", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(c).nextStartedService)
        assertTrue(events.isEmpty())
    }

    @Test
    fun errorReportCapture() {
        // With both permissions granted up front, the click goes straight to capture.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, ACCESS_FINE_LOCATION)
        val a = open(3).get()
        a.click(R.id.tv_errorSubmit)
        assertEquals(CaptureService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
        // Consent is asked for a result with request code 8965.
        val consent = shadowOf(a).nextStartedActivityForResult
        assertEquals(8965, consent.requestCode)
        // Cancelling consent stops the service, reports screenResult=false and finishes the
        // dialog.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(CaptureService::class.java.name, shadowOf(a).nextStoppedService.component!!.className)
        assertEquals(listOf("onErrorReport{screenResult=false}"), events)
        assertTrue(a.isFinishing)

        // Consent given: the projection (a fake system token) captures; no frame reaches it here.
        val b = open(3).get()
        b.click(R.id.tv_errorSubmit)
        val cls = Class.forName("android.media.projection.IMediaProjection")
        // Each method of the proxy returns null.
        val token = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, _, _ -> null } as IInterface
        val data = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION",
            object : Binder() { override fun queryLocalInterface(d: String) = token })
        shadowOf(b).receiveResult(shadowOf(b).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        // Running queued main-thread work lets the projection start from the consent result; after
        // 650 ms, a further click finds the capture still running.
        ShadowLooper.idleMainLooper()
        Thread.sleep(650)
        b.click(R.id.tv_errorSubmit)
        assertEquals("正在截屏中，请稍后", ShadowToast.getTextOfLatestToast())
        // The only event is the first dialog's report, so the second one sent nothing.
        assertEquals(1, events.size)
    }

    @Test
    fun destroyRemovesBridgeCallback() {
        // A full lifecycle down to destroy removes the callback registered under "b".
        open(1).pause().stop().destroy()
        assertNull(BridgeManager.getInstance().get("b"))
    }
}
