/*
 * Connects the router to the Flutter plugin lifecycle through both the registerWith entry and the
 * embedding's onAttachedToEngine. Each path stores the application context, keeps the first
 * instance, and registers a new JDFRouterChannelHandler only if JDFRouter has already been
 * initialised. openPage checks readiness through isReady, which reads the handler's Flutter-ready
 * state.
 */
package com.belneza.jdf_router_plugin;

import android.content.Context;
import android.util.Log;

import com.belneza.jdf_container_plugin.components.channel.api.JDFChannelHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Plugin for flutter.
 * */
public class JDFRouterPluginImpl implements FlutterPlugin, MethodChannel.MethodCallHandler {
    // Singleton.
    private static volatile JDFRouterPluginImpl instance;
    // Temporary hold application context.
    private static Context appContext;

    // 插件注册到引擎，该方法就会被调用.
    public static void registerWith(PluginRegistry.Registrar registrar) {

        // The application context is taken so that a registrar's Activity context is not held in a
        // static field.
        appContext = (registrar != null ? registrar.context() : null);
        if (appContext != null) {
            appContext = appContext.getApplicationContext();
        }
        Log.i("JDFRouterPluginImpl", "registerWith() context: " + appContext);

        // registerWith creates its own instance, because the registrar path supplies none.
        if (instance == null) {
            instance = new JDFRouterPluginImpl();
        }

        // Without an earlier JDFRouter.init, the channel is not registered on this path; each
        // registration made after init creates a fresh handler.
        if (JDFRouter.isInited()) {
            Log.i("JDFRouterChannelHandler", "---> register()");
            JDFChannelHelper.registerMethodChannel(new JDFRouterChannelHandler());
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {

        appContext = (binding != null ? binding.getApplicationContext() : null);
        if (appContext != null) {
            appContext = appContext.getApplicationContext();
        }
        Log.i("JDFRouterPluginImpl", "onAttachedToEngine() context: " + appContext);

        if (instance == null) {
            // An instance already made by getInstance or registerWith takes precedence over the
            // attached one.
            instance = this;
        }

        if (JDFRouter.isInited()) {
            Log.i("JDFRouterChannelHandler", "---> register()");
            JDFChannelHelper.registerMethodChannel(new JDFRouterChannelHandler());
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

    }

    // ============= Singleton Method ================
    public static JDFRouterPluginImpl getInstance() {
        // Double-checked locking, as with volatile, so that concurrent first calls share one
        // instance.
        if (instance == null) {
            synchronized (JDFRouterPluginImpl.class) {
                if (instance == null) {
                    instance = new JDFRouterPluginImpl();
                }
            }
        }
        return instance;
    }
    // ============= Singleton Method End ============

    /** Flutter 是否已经准备好.*/
    public boolean isReady() {
        // Readiness is read from JDFRouterChannelHandler through a static call, not from this
        // object, so every instance gives the same answer.
        return JDFRouterChannelHandler.isFlutterReady();
    }

}
