package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with an engine, as Flutter's tool generates it.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.belneza.jdf_container_plugin.JDFContainerPluginImpl());
        flutterEngine.getPlugins().add(new com.belneza.jdf_router_plugin.JDFRouterPluginImpl());
        flutterEngine.getPlugins().add(new com.jd.flutterplugin.push.JdpushFlutterPlugin());
    }
}
