/*
 * Receives push library callbacks and passes them to the PushHelper singleton for the given
 * context. Token callbacks are only logged. Pass-through messages and notification clicks both
 * reset PushHelper's message state first and only then hand over the raw message string, so each
 * message is handled from a reset state.
 */
package com.jd.flutterplugin.push

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.jd.push.lib.MixPushMessageReceiver

/**
*类说明:
        *  所有通过MixPushManager接口发送的消息（包括透传、通知和内部消息），都会通过MixPushMessageReceiver的对应方法回调返回到应用侧。
        */
class JdPushReceiver : MixPushMessageReceiver() {
    private val TAG = "JdPushReceiver";
    /**
     * @param deviceToken  deviceToken
     * @param deviceModle  deviceModle
     */
    override fun onToken(context: Context, deviceToken: String, deviceModle: Int) {
        Log.e(TAG, "onToken deviceToken:${deviceToken} deviceModle:${deviceModle}");
    }
    /**
     * @param msg    推送消息
     */
    override fun onPushMessage(context: Context, msg: String) {
        Log.e(TAG, "onPushMessage  msg:${msg}");
        PushHelper.getInstance(context).resetMessageState();
        PushHelper.getInstance(context).handlePushMessage(msg);
    }
    /**
     * @param msg    推送消息
     * @param notificationId 点击推送时，传递过来的id
     */
    override fun onClickMessage(context: Context, msg: String, notificationId: Int) {
        Log.e(TAG, "onClickMessage msg:${msg}--notificationId:${notificationId}");
        // TextUtils.isEmpty is true for null and for an empty string, so a click with no payload
        // is dropped before PushHelper is touched.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        PushHelper.getInstance(context).resetMessageState();
        PushHelper.getInstance(context).handleClickMessage(msg,true);
    }
}
