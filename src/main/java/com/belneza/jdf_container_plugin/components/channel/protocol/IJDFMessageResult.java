/*
 * Callback through which a channel handler answers one incoming message.
 */
package com.belneza.jdf_container_plugin.components.channel.protocol;

/**
 * Channel 消息的回复.
 * */
public interface IJDFMessageResult<T> {
    void success(T result);

    void notImplemented();
}
