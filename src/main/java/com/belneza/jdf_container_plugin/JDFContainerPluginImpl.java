/*
 * When Flutter attaches this plugin to an engine, the engine's binary messenger is wrapped in a
 * channel module. That module is registered in the container under "jdchannel", where
 * JDFChannelHelper looks it up.
 */
package com.belneza.jdf_container_plugin;

import com.belneza.jdf_container_plugin.components.channel.JDFChannelModule;
import com.belneza.jdf_container_plugin.container.JDFContainer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Plugin for flutter: 把引擎的 messenger 注册为容器的 "jdchannel" 组件.
 * */
public class JDFContainerPluginImpl implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        JDFContainer.registerComponent("jdchannel", new JDFChannelModule(binding.getBinaryMessenger()));
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

    }
}
