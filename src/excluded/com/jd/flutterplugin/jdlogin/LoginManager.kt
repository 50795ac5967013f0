/*
 * Runs several login flows on top of WJLoginHelper and forwards their outcomes to the
 * LoginListener set through setLoginListener. initialize() must run first: it obtains the helper
 * and the Verify captcha instance, creates the WeChat API when an app id is configured, and
 * registers broadcast receivers that turn incoming WeChat auth codes or third-party tokens into
 * helper login calls. The SMS flow starts with getMsgCode, which stores the phone number and may
 * run a graphic captcha through showCapCallback before sendSmsCode; loginWithMsgCode then checks
 * the code. Login-stage problems reach the listener through onLoginError, while captcha and
 * SMS-sending problems go to onFailure, both wrapped in LoginResult.
 */
package com.jd.flutterplugin.jdlogin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.jd.verify.ShowCapCallback
import com.jd.verify.Verify
import com.jd.verify.model.IninVerifyInfo
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import jd.wjlogin_sdk.common.WJLoginHelper
import jd.wjlogin_sdk.common.listener.LoginFailProcessor
import jd.wjlogin_sdk.common.listener.OnCommonCallback
import jd.wjlogin_sdk.common.listener.OnDataCallback
import jd.wjlogin_sdk.common.listener.OnLoginCallback
import jd.wjlogin_sdk.common.listener.PhoneLoginFailProcessor
import jd.wjlogin_sdk.common.listener.UnionLoginFailProcessor
import jd.wjlogin_sdk.model.ErrorResult
import jd.wjlogin_sdk.model.FailResult
import jd.wjlogin_sdk.model.SuccessResult
import jd.wjlogin_sdk.model.WXTokenInfo
import org.json.JSONObject

class LoginManager(mContext: Context) {

    /**
     * Only this class can change it; openWebPage and openWxWebsite start activities only when it
     * is an Activity.
     */
    var context: Context? = mContext
        private set
    /**
     * Set by initHelper; getMsgCode calls its init with showCapCallback when the server asks for a
     * graphic captcha.
     */
    private var verify: Verify? = null
    /**
     * Recomputed on every initThirdParty run and decides whether loginReceiver is registered.
     */
    private var jdAppInstalled: Boolean = false
    /**
     * Assigned only in initThirdParty when Constants.WXAPP_ID is not blank, so isWxAppSupported
     * and sendWxAuthRequest depend on initialize having done that first.
     */
    private lateinit var api: IWXAPI
    private var helper: WJLoginHelper? = null
    /**
     * A null value means the receiver is not registered; the register methods check it to avoid
     * registering twice, and unregisterReceivers resets it to null.
     */
    private var loginReceiver: BroadcastReceiver? = null
    private var wxReceiver: BroadcastReceiver? = null
    /**
     * Written by getMsgCode and read by sendSmsCode, so an SMS sent after the captcha goes to the
     * number from the latest getMsgCode call.
     */
    private var phoneNumber: String? = null
    /**
     * Holds the session id from getCaptchaSid's failure result; showCapCallback.onSuccess passes
     * it to sendSmsCode together with the verify token.
     */
    private var captchaSid: String? = null

    /**
     * While this is null, every notify helper and showDialog does nothing.
     */
    private var listener: LoginListener? = null
    private var customReceiver: CustomReceiver? = null

    /**
     * Used by openJdApp; errors and failures go to onLoginError, and success only means the
     * request to open the app went through, so the listener hears nothing then.
     */
    private val openAppCallback = object : OnCommonCallback() {
        override fun onError(error: ErrorResult) {
            notifyError(LoginResult(error))
        }

        override fun onFail(failResult: FailResult) {
            notifyError(LoginResult(failResult))
        }

        override fun onSuccess() {
        }
    }


    /**
     * Completion callback for loginWithToken, which loginReceiver triggers with the token it
     * receives; success and failure both end the login on the listener.
     */
    private val loginTokenCallback = object : OnCommonCallback() {
        override fun onError(error: ErrorResult) {
            Log.i(TAG, "loginWithToken-->授权登录 error! error=" + error.errorMsg)
            notifyError(LoginResult(error))
        }

        override fun onFail(failResult: FailResult) {
            Log.i(TAG, "loginWithToken-->授权登录 onFail!" + failResult.message)
            notifyError(LoginResult(failResult))
        }

        override fun onSuccess() {
            Log.i(TAG, "loginWithToken-->授权登录成功! ")
            notifyLoginSuccess()
        }
    }


