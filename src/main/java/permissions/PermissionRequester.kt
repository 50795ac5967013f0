package permissions

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 运行时权限申请：一次申请一个权限，结果通过 onResult 回调
 *
 * Must be built before the activity is started (e.g. as a field), because the result launcher can
 * only be registered then.
 */
class PermissionRequester(private val activity: ComponentActivity) {

    private var pendingPermission: String? = null
    private var pendingCallback: ((PermissionResult) -> Unit)? = null

    private val launcher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val permission = pendingPermission
            val callback = pendingCallback
            pendingPermission = null
            pendingCallback = null
            if (permission != null && callback != null) {
                val rationale = !granted &&
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                callback(PermissionResult(granted, rationale))
            }
        }

    fun request(permission: String): Request {
        return Request(permission)
    }

    inner class Request(private val permission: String) {
        /**
         * 发起申请；已授予时立即回调
         */
        fun onResult(callback: (PermissionResult) -> Unit) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                callback(PermissionResult(true, false))
                return
            }
            pendingPermission = permission
            pendingCallback = callback
            launcher.launch(permission)
        }
    }
}
