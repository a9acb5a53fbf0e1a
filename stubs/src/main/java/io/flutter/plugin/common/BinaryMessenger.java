// Stand-in for the Flutter embedding. There is no binary codec: the messenger keeps each channel's
// handler, and the Dart side's stand-in reaches them through DartExecutor.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A platform-to-Dart call. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}
