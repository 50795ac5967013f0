// Stand-in for Flutter's platform channel (Flutter is a host program, not served): Flutter's requests to the platform.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class PlatformChannel {
    public final MethodChannel channel;

    public PlatformChannel(DartExecutor dartExecutor) {
        channel = new MethodChannel(dartExecutor, "flutter/platform");
    }

    public void setPlatformMessageHandler(final PlatformMessageHandler handler) {
        channel.setMethodCallHandler(handler == null ? null : (call, result) -> {
            if ("SystemNavigator.pop".equals(call.method)) {
                handler.popSystemNavigator();
                result.success(null);
            } else {
                // Only SystemNavigator.pop is served; Flutter's channel also handles clipboard,
                // haptics and system UI calls.
                result.notImplemented();
            }
        });
    }

    public interface PlatformMessageHandler {
        void popSystemNavigator();
    }
}
