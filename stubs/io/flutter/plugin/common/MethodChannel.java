// Stand-in for the Flutter embedding's MethodChannel. A reply crosses as an envelope:
// {value} for success, {code, message, details} for an error, null for not implemented.
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Unlike Flutter, which encodes the call with StandardMethodCodec and decodes a byte
        // reply, this passes the MethodCall object and reads an Object[] envelope; an exception
        // thrown by callback is not caught here, while Flutter catches and logs it.
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            Object[] envelope = (Object[]) reply;
            if (envelope.length == 1) {
                callback.success(envelope[0]);
            } else {
                callback.error((String) envelope[0], (String) envelope[1], envelope[2]);
            }
        });
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = new Result() {
                private boolean submitted;

                private void submit(Object envelope) {
                    if (submitted) {
                        throw new IllegalStateException("Reply already submitted");
                    }
                    submitted = true;
                    if (reply != null) {
                        reply.reply(envelope);
                    }
                }

                @Override
                public void success(Object value) {
                    submit(new Object[]{value});
                }

                @Override
                public void error(String code, String msg, Object details) {
                    submit(new Object[]{code, msg, details});
                }

                @Override
                public void notImplemented() {
                    submit(null);
                }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                result.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
