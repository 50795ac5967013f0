/*
 * Keeps one MethodChannel per module name on a single engine messenger. Each channel is created
 * lazily on first request, so every caller asking for the same name shares that channel and its
 * handler.
 */
package com.belneza.jdf_container_plugin.components.channel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel 组件 ("jdchannel"): 在 Flutter 引擎的 messenger 上按 Module name 建立 MethodChannel.
 * */
public class JDFChannelModule {
    private final BinaryMessenger messenger;
    private final Map<String, MethodChannel> channels = new HashMap<String, MethodChannel>();

    public JDFChannelModule(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    /** 同名 Module 共用一个 Channel.*/
    public synchronized MethodChannel getChannel(String moduleName) {
        // This method is synchronized, so two threads asking for the same new name cannot each
        // build and store a separate channel.
        MethodChannel channel = channels.get(moduleName);
        if (channel == null) {
            channel = new MethodChannel(messenger, moduleName);
            channels.put(moduleName, channel);
        }
        return channel;
    }
}
