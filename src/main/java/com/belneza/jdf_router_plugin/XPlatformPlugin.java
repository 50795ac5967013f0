/*
 * Routes the engine's platform-channel requests to whichever Activity is attached.
 * attachToActivity installs a handler and detachActivity removes it. Between those two calls, a
 * Flutter request to pop the system navigator finishes that Activity.
 */
package com.belneza.jdf_router_plugin;

import android.app.Activity;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

/**
 * 容器对 Flutter platform channel 的处理: Flutter 要求退出 (SystemNavigator.pop) 时关闭当前容器.
 * */
public class XPlatformPlugin {
    private final PlatformChannel platformChannel;
    private Activity activity;

    private final PlatformChannel.PlatformMessageHandler handler = new PlatformChannel.PlatformMessageHandler() {
        @Override
        public void popSystemNavigator() {
            // Null after detachActivity, in which case a pop request does nothing.
            if (activity != null) {
                activity.finish();
            }
        }
    };

    public XPlatformPlugin(PlatformChannel platformChannel) {
        this.platformChannel = platformChannel;
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        platformChannel.setPlatformMessageHandler(handler);
    }

    public void detachActivity() {
        activity = null;
        platformChannel.setPlatformMessageHandler(null);
    }
}
