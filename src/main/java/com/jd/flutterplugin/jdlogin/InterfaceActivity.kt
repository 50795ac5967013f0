/*
 * Opens on a deep link, reads login parameters from its URI and relays a third-party token as a
 * broadcast limited to this app's package. onResume passes the launch intent to handleIntent and
 * then finishes at once, so the activity shows nothing of its own. handleUri first tries the
 * decoded "params" query value, then the raw text after "params=", each through parseParams. It
 * falls back to plain "token" and "action" query parameters only when neither attempt yields a
 * non-empty JSON object.
 */
package com.jd.flutterplugin.jdlogin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder

class InterfaceActivity : Activity() {

    companion object {

        // Accepts either a JSON object or a "key=value,key=value" list
        private fun parseParams(str: String?): JSONObject {
            // This object is returned for null, empty or malformed input and for any exception, so
            // callers always get a non-null result.
            val json = JSONObject()
            if (str != null) {
                if (str.isNotEmpty()) {
                    return try {
                        if (str.startsWith("{")) {
                            try {
                                JSONObject(str)
                            } catch (e: JSONException) {
                                // Malformed JSON gives an empty object, not a partial one.
                                json
                            }
                        } else if (!TextUtils.isEmpty(str)) {
                            // Example: " a=1, b=x=y ,c" gives {"a":"1","b":"x=y"}; "c" is dropped
                            // because it has no "=", and a repeated key keeps its last value.
                            for (pair in str.trim { it <= ' ' }.split(",".toRegex()).toTypedArray()) {
                                val split =
                                    pair.trim { it <= ' ' }.split("=".toRegex(), 2).toTypedArray()

                                try {
                                    if (split.size >= 2) {
                                        json.put(split[0], split[1])
                                    }
                                } catch (e: JSONException) {
                                }
                            }
                            json
                        } else {
                            json
                        }
                    } catch (e: Exception) {
                        json
                    }
                }
            }
            return json
        }
    }

    fun handleIntent(context: Context?, intent: Intent) {
        val data = intent.data
        // Nothing is handled without URI data and a non-empty intent action.
        if (data !== null && !TextUtils.isEmpty(intent.action)) {
            val host = data.host
            if ("virtual" == host) handleUri(data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // The intent is handled on every resume, and the activity then closes itself.
        handleIntent(this, getIntent())
        finish()
    }

    private fun handleUri(uri: Uri) {
        var json: JSONObject? = null
        val queryParameter = uri.getQueryParameter("params")
        try {
            val parsed: JSONObject? = parseParams(queryParameter)
            // The "params" value is used only if it produced at least one key.
            if (parsed != null && parsed.length() >= 1) {
                json = parsed
            } else {
                val uriString = uri.toString()
                // This takes everything after "params=", including any later "&" segments. It is
                // URL-decoded only when it begins with an encoded brace and quote, for example
                // {%22token%22:%22t%22} becomes {"token":"t"}.
                var paramsString = uriString.substringAfter("params=", "")
                if (paramsString.startsWith("{%22")) paramsString =
                    URLDecoder.decode(paramsString, "utf-8")
                // An empty result becomes null so the query-parameter fallback below applies.
                json = parseParams(paramsString).takeIf { it.length() > 0 }
            }
        } catch (e: Exception) {
        }

        val action: String?
        val token: String?
        if (json != null) {
            // optString returns "" for a missing key, so JSON without a token suppresses the
            // broadcast instead of falling back to query parameters.
            token = json.optString("token")
            action = json.optString("action")
        } else {
            token = uri.getQueryParameter("token")
            action = uri.getQueryParameter("action")
        }

        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(action) && action.equals(
                "thirdPartyLogin",
                ignoreCase = true
            )
        ) {
            // The action must match "thirdPartyLogin" ignoring case, and setPackage restricts
            // delivery to receivers in this app.
            val intent = Intent("com.jd.wjloginclient.jdloginreceiver")
            intent.setPackage(packageName)
            intent.putExtra("thirdToken", token)
            sendBroadcast(intent)
        }
    }
}
