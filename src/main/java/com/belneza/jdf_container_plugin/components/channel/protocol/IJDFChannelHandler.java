package com.belneza.jdf_container_plugin.components.channel.protocol;

import java.util.Map;

/**
 * 处理 Flutter 发到某个 Module 的 Channel 消息.
 * */
public interface IJDFChannelHandler {
    /** Module name, 即 Channel name.*/
    String getModuleName();

    void onChannel(String moduleName, String method, Map<String, Object> arguments, IJDFMessageResult<Map> result);
}
