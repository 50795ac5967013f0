/*
 * Uses a ContentProvider only for its startup hook, because Android creates declared providers
 * when the application process starts. onCreate hands the Application to WJLoginHelper.init. Every
 * data operation is a stub that returns null or 0.
 */
package com.jd.flutterplugin.jdlogin

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import jd.wjlogin_sdk.common.WJLoginHelper

class JdLoginProvider : ContentProvider() {

    companion object {
        private var tag = "JdLoginProvider"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun onCreate(): Boolean {
        // The application context of a running app is its Application instance, and returning true
        // reports a successful provider start.
        initLogin(context?.applicationContext as Application)
        return true
    }

    fun initLogin(application: Application) {
        Log.d(
            tag,
            "$tag -->initLogin()"
        )
        WJLoginHelper.init(application)
    }
}
