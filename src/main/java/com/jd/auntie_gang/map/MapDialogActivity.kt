/*
 * Shows a dialog-style screen after a failed clock-in, with the order number, a message coloured
 * from five text extras, and a map marking the destination, the current position and a circle
 * around the destination. Below three failures the submit button asks for a re-clock. From three
 * on, it checks the location switch, requests storage and then location permission, starts
 * CaptureService and asks the user to allow screen capture, handing a granted result to
 * ScreenCaptureHelper. Each outcome is sent to the BridgeManager callback stored under bridgeId,
 * after which the activity finishes, and onDestroy removes that entry.
 */
package com.jd.auntie_gang.map

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.jd.auntie_gang.R
import com.jd.auntie_gang.utils.BridgeManager
import com.jd.auntie_gang.utils.LocationUtils
import com.jd.auntie_gang.utils.ScreenCaptureHelper
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import permissions.PermissionRequester
import permissions.PermissionResult
import java.util.LinkedHashMap

/**
 * 地图弹窗容器
 */
class MapDialogActivity : AppCompatActivity() {

    // 回调/请求码相关常量
    private val REQUEST_CODE = 8965
    /**
     * Time of the last accepted click in milliseconds, updated only by isClickTooFast when a click
     * passes.
     */
    private var lastClickTime = 0L
    /**
     * Key for the callback in BridgeManager, used by reportResult and removed in onDestroy; it
     * stays null if the intent lacks the extra.
     */
    private var bridgeId: String? = null

    // 权限/截屏
    private val permissionRequester = PermissionRequester(this)
    /**
     * True from the moment capture consent is granted until onScreenResult or a cancelled consent
     * resets it, so onLocationReady can refuse a second capture.
     */
    private var screenCapturing: Boolean = false