    /**
     * Receives the Verify captcha outcomes: showCap asks the listener to display the captcha,
     * onSuccess chains into sendSmsCode with the verify token, and every other outcome reports
     * code 500 through onFailure with a retry message for either a verification or a network
     * problem.
     */
    var showCapCallback: ShowCapCallback = object : ShowCapCallback {
        override fun showCap() {
            Log.d(TAG, "verifyCallback-->showCap 需要展示图形验证码")
            listener?.onShowCaptcha()
        }

        override fun onSuccess(ininVerifyInfo: IninVerifyInfo) {
            Log.d(TAG, "verifyCallback-->图形验证码验证通过了, 开始发送短信验证码")
            listener?.onCaptchaPassed()
            // captchaSid was stored in getMsgCode's onFail just before verify.init, so it belongs
            // to the same request.
            sendSmsCode(captchaSid, ininVerifyInfo.vt)
        }

        override fun showButton(i: Int) {
            notifyFailure(LoginResult(500, "验证错误, 请重试"))
        }

        override fun onFail(s: String?) {
            Log.d(TAG, "verifyCallback-->onFail, 开始发送短信验证码")
            notifyFailure(LoginResult(500, "验证错误, 请重试"))
        }

        override fun onSSLError() {
            notifyFailure(LoginResult(500, "网络错误, 请重试"))
        }

        override fun invalidSessiongId() {
            Log.d(TAG, "verifyCallback-->invalidSessiongId, 开始发送短信验证码")
            notifyFailure(LoginResult(500, "验证错误, 请重试"))
        }

        override fun loadFail() {
            Log.d(TAG, "verifyCallback-->未知原因失败")
            notifyFailure(LoginResult(500, "网络错误, 请重试"))
        }
    }
        private set

