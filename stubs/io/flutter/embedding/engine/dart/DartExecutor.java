// Stand-in for Flutter's Dart executor (Flutter is a host program, not served). There is no Dart VM: its messenger has two
// ends, the native MethodChannels and a "Dart side" that the start runner and the tests play.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        @Override public void success(Object result) { }
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) { }
        @Override public void notImplemented() { }
    };

    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Map<String, List<MethodCall>> received = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(nativeHandlers, channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        received(channel).add(call);
        deliver(dartHandlers.get(channel), call, callback);
    }

    /** Dart side: receives what native code invokes on the channel, and replies. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(dartHandlers, channel, handler);
    }

    /** Dart side: every call native code has sent on the channel, in order (kept even while no Dart handler listens). */
    public List<MethodCall> received(String channel) {
        List<MethodCall> calls = received.get(channel);
        if (calls == null) {
            calls = new ArrayList<>();
            received.put(channel, calls);
        }
        return calls;
    }

    /** Dart side: calls the channel's native handler; with none, the reply is notImplemented, as in Flutter. */
    public void invokeNative(String channel, String method, Object arguments, MethodChannel.Result result) {
        deliver(nativeHandlers.get(channel), new MethodCall(method, arguments), result);
    }

    private static void put(Map<String, MethodChannel.MethodCallHandler> map, String channel,
                            MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            map.remove(channel);
        } else {
            map.put(channel, handler);
        }
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = result != null ? result : NO_REPLY;
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
