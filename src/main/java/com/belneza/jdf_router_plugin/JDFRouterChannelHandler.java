/*
 * Native-side handler for the router's channel module. "flutterReady" sets a static flag that
 * FlutterReadySource polls and notifies the router singleton. "addFlutterNormalRoutes" forwards
 * its route list to the router. Calls the other way go to the Flutter module name and wait for no
 * reply.
 */
package com.belneza.jdf_router_plugin;

import com.belneza.jdf_container_plugin.components.channel.api.JDFChannelHelper;
import com.belneza.jdf_container_plugin.components.channel.protocol.IJDFChannelHandler;
import com.belneza.jdf_container_plugin.components.channel.protocol.IJDFMessageResult;

import java.util.List;
import java.util.Map;

/**
 * Router 的 Channel: Flutter 告知就绪 ("flutterReady") 与其 Normal Routes ("addFlutterNormalRoutes", 参数 "routes").
 * */
public class JDFRouterChannelHandler implements IJDFChannelHandler {
    /** 对应 Flutter 端的 Module Name .*/
    public static final String ROUTER_MODULE_NAME_FLUTTER = "jdf_router_module_name_flutter";
    /** 对应 Native 端的 Module Name .*/
    public static final String ROUTER_MODULE_NAME_NATIVE = "jdf_router_module_name_native";

    /**
     * Volatile because it is written on the channel callback thread and read by FlutterReadySource
     * on a background thread. Nothing here ever resets it to false.
     */
    private static volatile boolean flutterReady = false;

    /** Flutter 是否已就绪.*/
    public static boolean isFlutterReady() {
        return flutterReady;
    }

    /** 调用 Flutter 端 Router 的方法.*/
    public static void callFlutterMethod(String method, Map arguments) {
        JDFChannelHelper.callFlutterMethod(ROUTER_MODULE_NAME_FLUTTER, method, arguments, null);
    }

    @Override
    public String getModuleName() {
        return ROUTER_MODULE_NAME_NATIVE;
    }

    @Override
    public void onChannel(String moduleName, String method, Map<String, Object> arguments, IJDFMessageResult<Map> result) {
        if ("flutterReady".equals(method)) {
            flutterReady = true;
            JDFRouter.getInstance().notifyReady();
            result.success(null);
        } else if ("addFlutterNormalRoutes".equals(method)) {
            // Unchecked cast; a missing "routes" key passes null to the router.
            JDFRouter.getInstance().addFlutterNormalRoutes((List<String>) arguments.get("routes"));
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
