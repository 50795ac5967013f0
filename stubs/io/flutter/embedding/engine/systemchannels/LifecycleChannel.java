// Stand-in for Flutter's lifecycle channel (Flutter is a host program, not served): tells the Dart side the app's state.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class LifecycleChannel {
    public final MethodChannel channel;

    public LifecycleChannel(DartExecutor dartExecutor) {
        channel = new MethodChannel(dartExecutor, "flutter/lifecycle");
    }

    public void appIsInactive() {
        channel.invokeMethod("AppLifecycleState.inactive", null);
    }

    public void appIsResumed() {
        channel.invokeMethod("AppLifecycleState.resumed", null);
    }

    public void appIsPaused() {
        channel.invokeMethod("AppLifecycleState.paused", null);
    }
}
