/*
 * Connects Dart, over the method channel named jdpush_flutter_plugin, to PushHelper and to
 * notification-open events. Attaching to the engine creates the channel. Attaching to an activity
 * then obtains the helper, registers app-wide lifecycle callbacks that forward resume and destroy
 * to it, and registers a receiver for the open-notification broadcast. Method calls need the
 * helper, so they fail until an activity attaches. Each open-notification broadcast goes back to
 * Dart as an openNotification call.
 */
package com.jd.flutterplugin.push

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class JdpushFlutterPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private var channel : MethodChannel? = null
  /**
   * Set only by initPushHelper, and it stays set after the activity detaches.
   */
  private var notificationHelper:PushHelper?=null;
  private var activity:Activity?=null;
  /**
   * A single instance, registered in initPushHelper and unregistered in onDetachedFromActivity.
   * Because it is an inner class, it can reach channel.
   */
  private val notificationReceiver = CustomNotifcationReceiver()


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "jdpush_flutter_plugin")
    channel!!.setMethodCallHandler(this)
    Log.d("JdpushFlutterPlugin","onAttachedToEngine")

  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    Log.d("JdpushFlutterPlugin","onMethodCall method:"+call.method);
    // Until an activity attaches, the helper is null. Every call then gets an error back.
    if (notificationHelper==null){
      result.error("NO_ACTIVITY", "No activity attached", null)
      return
    }
    // Each matched branch replies and returns, so only unknown method names reach notImplemented
    // below.
    when(call.method){
      "openSettingsForNotification"->{
        notificationHelper!!.openSettingsForNotification();
        result.success(true);
        return
      }
      "isNotificationEnabled"->{
        result.success(notificationHelper!!.isNotificationEnabled());
        return
      }
      //申请绑定clientId
      "bindClientId"->{
        //执行方法
        var pinName = call.argument<String>("pin");
        notificationHelper!!.bindClientId(pinName);
        //传递值
        result.success(true);
        return;
      }
      //取消绑定clientId
      "unBindClientId"->{
        //执行方法
        var pinName = call.argument<String>("pin");
        notificationHelper!!.unBindClientId(pinName);
        //传递值
        result.success(true);
        return;
      }
      "clearNotification"->{
        notificationHelper!!.clearNotification();
        result.success(true);
        return;
      }
    }

    result.notImplemented()
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared. channel keeps its reference, so the receiver can still call
    // invokeMethod on it.
    channel?.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity=binding.activity;
    initPushHelper();
  }

  /**
   * This method and the reattach method below are empty, so registrations made at first attach
   * stay in place across a configuration change and are not repeated.
   */
  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
  }

  override fun onDetachedFromActivity() {
    // Only the lifecycle callbacks and the notification receiver are removed. The helper and activity references stay set.
    activity?.application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    activity?.application?.unregisterReceiver(notificationReceiver)
  }

  private fun initPushHelper(){
    if (activity==null){
      return;
    }
    notificationHelper = PushHelper.getInstance(activity!!.applicationContext);
    // The callbacks are registered on the Application, so resume and destroy of every activity in
    // the app reach the helper, not just the host activity.
    activity!!.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    val filter = IntentFilter(PushExtras.openNotificationAction())
    // From API 33 the receiver is registered as not exported, so only broadcasts from this app are
    // delivered. Older versions use the form without flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity!!.application.registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED) else activity!!.application.registerReceiver(notificationReceiver, filter)
  }

  /**
   * activityLifecycle
   */
  private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity?) {}
    override fun onActivityResumed(activity: Activity?) {
      notificationHelper?.onResume();
    }
    override fun onActivityPaused(activity: Activity?) {}
    override fun onActivityStopped(activity: Activity?) {}
    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity?) {
      notificationHelper?.onActivityDestroyed(activity);
    }
  }

  inner class CustomNotifcationReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {
      Log.d("JdpushFlutterPlugin", "CustomNotifcationReceiver onReceive()");
      if (context == null || intent == null) {
        return
      }
      val msg = intent.getStringExtra(PushExtras.msgKey())
      // A missing extra reads as false, so the intent counts as a local push. handleLocalPush then
      // runs, and if both extras are absent Dart receives {msg: null, isMixPush: false}.
      val isMixPush = intent.getBooleanExtra(PushExtras.mixPushKey(), false)
      Log.d("JdpushFlutterPlugin", "CustomNotifcationReceiver msg:$msg isMixPush:$isMixPush");
      if (!isMixPush) {
        PushHelper.getInstance(context).handleLocalPush()
      }

      val resultData = mutableMapOf<String, Any?>();
      resultData["msg"] = msg;
      resultData["isMixPush"] = isMixPush;

      // If the plugin never attached to an engine, channel is null and nothing reaches Dart.
      channel?.invokeMethod("openNotification",resultData);

    }
  }


}
