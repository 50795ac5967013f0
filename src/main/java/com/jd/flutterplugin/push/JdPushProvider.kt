/*
 * Starts push registration as a side effect of Android creating this content provider, which
 * happens before the application's onCreate, so no app code has to call it. onCreate hands the
 * application to initJdPush, which may first initialize HMSAgent and then registers JdPushReceiver
 * with MixPushManager. The provider serves no data: query, insert, update, delete and getType only
 * return null or zero.
 */
package com.jd.flutterplugin.push

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.util.Log
import com.huawei.android.hms.agent.HMSAgent
import com.jd.push.common.util.RomUtil
import com.jd.push.lib.MixPushManager

class JdPushProvider : ContentProvider() {
    companion object {
        private const val TAG = "JdPushProvider";
    }

    fun initJdPush(application: Application) {
        Log.d(TAG, "JdPushProvider -->initJdPush()")
        // EMUI 且 Android 6.0 及以上时先初始化 HMSAgent
        if (RomUtil.isEMUI() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            HMSAgent.init(application);
        }
        // JdPushReceiver is passed as a class, and its callbacks are where push messages reach
        // PushHelper.
        MixPushManager.register(application, JdPushReceiver::class.java);
    }

    override fun onCreate(): Boolean {
        initJdPush(context?.applicationContext as Application);
        // Returning true reports that the provider loaded successfully.
        return true;
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null;
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }


}
