// Stand-in for Flutter's embedding, which no registry here serves: only what the plugin uses.
// Flutter's messenger carries encoded messages between Dart and the platform; this one keeps the
// handlers that the channels register, by channel name, and hands calls and listeners to them
// as Dart would, without a codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /**
     * Dart's invokeMethod: no handler on the channel answers notImplemented, and an exception in
     * the handler answers an error, as Flutter's channel does.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.toString(), null);
        }
    }

    /**
     * Dart's receiveBroadcastStream().listen: the channel's stream handler gets the sink.
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }
}