    // 地图相关
    private var mapView: MapView? = null
    private var currentMarker: Marker? = null
    private var destinationMarker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_dialog)

        // 从 Intent 取 bridge_id，关键事件通过 BridgeManager 上报
        bridgeId = intent.getStringExtra("map_dialog_bridge_id")

        val iv_dialogClose = findViewById<ImageView>(R.id.iv_dialogClose)
        iv_dialogClose.setOnClickListener { v -> onCloseClick(v) }
        // The order number replaces the layout's text only when the extra is present.
        val erpOrderId = intent.getStringExtra("erpOrderId")
        val tv_erpOrderId = findViewById<TextView>(R.id.tv_erpOrderId)
        if (erpOrderId != null) tv_erpOrderId.text = "订单号：$erpOrderId"

        val tv_clockin = findViewById<TextView>(R.id.tv_clockin)
        tv_clockin.setOnClickListener { view -> onReClockClick(view) }

        // A missing extra counts as one failure, which selects the re-clock layout below.
        val clockInFailureNumber = intent.getIntExtra("clockInFailureNumber", 1)
        val tv_errorSubmit = findViewById<TextView>(R.id.tv_errorSubmit)
        tv_errorSubmit.setOnClickListener { view ->
            onClockInClick(clockInFailureNumber, view)
        }
        // With fewer than three failures the separate re-clock button is hidden and the submit
        // button reads as re-clock; from three on both show, and the submit button becomes the
        // error report that leads to screen capture.
        if (clockInFailureNumber < 3) {
            tv_clockin.visibility = View.GONE
            tv_errorSubmit.text = "重新打卡"
        } else {
            tv_clockin.visibility = View.VISIBLE
            tv_errorSubmit.text = "异常提报"
        }
        var text1 = intent.getStringExtra("text1")
        var text2 = intent.getStringExtra("text2")
        var text3 = intent.getStringExtra("text3")
        var text4 = intent.getStringExtra("text4")
        var text5 = intent.getStringExtra("text5")

        // Null parts become empty so the concatenation and the indexOf lookups below never see
        // null.
        text1 = if (text1 == null || text1.isEmpty()) "" else text1
        text2 = if (text2 == null || text2.isEmpty()) "" else text2
        text3 = if (text3 == null || text3.isEmpty()) "" else text3
        text4 = if (text4 == null || text4.isEmpty()) "" else text4
        text5 = if (text5 == null || text5.isEmpty()) "" else text5

        val tv_content = findViewById<TextView>(R.id.tv_content)
        val content = text1 + text2 + text3 + text4 + text5
        // Each span runs from the start of one part to the start of the next, alternating dark and
        // red. With parts A, BB, C, DD, E the content ABBCDDE gets dark 0–1, red 1–3, dark 3–4,
        // red 4–6 and dark 6–7. An empty part makes indexOf return 0 or lastIndexOf return the
        // length, which can put a span's end before its start.
        try {
            if (!TextUtils.isEmpty(content)) {
                val spannableString = SpannableString(content)
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#1A1A1A")), content.indexOf(text1), content.indexOf(
                        text2
                    ), 0
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#F2270C")),
                    content.indexOf(text2),
                    content.indexOf(text3),
                    0
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#1A1A1A")), content.indexOf(text3), content.lastIndexOf(
                        text4
                    ), 0
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#F2270C")),
                    content.lastIndexOf(text4),
                    content.indexOf(text5),
                    0
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#1A1A1A")), content.indexOf(text5), spannableString.length,
                    0
                )
                tv_content.setText(spannableString)
            }
        } catch (e: Exception) {
            // If any setSpan throws, the concatenated text is shown without colours.
            tv_content.setText(content)
        }

        // destinationLatitude、destinationLongitude　地图的中心点
        val destinationLatitude = intent.getDoubleExtra("destinationLatitude", 0.0)
        val destinationLongitude = intent.getDoubleExtra("destinationLongitude", 0.0)
        val currentLatitude = intent.getDoubleExtra("currentLatitude", 0.0)
        val currentLongitude = intent.getDoubleExtra("currentLongitude", 0.0)

        println(
            "destinationLatitude:  " + destinationLatitude
                    + "   destinationLongitude:  " + destinationLongitude
                    + "   currentLatitude:  " + currentLatitude
                    + "   currentLongitude:  " + currentLongitude
                    + " text1:  " + text1
                    + "     text2: " + text2
                    + "   text3:  " + text3
                    + "   text4:  " + text4
                    + "  text5: " + text5
        )

        // The map is set up only when all four coordinates are non-zero; otherwise mapView stays
        // null and the lifecycle methods below skip it.
        if (destinationLatitude != 0.0 && destinationLongitude != 0.0 && currentLatitude != 0.0 && currentLongitude != 0.0) {
            val destinationLatLng = LatLng(destinationLatitude, destinationLongitude)
            val currentLatLng = LatLng(currentLatitude, currentLongitude)
            mapView = findViewById(R.id.map_view)
            val tencentMap = mapView!!.map
            tencentMap.uiSettings.setLogoScale(0.7f)
            tencentMap.uiSettings.setScaleViewFadeEnable(false)
            // The camera centres on the destination at zoom level 13.
            tencentMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destinationLatLng, 13.0f))
            if (destinationMarker != null) {
                destinationMarker!!.remove()
            }
            val destinationIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_map_destination_position)
            val destinationMarkerOptions = MarkerOptions(destinationLatLng).icon(destinationIcon)
            destinationMarker = tencentMap.addMarker(destinationMarkerOptions)
            if (currentMarker != null) {
                currentMarker!!.remove()
            }
            val currentIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_map_current_position)
            val currentMarkerOptions = MarkerOptions(currentLatLng).icon(currentIcon)
            currentMarker = tencentMap.addMarker(currentMarkerOptions)
            //画一个打卡范围圆形
            val circleOptions = CircleOptions()
                .center(destinationLatLng)
                .radius(1000.0)
                .fillColor(Color.parseColor("#12F3390D"))
                .strokeColor(Color.parseColor("#C4FF0000"))
                .strokeWidth(2f)
            // The circle is centred on the destination, not on the current position, with a radius
            // of 1000 in the map SDK's circle units.
            tencentMap.addCircle(circleOptions)
        }
    }

    /**
     * Releases the map when it was created, and drops the bridge callback so it is not kept after
     * the dialog closes.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mapView != null) {
            mapView!!.onDestroy()
        }

        // 销毁时移除桥接缓存
        BridgeManager.getInstance().remove(bridgeId)
    }

    /**
     * Each lifecycle method forwards to the MapView only when onCreate created it.
     */
    override fun onPause() {
        super.onPause()
        if (mapView != null) {
            mapView!!.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mapView != null) {
            mapView!!.onResume()
        }
    }

    override fun onStart() {
        super.onStart()
        if (mapView != null) {
            mapView!!.onStart()
        }
    }

    override fun onStop() {
        super.onStop()
        if (mapView != null) {
            mapView!!.onStop()
        }
    }

    /**
     * 重新打卡点击
     */
    private fun onReClockClick(view: View) {
        reportResult("onReClock", null)
    }

    /**
     * 关闭视图点击
     */
    private fun onCloseClick(view: View) {
        finish()
    }

    /**
     * 重新打卡 / 异常提报点击
     *
     * @param clockInFailureNumber 打卡失败次数
     *            小于三次时重新打卡，否则截屏进行异常提报
     */
    private fun onClockInClick(clockInFailureNumber: Int, view: View) {
        // Both branches throttle clicks first, so a rapid second tap is ignored before any report
        // or permission request.
        if (clockInFailureNumber < 3) {
            //重新打卡
            if (isClickTooFast()) return
            reportResult("onReClock", null)
        } else {
            if (isClickTooFast()) return
            //检查定位开关
            if (!LocationUtils.isLocationEnabled(this)) {
                // The flow stops here with no report sent, and the dialog stays open.
                Toast.makeText(this, "位置开关未开启，请打开位置开关", Toast.LENGTH_SHORT).show()
                return
            }
            // On Android 13 and later the storage step requests READ_MEDIA_IMAGES instead of
            // WRITE_EXTERNAL_STORAGE.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE
            // The permission steps run in order: storage, then location from its callback, then
            // capture from the location callback.
            permissionRequester.request(permission).onResult { result -> onStoragePermissionResult(result) }
        }
    }

    private fun onStoragePermissionResult(res: PermissionResult) {
        // Only a grant continues to the location request; both denial cases make the same call
        // with the same message and end the flow without a report.
        if (res.granted) {
            requestLocationPermission()
        } else {
            if (res.shouldShowRationale) {
                //拒绝
                com.jingdong.sdk.jdtoast.a_2.h(this, "请打开存储权限")
            } else {
                //拒绝不再提示
                com.jingdong.sdk.jdtoast.a_2.h(this, "请打开存储权限")
            }
        }
    }

    private fun requestLocationPermission() {
        permissionRequester.request(Manifest.permission.ACCESS_FINE_LOCATION)
            .onResult { result -> onLocationPermissionResult(result) }
    }

    private fun onLocationPermissionResult(res: PermissionResult) {
        // Only a grant continues to capture; both denial cases end the flow with the same message.
        if (res.granted) {
            onLocationReady()
        } else {
            if (res.shouldShowRationale) {
                //拒绝
                com.jingdong.sdk.jdtoast.a_2.h(this, "请打开定位权限")
            } else {
                //拒绝不再提示
                com.jingdong.sdk.jdtoast.a_2.h(this, "请打开定位权限")
            }
        }
    }

    private fun onLocationReady() {
        // A capture already in progress is refused with a message instead of starting a second
        // one.
        if (screenCapturing) {
            val toast =
                Toast.makeText(this, "正在截屏中，请稍后", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.BOTTOM, 0, 0)
            toast.show()
            return
        }
        startScreenCapture()
    }

    /**
     * 防重复点击
     */
    private fun isClickTooFast(): Boolean {
        val time = System.currentTimeMillis()
        // Clicks at 1000, 1400 and 1700 ms: 1400 is rejected because 400 < 600 and does not move
        // lastClickTime, so 1700 passes because 700 ≥ 600.
        if (time - lastClickTime < 600) {
            return true
        }
        lastClickTime = time
        return false
    }

    /**
     * 截屏实现
     */
    private val mediaProjectionManager: MediaProjectionManager by lazy {
        // The manager is looked up on first use, after the activity has a context.
        getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    @JvmName("obtainMediaProjectionManager")
    private fun getMediaProjectionManager(): MediaProjectionManager {
        // Returns the lazy manager, so the first call performs the system service lookup.
        return mediaProjectionManager
    }

    private fun startScreenCapture() {
        val captureIntent = Intent(this, CaptureService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The service is started before the consent request so that its notification can be in
            // place when capture begins; Android 8 and later require startForegroundService for
            // this.
            startForegroundService(captureIntent)
        } else {
            startService(captureIntent)
        }

        //请求屏幕捕获的权限，结果在 onActivityResult 中处理
        startActivityForResult(getMediaProjectionManager().createScreenCaptureIntent(), REQUEST_CODE)
    }

    private fun onScreenResult(filePath: String?) {
        // The service is stopped and the flag cleared before reporting, because reportResult
        // finishes the activity.
        stopCaptureService()
        screenCapturing = false

        val params: MutableMap<String, Any?> = LinkedHashMap()
        // screenResult is true only when the helper returned a file path.
        params["screenResult"] = (filePath != null)
        reportResult("onErrorReport", params)
    }

    private fun stopCaptureService() {
        val captureIntent = Intent(this, CaptureService::class.java)
        stopService(captureIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for the capture consent request are handled here.
        if (requestCode == REQUEST_CODE) {
            // Any result code other than OK or CANCELED, or OK without data, is ignored, leaving
            // the service running and nothing reported.
            if (resultCode == Activity.RESULT_OK && data != null) {
                screenCapturing = true
                ScreenCaptureHelper.handleResult(
                    this,
                    resultCode,
                    data
                ) { filePath -> this.onScreenResult(filePath) }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A refused consent stops the service and reports a failed capture, the same way a
                // capture without a file path is reported.
                screenCapturing = false
                stopCaptureService()
                val params: MutableMap<String, Any?> = LinkedHashMap()
                params["screenResult"] = false
                reportResult("onErrorReport", params)
            }
        }
    }

    /**
     * 通过 BridgeManager 回传事件，然后关闭弹窗
     */
    private fun reportResult(eventName: String?, params: Map<String, Any?>?) {
        // A null bridgeId or a removed entry means no callback is sent, but the dialog still
        // finishes.
        val callback = BridgeManager.getInstance().get(bridgeId)
        callback?.send(eventName, params)
        finish()
    }
}
