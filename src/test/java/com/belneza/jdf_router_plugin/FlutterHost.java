package com.belneza.jdf_router_plugin;

import com.belneza.jdf_container_plugin.container.JDFContainer;
import com.belneza.jdf_container_plugin.helper.common.JDFCommonChannel;
import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterActivityManager;
import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterFragmentManager;
import com.belneza.jdf_router_plugin.viewcontroller.RouterUtils;
import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The Flutter host's part for tests and the start runner: plays the Dart side, and clears the process's singletons. */
public final class FlutterHost {
    /** The last reply a Dart-side call got: a value, "notImplemented", or null while none came. */
    public static Object reply;

    private FlutterHost() { }

    public static DartExecutor dart() {
        return JDFRouter.getInstance().engineProvider().getDartExecutor();
    }

    /** Calls a channel's native handler as Dart would and returns the reply. */
    public static Object call(String channel, String method, Object arguments) {
        reply = null;
        dart().invokeNative(channel, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { reply = result; }
            @Override public void error(String code, String message, Object details) { reply = code; }
            @Override public void notImplemented() { reply = "notImplemented"; }
        });
        return reply;
    }

    public static void sayReady() {
        call(JDFRouterChannelHandler.ROUTER_MODULE_NAME_NATIVE, "flutterReady", null);
    }

    /** Last call native code sent on a channel, as method=arguments, or null. */
    public static String last(String channel) {
        MethodCall call = lastCall(channel);
        return call == null ? null : call.method + "=" + call.arguments;
    }

    /** Last call native code sent on a channel (e.g. flutter_boost's page container: pageName, params), or null. */
    public static MethodCall lastCall(String channel) {
        List<MethodCall> calls = dart().received(channel);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** Robolectric keeps static fields between tests, each of which has a new Application: start clean. */
    public static void reset() throws Exception {
        set(JDFRouter.class, "instance", null);
        set(JDFRouter.class, "readyListener", null);
        set(FlutterBoost.class, "instance", null);
        set(JDFRouterChannelHandler.class, "flutterReady", false);
        set(JDFRouterPluginImpl.class, "instance", null);
        set(JDFCommonChannel.class, "instance", null);
        set(JDFContainer.class, "applicationContext", null);
        ((Map<?, ?>) get(JDFContainer.class, "components")).clear();
        set(JDFlutterActivityManager.class, "splashAvailable", true);
        set(JDFlutterFragmentManager.class, "splashAvailable", true);
        set(JDFlutterFragmentManager.class, "snapshotAvailable", true);
        set(RouterUtils.class, "snapshot", null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