    /**
     * Passed to helper.wxLogin; the UnionLoginFailProcessor receives failures split by reply code,
     * while the outer overrides handle errors, generic failures and success.
     */
    private val wxLoginCallback = object : OnCommonCallback(object : UnionLoginFailProcessor {
        override fun bindJDAccount(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->bindJDAccount " + failResult.message)
            val message = failResult.message
            val jumpResult = failResult.jumpResult
            // url and token stay empty when the failure carries no jumpResult.
            var url = ""
            val token: String
            if (jumpResult != null) {
                url = jumpResult.url
                token = jumpResult.token
            } else {
                token = ""
            }
            Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
            // Without a URL there is no page to open, so only the message is reported and errCode
            // keeps its default -1.
            if (TextUtils.isEmpty(url)) {
                notifyError(LoginResult(message))
                return
            }
            notifyError(LoginResult(failResult))
            if (jumpResult != null) {
                Log.e("wxFail", " weixinlogin onFail message 1111" + failResult.replyCode.toString()
                        + "跳转至绑定登陆页面")
                // With url "U" and token "T" this gives "U?appid=<APP_ID>&token=T&succcb="
                // followed by WebActivity.returnUrl.
                val bindUrl = String.format("%1\$s?appid=%2\$s&token=%3\$s&succcb=" + WebActivity.returnUrl,
                    url, Constants.APP_ID, token)
                // The listener is told about the failure first, then the bind page opens in
                // WebActivity.
                openWebPage(bindUrl)
            }
        }

        override fun handle0x24(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->handle0x24 " + failResult.message)
            Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
            notifyError(LoginResult(failResult))
        }

        override fun handle0x64(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->handle0x64 " + failResult.message)
            Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
            notifyError(LoginResult(failResult))
        }

        override fun handle0x6a(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->handle0x6a " + failResult.message)
            Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
            notifyError(LoginResult(failResult))
        }

        override fun handle0x8(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->handle0x8 " + failResult.message)
            Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
            notifyError(LoginResult(failResult))
        }

        override fun handleBetween0x77And0x7a(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->handleBetween0x77And0x7a " + failResult.message)
            val msg = failResult.message
            // A missing jumpResult yields an empty URL, which selects the message-only branch
            // below.
            val url = if (failResult.jumpResult != null) failResult.jumpResult.url else ""
            Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
            if (TextUtils.isEmpty(url)) {
                notifyError(LoginResult(msg))
            } else {
                notifyError(LoginResult(failResult))
                try {
                    // Exceptions from starting the page are printed and not reported, since the
                    // error was already sent to the listener.
                    openWebPage(url)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        override fun handleBetween0x7bAnd0x7e(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->handleBetween0x7bAnd0x7e")
            Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
            notifyError(LoginResult(failResult))
        }

        // Only logs; the listener is not notified for this case.
        override fun onCommonHandler(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->onCommonHandler " + failResult.message)
            Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
        }

        override fun onSendMsg(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->onSendMsg " + failResult.message)
            val message = failResult.message
            val jumpResult = failResult.jumpResult
            var url = ""
            val token: String
            if (jumpResult != null) {
                url = jumpResult.url
                token = jumpResult.token
            } else {
                token = ""
            }
            Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
            // A dialog needs both parts, e.g. a URL with an empty token skips the dialog and
            // reports only the message with errCode -1.
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(token)) {
                notifyError(LoginResult(failResult))
                val authUrl = formatAuthUrl(url, token)
                // Dialog type OPEN_SEND_MSG carries the formatted auth URL so the listener can act
                // on it when confirmed.
                showDialog(failResult.message, "提示", "取消", "确定",
                    OPEN_SEND_MSG, authUrl)
                return
            }
            notifyError(LoginResult(message))
        }

        override fun onSendMsgWithoutDialog(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->onSendMsgWithoutDialog " + failResult.message)
            val jumpResult = failResult.jumpResult
            val authToken = jumpResult.token
            val url = jumpResult.url
            // Same URL format as onSendMsg, but the page opens immediately instead of going
            // through a dialog.
            val authUrl = formatAuthUrl(url, authToken)
            notifyError(LoginResult(failResult))
            openWebPage(authUrl)
        }
    }) {
        // Only logs before the helper processes the result.
        override fun beforeHandleResult() {
            Log.d(TAG, "onWxLoginCallback-->beforeHandleResult")
        }

        override fun onError(error: ErrorResult) {
            Log.d(TAG, "onWxLoginCallback-->error " + error.errorMsg)
            notifyError(LoginResult(error))
        }

        override fun onFail(failResult: FailResult) {
            Log.d(TAG, "onWxLoginCallback-->onFail " + failResult.message)
            notifyError(LoginResult(failResult))
        }

        override fun onSuccess() {
            Log.d(TAG, "onWxLoginCallback-->onSuccess")
            notifyLoginSuccess()
        }
    }

    init {
        OnLoginCallback(object : LoginFailProcessor {
            override fun onCommonHandler(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->onCommonHandler " + failResult.message)
            }

            override fun handle0x8(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->handle0x8 " + failResult.message)
                notifyError(LoginResult(failResult))
            }

            override fun getBackPassword(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->getBackPassword " + failResult.message)
                openFindPassword()
            }

            override fun onSendMsg(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->onSendMsg " + failResult.message)
                val jumpResult = failResult.jumpResult
                val authToken = jumpResult.token
                val url = jumpResult.url
                val authUrl = formatAuthUrl(url, authToken)
                notifyError(LoginResult(failResult))
                showDialog(failResult.message, "提示", "取消", "确定",
                    OPEN_SEND_MSG, authUrl)
            }

            override fun onSendMsgWithoutDialog(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->onSendMsgWithoutDialog " + failResult.message)
                val jumpResult = failResult.jumpResult
                val authToken = jumpResult.token
                val url = jumpResult.url
                val authUrl = formatAuthUrl(url, authToken)
                notifyError(LoginResult(failResult))
                showDialog(failResult.message, "提示", "取消", "确定",
                    OPEN_SEND_MSG, authUrl)
            }

            override fun handleBetween0x77And0x7a(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->handleBetween0x77And0x7a " + failResult.message)
                val msg = failResult.message
                val url = if (failResult.jumpResult != null) failResult.jumpResult.url else ""
                Log.i(TAG, "wxFail replyCode:" + failResult.replyCode)
                if (TextUtils.isEmpty(url)) {
                    notifyError(LoginResult(msg))
                } else {
                    notifyError(LoginResult(failResult))
                    try {
                        openWebPage(url)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            override fun handleBetween0x7bAnd0x7e(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->handleBetween0x7bAnd0x7e " + failResult.message)
                notifyError(LoginResult(failResult))
            }

            override fun handle0x6a(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->handle0x6a " + failResult.message)
                notifyError(LoginResult(failResult))
            }

            override fun handle0x64(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->handle0x64 " + failResult.message)
                notifyError(LoginResult(failResult))
            }

            override fun accountNotExist(failResult: FailResult) {
                Log.d(TAG, "onLoginCallback-->accountNotExist " + failResult.message)
                notifyError(LoginResult(failResult))
            }
        }) {
            override fun beforeHandleResult() {
                Log.d(TAG, "onLoginCallback-->beforeHandleResult")
            }

            override fun onError(error: ErrorResult) {
                Log.d(TAG, "onLoginCallback-->onError " + error.errorMsg)
                notifyError(LoginResult(error))
            }


            override fun onSuccess() {
                Log.d(TAG, "onLoginCallback-->onSuccess")
                notifyLoginSuccess()
            }
        }

    }

    /**
     * Any API level above zero counts as supported; zero or less makes sendWxAuthRequest return
     * silently.
     */
    private fun isWxAppSupported(): Boolean {
        return api.wxAppSupportAPI > 0
    }

    /**
     * Registers once; a non-empty thirdToken extra starts loginWithToken, and an empty or missing
     * one reports error 100861.
     */
    private fun registerLoginReceiver() {
        if (loginReceiver != null) {
            return
        }
        loginReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val thirdToken = intent.getStringExtra("thirdToken")
                if (!TextUtils.isEmpty(thirdToken)) {
                    loginWithToken(thirdToken!!)
                } else {
                    notifyError(LoginResult(100861, "授权登录失败"))
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction("com.jd.wjloginclient.jdloginreceiver")
        // The permission argument limits delivery to senders holding that permission, and the null
        // handler runs onReceive on the main thread.
        context?.registerReceiver(loginReceiver, filter, "permission.self_broadcast_my", null)
    }

    /**
     * Gets the helper from LoginHelperProvider and turns off the Verify loading indicator on the
     * shared instance.
     */
    private fun initHelper() {
        helper = LoginHelperProvider.getLoginHelper(context, true)
        verify = Verify.getInstance()
        verify!!.setLoading(false)
    }

    /**
     * Reads helper with !!, so initHelper must already have run, which initialize guarantees by
     * its order.
     */
    private fun initThirdParty() {
        if (!Constants.WXAPP_ID.isNullOrBlank()) {
            Log.d(TAG, "WXAPP_ID is not empty")
            api = WXAPIFactory.createWXAPI(context, Constants.WXAPP_ID, false)
            api.registerApp(Constants.WXAPP_ID)
            registerWxReceiver()
        }
        // Registration of loginReceiver happens only when the helper's installed-app check returns
        // true.
        jdAppInstalled = helper!!.isJDAppInstalled()
        if (jdAppInstalled) {
            registerLoginReceiver()
        }
    }

    /**
     * Registers once and handles only auth responses (type 1): errCode 0 starts wxLogin with the
     * code, and any other code goes to onWxLoginError.
     */
    private fun registerWxReceiver() {
        if (wxReceiver != null) {
            return
        }
        wxReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing errCode counts as 0 and a missing type as -1, so broadcasts without a
                // type are ignored.
                val errCode = intent.getIntExtra("errCode", 0)
                val type = intent.getIntExtra("type", -1)
                val strCode = intent.getStringExtra("code")
                // type 1 is the WeChat auth response
                if (type == 1) {
                    if (errCode == 0) {
                        // A successful response is expected to carry the code extra; the !! fails
                        // otherwise.
                        wxLogin(strCode!!)
                    } else {
                        onWxLoginError(errCode)
                    }
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction("wxloginreceiver")
        context?.registerReceiver(wxReceiver, filter, "permission.self_broadcast_my", null)
    }

    /**
     * Every successful login path ends here: token, WeChat, SMS code check and CustomReceiver
     * callbacks.
     */
    private fun notifyLoginSuccess() {
        listener?.onLoginSuccess()
    }

    /**
     * Always reports value 1, used when a failure reply still means the SMS counts as sent;
     * sendSmsCode's real success passes the server's intVal instead.
     */
    private fun notifyMsgCodeSent() {
        listener?.onMsgCodeSent(1)
    }

    /**
     * Registers once, using its own action string as the required sender permission.
     */
    private fun registerCustomReceiver() {
        if (customReceiver != null) {
            return
        }
        customReceiver = CustomReceiver()
        val filter = IntentFilter()
        filter.addAction("com.jd.jdlogin_custom")
        context?.registerReceiver(customReceiver, filter, "com.jd.jdlogin_custom", null)
    }

    /**
     * Order matters because initThirdParty needs the helper; it may run again (getMsgCode does),
     * which replaces helper, verify and api while the receivers stay single thanks to their null
     * guards.
     */
    fun initialize() {
        initHelper()
        initThirdParty()
    }

    fun openJdApp() {
        // Requires initialize first because of helper!!; the result is reported through
        // openAppCallback.
        helper!!.openJDApp(context, "jdlogin.openapp.jdmobile://virtual?action=thirdPartyLogin", openAppCallback)
    }

    /**
     * Opens the password recovery page in WebActivity via openWebPage.
     */
    fun openFindPassword() {
        var versionName: String? = null
        try {
            // versionName stays null when the package lookup fails, and String.format then renders
            // it as the text "null" in the URL.
            val packageInfo = context?.packageManager?.getPackageInfo(context?.packageName, 0)
            if (packageInfo != null) {
                versionName = packageInfo.versionName
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Positional arguments fill the nine placeholders in order; the account is left empty and
        // the return URL is already percent-encoded.
        val url = String.format(
            "%1\$s?appid=%2\$s&show_title=%3\$s&client_type=%4\$s&os_version=%5\$s&app_client_ver=%6\$s&uuid=%7\$s&account=%8\$s&returnurl=%9\$s",
            "https://plogin.m.jd.com/cgi-bin/m/mfindpwd", Constants.APP_ID, "0",
            "android", Build.VERSION.RELEASE, versionName, LoginHelperProvider.getUuid(), "",
            "https%3a%2f%2fplogin.m.jd.com%2fuser%2flogin.action%3fappid%3d100%26returnurl%3dregist.openApp.jdMobile%3a%2f%2fcommunication")
        openWebPage(url)
    }

    /**
     * Tries the stock browser first and does nothing unless the context is an Activity.
     */
    fun openWxWebsite() {
        val uri = Uri.parse("http://weixin.qq.com/")
        val intent = Intent("android.intent.action.VIEW", uri)
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (context is Activity) {
            try {
                (context as Activity).startActivityForResult(intent, 0)
            } catch (e: ActivityNotFoundException) { // no stock browser: any browser
                // Clearing the component turns the explicit intent into an implicit VIEW intent
                // that any installed browser can handle.
                intent.component = null
                (context as Activity).startActivityForResult(intent, 0)
            }
        }
    }

    fun logout() {
        // Only ends the helper session; registered receivers and the listener stay in place.
        helper!!.exitLogin()
    }

    /**
     * Each receiver is unregistered only if present and then set to null, so a later initialize or
     * openWebPage can register it again.
     */
    fun unregisterReceivers() {
        loginReceiver?.let {
            context?.unregisterReceiver(it)
            loginReceiver = null
        }
        wxReceiver?.let {
            context?.unregisterReceiver(it)
            wxReceiver = null
        }
        customReceiver?.let {
            context?.unregisterReceiver(it)
            customReceiver = null
        }
    }

    /**
     * Returns without telling the listener when WeChat is not supported; the auth response is
     * handled by wxReceiver.
     */
    fun sendWxAuthRequest() {
        if (!isWxAppSupported()) {
            return
        }
        val req = SendAuth.Req()
        // Requests the user-info scope, and the state value lets the request be matched when it
        // comes back.
        req.scope = "snsapi_userinfo"
        req.state = "jdlogin"
        api.sendReq(req)
    }

    /**
     * Returns an empty string when the helper is missing or holds no A2, so callers cannot tell
     * those two cases apart.
     */
    fun getA2(): String {
        if (helper != null) {
            if (helper!!.isExistsA2()) {
                return helper!!.a2!!
            }
        }
        return ""
    }

    fun hasLogin(): Boolean {
        // False before initialize has created the helper.
        return helper?.hasLogin() ?: false
    }

    /**
     * Uses phoneNumber stored by getMsgCode; sid and vt are empty strings when no captcha was
     * required. Results go to onMsgCodeSent or onFailure, never to onLoginError.
     */
    fun sendSmsCode(sid: String?, vt: String?) {
        helper!!.sendMsgCodeForPhoneNumLogin4JD(phoneNumber, "", sid, vt,
            object : OnDataCallback<SuccessResult>(object : PhoneLoginFailProcessor {
                // An unregistered account is still treated as a sent code, with value 1.
                override fun accountNotExist(failResult: FailResult) {
                    notifyMsgCodeSent()
                    Log.d(TAG, "getMsg onCommonHandler accountNotExist")
                }

                override fun handle0x73(failResult: FailResult) {
                    Log.d(TAG, "getMsg handle0xb4 message 需要跳转到历史收货人   code=" + failResult.replyCode)
                    notifyFailure(LoginResult("账号异常, 请联系客服"))
                }

                override fun handle0xb4(failResult: FailResult) {
                    notifyFailure(LoginResult("error0xb4"))
                    Log.d(TAG, "getMsg handle0xb4 验证码发送过于频发, 24小时之后再试 message"
                            + failResult.message + "  code=" + failResult.replyCode)
                }

                override fun handleBetween0x77And0x7a(failResult: FailResult) {
                    Log.d(TAG, "getMessageCode 发生错误 handleBetween0x77And0x7a  Message")
                    if (TextUtils.isEmpty(failResult.jumpResult.url)) {
                        notifyFailure(LoginResult(failResult))
                        return
                    }
                    try {
                        notifyFailure(LoginResult(failResult))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun handleBetween0x7bAnd0x7e(failResult: FailResult) {
                    notifyFailure(LoginResult(failResult))
                    Log.d(TAG, "getMessageCode 发生错误 handleBetween0x7bAnd0x7e Message")
                }

                override fun onCommonHandler(failResult: FailResult) {
                    Log.d(TAG, "sendMsgCodeForPhoneNumLogin4JD onCommonHandler countryCode = \$")
                    // Reply codes 31 and -55 are treated as a code already sent; any other code
                    // here is a failure.
                    if (failResult.replyCode.toInt() == 31) {
                        notifyMsgCodeSent()
                        Log.d(TAG, "getMsg onCommonHandler code= 未注册的用户，短信发送频繁。" + failResult.replyCode)
                    } else if (failResult.replyCode.toInt() == -55) {
                        notifyMsgCodeSent()
                        Log.d(TAG, "getMsg onCommonHandler code=已注册的用户，短信发送频繁。" + failResult.replyCode)
                    } else {
                        notifyFailure(LoginResult(failResult))
                        Log.d(TAG, "getMsg onCommonHandler message" + failResult.message + "  code="
                                + failResult.replyCode)
                    }
                }

                override fun onSendMsg(failResult: FailResult) {
                    Log.d(TAG, "getMessageCode onSendMsg Message")
                    notifyFailure(LoginResult(failResult))
                }

                override fun onSendMsgWithoutDialog(failResult: FailResult) {
                    notifyFailure(LoginResult(failResult))
                    Log.d(TAG, "getMessageCode onSendMsgWithoutDialog Message")
                }
            }) {
                override fun onSuccess(result: SuccessResult?) {
                    // A null result reports 0 to the listener.
                    val value = result?.intVal ?: 0
                    listener?.onMsgCodeSent(value)
                }

                override fun onError(errorResult: ErrorResult) {
                    // errorMsg is only used for the log line, with null replaced by an empty
                    // string.
                    val errorMsg = if (errorResult.errorMsg != null) errorResult.errorMsg else ""
                    notifyFailure(LoginResult(errorResult))
                    Log.d(TAG, "getMsg onError message" + errorMsg + "  code=" + errorResult.errorCode)
                }

                override fun onFail(failResult: FailResult) {
                    notifyFailure(LoginResult(failResult))
                }
            })
    }

    /**
     * First step of the SMS login: asks the helper for a captcha session, and either runs the
     * captcha or sends the SMS directly.
     */
    fun getMsgCode(phone: String?) {
        phoneNumber = phone
        val jsonObject = JSONObject()
        try {
            jsonObject.put("phone", phone)
            // JSON errors are only printed, and the request still goes out with whatever was put.
            jsonObject.put("countryCode", "86")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        helper?.getCaptchaSid(3, jsonObject, object : OnCommonCallback() {
            override fun onError(errorResult: ErrorResult) {
                Log.d(TAG, "getCaptchaSid-->onError getCaptchaSid发生未知错误 error:" + errorResult.errorMsg)
                notifyFailure(LoginResult(errorResult))
            }

            // A failure that carries a session id in strVal means a graphic captcha is required;
            // without one the request is reported as failed.
            override fun onFail(failResult: FailResult) {
                Log.d(TAG, "getCaptchaSid-->需要进行图形验证 " + failResult.message)
                captchaSid = failResult.strVal
                if (TextUtils.isEmpty(captchaSid)) {
                    notifyFailure(LoginResult(failResult))
                    return
                }
                // Re-running initialize makes sure helper and verify exist before verify.init
                // starts the captcha.
                initialize()
                verify?.init(captchaSid, context, "", phone, showCapCallback)
            }

            override fun onSuccess() {
                Log.d(TAG, "getCaptchaSid-->onSuccess 获取验证码进入成功- 没有sid也没有token. ")
                // No captcha needed, so the SMS is requested with empty sid and vt.
                sendSmsCode("", "")
            }
        })
    }

    /**
     * Returns an empty string only when the helper has not been created.
     */
    fun getPin(): String {
        if (helper != null) {
            return helper!!.pin
        }
        return ""
    }

    private fun wxLogin(code: String) {
        val info = WXTokenInfo()
        // The auth code from the WeChat response goes into a WXTokenInfo and is exchanged through
        // wxLoginCallback.
        info.setCode(code)
        helper?.wxLogin(info, wxLoginCallback)
    }

    private fun loginWithToken(token: String) {
        helper?.loginWithToken(token, loginTokenCallback)
    }

    /**
     * With url "A" and token "T" the result is "A?appid=<APP_ID>&token=T&returnurl=" followed by
     * WebActivity.returnUrl.
     */
    private fun formatAuthUrl(url: String, token: String): String {
        return String.format("%1\$s?appid=%2\$s&token=%3\$s&returnurl=" + WebActivity.returnUrl,
            url, Constants.APP_ID, token)
    }

    fun checkMsgCode(phone: String?, code: String?) {
        // Second step of the SMS login; it uses the phone passed in, not the stored phoneNumber,
        // and reports every failure through onLoginError and success through onLoginSuccess.
        helper!!.checkMsgCodeForPhoneNumLogin4JD(phone, code, "", object : OnLoginCallback(object : PhoneLoginFailProcessor {
            override fun accountNotExist(failResult: FailResult) {
                notifyError(LoginResult(failResult))
                Log.d(TAG, "getMessageCode handleBetween0x7bAnd0x7e Message")
            }

            override fun handle0x73(failResult: FailResult) {
                notifyError(LoginResult(failResult))
                Log.d(TAG, "getMessageCode handleBetween0x7bAnd0x7e Message")
            }

            override fun handle0xb4(failResult: FailResult) {
                val message = failResult.message
                notifyError(LoginResult(failResult))
                Log.d(TAG, "getMsg handle0xb4 message" + message + "  code=" + failResult.replyCode)
            }

            override fun handleBetween0x77And0x7a(failResult: FailResult) {
                notifyError(LoginResult(failResult))
                Log.d(TAG, "getMessageCode handleBetween0x77And0x7a Message")
            }

            override fun handleBetween0x7bAnd0x7e(failResult: FailResult) {
                notifyError(LoginResult(failResult))
                Log.d(TAG, "getMessageCode handleBetween0x77And0x7a Message")
            }

            override fun onCommonHandler(failResult: FailResult) {
                notifyError(LoginResult(failResult))
                Log.d("asd", "getMessageCode onCommonHandler Message" + failResult.message)
                Log.d(TAG, "getMessageCode handleBetween0x7bAnd0x7e Message")
            }

            override fun onSendMsg(failResult: FailResult) {
                notifyError(LoginResult(failResult))
                Log.d(TAG, "getMessageCode onSendMsg Message")
            }

            override fun onSendMsgWithoutDialog(failResult: FailResult) {
                Log.d(TAG, "getMessageCode onSendMsgWithoutDialog Message")
                notifyError(LoginResult(failResult))
                if (!TextUtils.isEmpty(failResult.jumpResult.url)) {
                    if (TextUtils.isEmpty(failResult.jumpResult.token)) {
                    }
                }
            }
        }) {
            override fun beforeHandleResult() {
                Log.d(TAG, "getMessageCode beforeHandleResult Message")
            }

            override fun onError(error: ErrorResult) {
                Log.d(TAG, "getMessageCode onError Message")
                notifyError(LoginResult(error))
            }

            override fun onFail(failResult: FailResult) {
                Log.d(TAG, "getMessageCode onFail Message")
                notifyError(LoginResult(failResult))
            }

            override fun onSuccess() {
                Log.d(TAG, "getMessageCode onSuccess Message")
                notifyLoginSuccess()
            }
        })
    }

    /**
     * Login-stage problems go to onLoginError, separate from the SMS and captcha problems sent
     * through notifyFailure.
     */
    private fun notifyError(result: LoginResult) {
        listener?.onLoginError(result)
    }

    fun loginWithMsgCode(phone: String?, code: String?) {
        // Thin wrapper so callers can finish the SMS login with the same phone and code they
        // collected.
        checkMsgCode(phone, code)
    }

    /**
     * The dialog is shown by the listener; url defaults to null for dialogs that open no page.
     */
    private fun showDialog(message: String, title: String, cancelText: String, confirmText: String, type: Int,
                           url: String? = null) {
        listener?.showDialog(message, title, cancelText, confirmText, type, url)
    }

    fun getUserAccount(): String {
        if (helper != null) {
            // Returns an empty string only when the helper has not been created.
            return helper!!.userAccount
        }
        return ""
    }

    fun openWebPage(url: String?) {
        if (context == null) {
            return
        }
        // The custom receiver is registered before the page opens so the token that WebActivity
        // broadcasts back is caught.
        registerCustomReceiver()
        val intent = Intent(context, WebActivity::class.java)
        intent.putExtra("url", url)
        // Nothing is started for a non-Activity context, since the intent has no new-task flag.
        if (context is Activity) {
            (context as Activity).startActivity(intent)
        }
    }

    /**
     * Used by the captcha and SMS-sending paths and delivered to onFailure.
     */
    private fun notifyFailure(result: LoginResult) {
        listener?.onFailure(result)
    }

    private fun onWxLoginError(errCode: Int) {
        Log.i(TAG, "onWXLoginError Wechat login failed.")
        // Code -5 shows the upgrade dialog and then still reaches the else branch, so the listener
        // also gets the generic error.
        if (errCode == -5) {
            showWxInstallDialog(true)
        }
        // -2 and -4 are silent, -3 reports the network message, and every other code reports a
        // generic failure, all with code 100861.
        when (errCode) {
            -4 -> {
            }
            -3 -> notifyError(LoginResult(100861, "\n登录失败！\n\n由于网络原因，您此次登录失败\n"))
            -2 -> {
            }
            else -> notifyError(LoginResult(100861, "登录失败！"))
        }
    }

    private fun showWxInstallDialog(upgrade: Boolean) {
        Log.i(TAG, "Prompt to dowanload wechat.")
        val message = if (upgrade) "请升级微信到最新版本使用" else "抱歉，您尚未安装微信或者微信版本过低"
        try {
            // Dialog type 1 with an install button; any exception from the listener is swallowed.
            showDialog(message, "提示", "取消", "去安装", 1)
        } catch (e: Exception) {
        }
    }

    fun setLoginListener(loginListener: LoginListener?) {
        // Replaces any previous listener; passing null silences all notifications.
        listener = loginListener
    }

    /**
     * Callback surface for the host: login results, SMS status, captcha progress and dialogs to
     * show.
     */
    interface LoginListener {
        fun onLoginSuccess()

        fun onMsgCodeSent(value: Int)

        fun onLoginError(result: LoginResult)

        fun showDialog(message: String, title: String, cancelText: String, confirmText: String, type: Int,
                       url: String?)

        fun onShowCaptcha()

        fun onFailure(result: LoginResult)

        fun onCaptchaPassed()
    }

    /**
     * Receives results broadcast back from WebActivity and finishes the login through the helper
     * with a shared callback that reports to the listener.
     */
    inner class CustomReceiver : BroadcastReceiver() {
        private val callback = object : OnCommonCallback() {
            override fun onError(errorResult: ErrorResult) {
                notifyError(LoginResult(errorResult))
            }

            override fun onFail(failResult: FailResult) {
                notifyError(LoginResult(failResult))
            }

            override fun onSuccess() {
                notifyLoginSuccess()
            }
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "CustomReceiver onReceive()")
            if (context != null && intent != null) {
                Log.e(TAG, "handleMessage")
                val token = intent.getStringExtra("token")
                val safeToken = intent.getStringExtra("safe_token")
                // Only logs whether each token is present, not its value.
                Log.e(TAG, "handleMessage token received = " + !TextUtils.isEmpty(token)
                        + " safe_token received = " + !TextUtils.isEmpty(safeToken))
                if (TextUtils.isEmpty(token) && TextUtils.isEmpty(safeToken)) {
                    Log.e(TAG, "token and safeToken is empty")
                    return
                }
                // When both extras arrive, token wins and safe_token is ignored.
                if (!TextUtils.isEmpty(token)) {
                    helper?.bindAccountLogin(token, callback)
                } else if (!TextUtils.isEmpty(safeToken)) {
                    helper?.h5BackToApp(safeToken, callback)
                }
            }
        }
    }

    /**
     * Carries an error to the listener; fields not set by a constructor keep the defaults errCode
     * -1, a generic message and null token and url.
     */
    class LoginResult {
        private var errCode: Int = -1
        private var errMsg: String = "程序出错了！"
        private var token: String? = null
        private var url: String? = null

        constructor(errMsg: String) {
            this.errMsg = errMsg
        }

        fun toMap(): Map<String, Any?> {
            // LinkedHashMap keeps the keys in the order errCode, errMsg, token, url.
            val map: MutableMap<String, Any?> = LinkedHashMap()
            map["errCode"] = errCode
            map["errMsg"] = errMsg
            map["token"] = token
            map["url"] = url
            return map
        }

        constructor(errCode: Int, errMsg: String) {
            this.errCode = errCode
            this.errMsg = errMsg
        }

        constructor(result: ErrorResult) {
            errCode = result.errorCode
            errMsg = result.errorMsg
        }

        /**
         * Token and url come from jumpResult when present and stay null otherwise, e.g. a reply
         * code of -55 with no jumpResult gives errCode -55 and null token and url.
         */
        constructor(result: FailResult) {
            errCode = result.replyCode.toInt()
            errMsg = result.message
            token = result.jumpResult?.token
            url = result.jumpResult?.url
        }
    }

    companion object {
        private const val TAG = "LoginManager"
        /**
         * Dialog type for the send-message verification prompt; the install prompt uses type 1.
         */
        private const val OPEN_SEND_MSG = 3
    }

}
