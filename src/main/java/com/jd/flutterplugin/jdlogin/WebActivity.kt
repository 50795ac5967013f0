/*
 * Shows a WebView for the URL in the "url" extra and watches its navigations for a callback using
 * the custom scheme. onCreate must run initViews before setupWebView, because setupWebView
 * dereferences webView and url. A matching callback becomes a package-scoped
 * "com.jd.jdlogin_custom" broadcast carrying token and safe_token, after which the activity
 * finishes. Other URLs go through checkUrl, which closes the activity on the login path and
 * otherwise loads the URL itself. The back key steps through WebView history before it closes the
 * screen.
 */
package com.jd.flutterplugin.jdlogin

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class WebActivity : Activity() {

    companion object {
        /**
         * shouldOverrideUrlLoading compares a URL's scheme against this value.
         */
        val safeCheckScheme = "jdlogin.safecheck.jdmobile"
        val communicationUrl = "jdlogin.safecheck.jdmobile://communication"
        /**
         * checkUrl closes the activity instead of loading a URL with this path.
         */
        private val loginPath = "/user/login.action"
        private val logTag = "WJLogin.WebActivity"
    }
    private var url: String? = null
    private var webView: WebView? = null

    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        initViews()
        setupWebView()
    }

    private fun initViews() {
        url = this.intent.getStringExtra("url")
        webView =
            findViewById<WebView>(R.id.mywebview)
    }

    private fun setupWebView() {
        val settings: WebSettings = webView!!.settings
        //设置支持javascript脚本
        settings.javaScriptEnabled = true
        settings.displayZoomControls = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
        }
        settings.setSupportZoom(false)
        settings.domStorageEnabled = true
        //设置默认支持的编码
        settings.defaultTextEncodingName = "UTF-8"
        settings.builtInZoomControls = false

        // Appends a fixed marker to the default user agent string.
        settings.userAgentString = settings.userAgentString + "jd_auntie_gang"

        webView!!.loadUrl(url)

        webView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e(logTag, "ertterre url = " + url.substringBefore('?'))
                // An empty URL is swallowed without loading anything.
                if (url.isEmpty()) {
                    return true
                }
                try {
                    val uri = Uri.parse(url)
                    val scheme = uri.scheme
                    Log.e(logTag, "scheme = $scheme")
                    // A URL counts as a callback only when both the scheme and the isWjLogin query
                    // check match.
                    if ((safeCheckScheme == scheme) && isWjLogin(uri)) {
                        val status = uri.getQueryParameter("status")
                        var token: String? = null
                        val safeToken = uri.getQueryParameter("safe_token")
                        // The token is read only when status is exactly "true", while safe_token
                        // is read regardless. For example, status=false&safe_token=s broadcasts a
                        // null token and "s".
                        if ("true" == status) {
                            token = uri.getQueryParameter("token")
                        }
                        // If neither value is present, the callback is consumed and the page stays
                        // where it is.
                        if (!TextUtils.isEmpty(token) || !TextUtils.isEmpty(safeToken)) {
                            val intent = Intent()
                            intent.action = "com.jd.jdlogin_custom"
                            intent.setPackage(packageName)
                            intent.putExtra("token", token)
                            intent.putExtra("safe_token", safeToken)
                            sendBroadcast(intent)
                            finish()
                        }
                    } else {
                        checkUrl(view, url)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Returning true for every URL stops the WebView from navigating on its own, which
                // is why checkUrl loads non-callback URLs explicitly.
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Back goes to the previous page if there is one; otherwise the activity finishes.
            KeyEvent.KEYCODE_BACK -> if (webView!!.canGoBack()) {
                webView!!.goBack()
                return true
            } else {
                finish()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun checkUrl(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        Log.d(logTag, "start checkUrl :" + uri)
        if (uri == null) {
            return false
        }
            // A URL with the login path closes the activity instead of loading.
            if (loginPath == uri.path) { // 如果是登录操作的话， 就需要先返回
                finish()
            } else {
                view.loadUrl(url)
            }
        return true
    }

    /**
     * Matches when the query contains the JSON fragment "typelogin_in":"wjlogin" or has the
     * parameter typelogin_in=wjlogin. getQuery returns the decoded query, so a percent-encoded
     * JSON fragment also matches.
     */
    private fun isWjLogin(uri: Uri?): Boolean {
        return !(uri == null || TextUtils.isEmpty(uri.query)) && (uri.query!!
            .contains("\"typelogin_in\":\"wjlogin\"") || "wjlogin" == uri.getQueryParameter("typelogin_in"))
    }
}
