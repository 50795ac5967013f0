package com.jd.flutterplugin.push

/**
 * The notification broadcast: sent (to this app only) when a notification is tapped, received by
 * JdpushFlutterPlugin.CustomNotifcationReceiver, which hands the message on to Dart.
 */
object PushExtras {
    private const val ACTION_OPEN_NOTIFICATION = "com.jd.flutterplugin.push.OPEN_NOTIFICATION"
    private const val KEY_MSG = "msg"
    private const val KEY_MIX_PUSH = "isMixPush"

    /** The broadcast's action. */
    fun openNotificationAction(): String = ACTION_OPEN_NOTIFICATION

    /** Extra: the tapped message (String). */
    fun msgKey(): String = KEY_MSG

    /** Extra: true for a push service notification, false for a local one (Boolean). */
    fun mixPushKey(): String = KEY_MIX_PUSH
}
