// Stand-in for the Flutter embedding's EventChannel: "listen" / "cancel" calls from Dart reach the
// stream handler; events go back on the same channel as success {value} or error {code, message, details}
// envelopes, null for the end of the stream.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        // Events are sent even after cancel or endOfStream; Flutter's sink drops
                        // them.
                        messenger.send(name, new Object[]{event}, null);
                    }

                    @Override
                    public void error(String code, String msg, Object details) {
                        messenger.send(name, new Object[]{code, msg, details}, null);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, null, null);
                    }
                });
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            }
            // Any method, known or not, gets a success reply; Flutter's EventChannel answers an
            // unknown one with null.
            if (reply != null) {
                reply.reply(new Object[]{null});
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
