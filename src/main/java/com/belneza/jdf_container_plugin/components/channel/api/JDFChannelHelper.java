/*
 * Static bridge between native code and Flutter, going through the "jdchannel" component in
 * JDFContainer. registerMethodChannel installs a handler on the channel named by the handler's
 * module name and adapts each incoming call to that handler. callFlutterMethod sends a call the
 * other way and adapts the reply. Both do nothing beyond an error log while no component is
 * registered.
 */
package com.belneza.jdf_container_plugin.components.channel.api;

import android.util.Log;

import com.belneza.jdf_container_plugin.components.channel.JDFChannelModule;
import com.belneza.jdf_container_plugin.components.channel.protocol.IJDFChannelHandler;
import com.belneza.jdf_container_plugin.components.channel.protocol.IJDFMessageResult;
import com.belneza.jdf_container_plugin.container.JDFContainer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Native 与 Flutter 之间的 Channel, 经由容器的 "jdchannel" 组件.
 * */
public class JDFChannelHelper {
    private JDFChannelHelper() { }

    /**
     * The component is looked up on every use rather than cached, so a module the plugin registers
     * later is picked up.
     */
    private static JDFChannelModule channelModule() {
        JDFChannelModule module = (JDFChannelModule) JDFContainer.getComponent("jdchannel");
        if (module == null) {
            Log.e("JDFChannelHelper", "!!! No jdchannel component. !!!");
        }
        return module;
    }

    /** Flutter 对 handler 的 Module 的调用交给 handler.onChannel.*/
    public static void registerMethodChannel(final IJDFChannelHandler handler) {
        JDFChannelModule module = channelModule();
        if (module == null) {
            return;
        }
        // Setting a handler replaces any handler already set on that channel, so a second handler
        // with the same module name takes over all of its calls.
        module.getChannel(handler.getModuleName()).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
                // Arguments are read as a map. The wrapper exposes only success and
                // notImplemented, so a handler has no way to send an error reply through it.
                handler.onChannel(handler.getModuleName(), call.method, call.<Map<String, Object>>arguments(),
                        new IJDFMessageResult<Map>() {
                            @Override
                            public void success(Map map) {
                                result.success(map);
                            }

                            @Override
                            public void notImplemented() {
                                result.notImplemented();
                            }
                        });
            }
        });
    }

    /** 调用 Flutter 端 moduleName 上的 method, 回复交给 result (可为 null).*/
    public static void callFlutterMethod(String moduleName, String method, Map<String, Object> arguments,
                                         final IJDFMessageResult result) {
        JDFChannelModule module = channelModule();
        if (module == null) {
            return;
        }
        // With a null result no reply callback is passed and Flutter's answer is dropped. Errors
        // are only logged and never reach the caller's result.
        module.getChannel(moduleName).invokeMethod(method, arguments, result == null ? null : new MethodChannel.Result() {
            @Override
            public void success(Object reply) {
                result.success(reply);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Log.e("JDFChannelHelper", "callFlutterMethod error: " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                result.notImplemented();
            }
        });
    }
}
