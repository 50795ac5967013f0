package com.belneza.jdf_container_plugin.helper.common;

import java.util.Collection;
import java.util.Map;

/**
 * 通用 Channel 的监听器.
 * */
public interface IJDFCommonChannelListener {
    /** 监听器名字, 作为回复中的 key.*/
    String getName();

    /** 响应的方法名.*/
    Collection<String> getMethodNames();

    Object onMethodCalled(String method, Map<String, Object> arguments);
}
