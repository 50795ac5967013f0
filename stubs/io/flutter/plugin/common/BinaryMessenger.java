// Stand-in for Flutter's engine messenger (Flutter is a host program, not served): method calls pass as objects, no codecs.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: the handler that receives Dart's calls on the channel (null removes it). */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side: sends a call to the Dart side of the channel; the reply goes to the callback, if any. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
