// Stand-in for the Flutter embedding's BinaryMessenger (the host's engine is not served).
// Messages cross as Java values of the kinds StandardMessageCodec carries (null, Boolean, Integer,
// Long, Double, String, byte[], List, Map) instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sends a message to the handler set on the same channel at the other end; callback gets its reply. */
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
