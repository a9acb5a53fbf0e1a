// Stand-in for the Flutter embedding's DartExecutor and its messenger. Without a Dart VM, the Dart
// side is whoever calls dartCall / dartListen / dartCancel and sets a DartReceiver for
// platform-to-Dart calls. As in the real engine, replies, events and platform-to-Dart calls must be
// made on the main thread.
package io.flutter.embedding.engine.dart;

import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the embedding's DartExecutor, it runs no Dart and encodes nothing: handlers are kept per
 * channel name and called directly. dartCall, dartListen, dartCancel, setDartReceiver and
 * hasMethodCallHandler exist only in this stub.
 */
public class DartExecutor implements BinaryMessenger {
    /** The Dart side's handler of platform-to-Dart calls. */
    public interface DartReceiver {
        void onPlatformCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile DartReceiver dartReceiver;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
        ensureRunningOnMainThread();
        DartReceiver receiver = dartReceiver;
        MethodChannel.Result reply = callback != null ? callback : new MethodChannel.Result() {
            @Override public void success(Object result) {}
            @Override public void error(String code, String message, Object details) {}
            @Override public void notImplemented() {}
        };
        if (receiver == null) {
            reply.notImplemented();
        } else {
            receiver.onPlatformCall(channel, call, reply);
        }
    }

    public void setDartReceiver(DartReceiver receiver) {
        dartReceiver = receiver;
    }

    public boolean hasMethodCallHandler(String channel) {
        return methodHandlers.containsKey(channel);
    }

    /** A Dart-to-platform call; a channel without handler answers notImplemented (MissingPluginException). */
    public void dartCall(String channel, MethodCall call, MethodChannel.Result reply) {
        // The handler runs on whichever thread calls dartCall (dartListen does the same), while
        // the embedding delivers calls to handlers on the main thread.
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(call, new MethodChannel.Result() {
            @Override public void success(Object result) {
                ensureRunningOnMainThread();
                reply.success(result);
            }

            @Override public void error(String code, String message, Object details) {
                ensureRunningOnMainThread();
                reply.error(code, message, details);
            }

            @Override public void notImplemented() {
                ensureRunningOnMainThread();
                reply.notImplemented();
            }
        });
    }

    /** Dart listens on an event channel; returns false when no stream handler is set. */
    public boolean dartListen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override public void success(Object event) {
                ensureRunningOnMainThread();
                sink.success(event);
            }

            @Override public void error(String code, String message, Object details) {
                ensureRunningOnMainThread();
                sink.error(code, message, details);
            }

            @Override public void endOfStream() {
                ensureRunningOnMainThread();
                sink.endOfStream();
            }
        });
        return true;
    }

    public void dartCancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    private static void ensureRunningOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException(
                "Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
        }
    }
}
