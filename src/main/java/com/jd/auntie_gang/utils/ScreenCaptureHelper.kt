package com.jd.auntie_gang.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 截屏：MediaProjection → VirtualDisplay → ImageReader，取一帧存为 PNG
 */
object ScreenCaptureHelper {
    private const val TAG = "ScreenCaptureHelper"

    /**
     * 处理截屏授权结果并截取一帧
     *
     * @param callback 主线程回调，成功为图片路径，失败为 null
     */
    @JvmStatic
    fun handleResult(activity: Activity, resultCode: Int, data: Intent, callback: (String?) -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        val projectionManager =
            activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection: MediaProjection? = try {
            projectionManager.getMediaProjection(resultCode, data)
        } catch (e: Exception) {
            Log.e(TAG, "getMediaProjection failed", e)
            null
        }
        if (projection == null) {
            mainHandler.post { callback(null) }
            return
        }

        val metrics = activity.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // 保存在应用自己的存储目录，无需存储权限
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir

        val worker = HandlerThread("ScreenCapture")
        worker.start()
        val workerHandler = Handler(worker.looper)
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        val finished = AtomicBoolean(false)
        var virtualDisplay: VirtualDisplay? = null

        // Runs once: releases the display, reader, projection and worker, then reports on the main thread.
        fun finish(path: String?) {
            if (!finished.compareAndSet(false, true)) return
            virtualDisplay?.release()
            reader.close()
            projection.stop()
            worker.quitSafely()
            mainHandler.post { callback(path) }
        }

        // From Android 14 a callback must be registered before the virtual display is created.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                finish(null)
            }
        }, mainHandler)

        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            val path = try {
                saveImage(image, width, height, dir)
            } catch (e: Exception) {
                Log.e(TAG, "save screenshot failed", e)
                null
            } finally {
                image.close()
            }
            finish(path)
        }, workerHandler)

        virtualDisplay = try {
            projection.createVirtualDisplay(
                "ScreenCapture", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null
            )
        } catch (e: Exception) {
            Log.e(TAG, "createVirtualDisplay failed", e)
            null
        }
        if (virtualDisplay == null) {
            finish(null)
        }
    }

    /**
     * 把一帧 RGBA 图像写成 PNG 文件，返回其路径
     */
    private fun saveImage(image: Image, width: Int, height: Int, dir: File): String {
        val plane = image.planes[0]
        val pixelStride = plane.pixelStride
        val rowPadding = plane.rowStride - pixelStride * width
        // Rows may be padded; the bitmap is made as wide as a padded row and then cropped.
        val padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        val bitmap = Bitmap.createBitmap(padded, 0, 0, width, height)
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, "screenshot_" + System.currentTimeMillis() + ".png")
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        if (bitmap != padded) bitmap.recycle()
        padded.recycle()
        return file.absolutePath
    }
}
