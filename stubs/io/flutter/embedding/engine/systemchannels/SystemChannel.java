// Stand-in for Flutter's system channel (Flutter is a host program, not served).
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class SystemChannel {
    public final MethodChannel channel;

    public SystemChannel(DartExecutor dartExecutor) {
        channel = new MethodChannel(dartExecutor, "flutter/system");
    }

    public void sendMemoryPressureWarning() {
        channel.invokeMethod("memoryPressure", null);
    }
}
