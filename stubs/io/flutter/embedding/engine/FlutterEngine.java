// Stand-in for the Flutter engine (the host's engine and Dart app are not served). It joins two
// message endpoints: the platform side, handed to plug-ins, and the Dart side, where the host
// example stands in for the Dart app. It also keeps the textures, the platform-view factories and
// the plug-ins attached to it, and attaches the activity-aware ones to the running FlutterActivity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    private static final List<FlutterEngine> RUNNING = new CopyOnWriteArrayList<>();

    private final Context context;
    private final Endpoint platform = new Endpoint();
    private final Endpoint dart = new Endpoint();
    private final Map<String, PlatformViewFactory> viewFactories = new ConcurrentHashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final AtomicLong nextTextureId = new AtomicLong();
    private final PlatformViewRegistry platformViews = (type, factory) -> viewFactories.putIfAbsent(type, factory) == null;
    private final TextureRegistry renderer = () -> {
        long id = nextTextureId.getAndIncrement();
        // Frames put into this texture are shown nowhere, unlike Flutter, which draws them in the
        // Dart widget given this id.
        SurfaceTexture texture = new SurfaceTexture((int) id);
        return new TextureRegistry.SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    };
    private Activity activity;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
        platform.peer = dart;
        dart.peer = platform;
        RUNNING.add(this);
    }

    public static List<FlutterEngine> running() {
        return RUNNING;
    }

    /** The messenger that plug-ins get. */
    public BinaryMessenger getPlatformMessenger() {
        return platform;
    }

    /** The Dart app's end of the channels. */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    /** Where messages to Dart go when the Dart side set no handler on their channel. */
    public void setDartFallbackHandler(ChannelHandler handler) {
        dart.fallback = handler;
    }

    public interface ChannelHandler {
        void onMessage(String channel, Object message, BinaryMessenger.BinaryReply reply);
    }

    public TextureRegistry getRenderer() {
        return renderer;
    }

    public PlatformViewRegistry getPlatformViews() {
        return platformViews;
    }

    /** Attaches a plug-in as a generated registrant does. */
    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
        if (activity != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(this::currentActivity);
        }
    }

    private Activity currentActivity() {
        return activity;
    }

    public void attachToActivity(Activity activity) {
        // A second attach calls onAttachedToActivity again with no detach first; Flutter's engine
        // detaches the previous activity before attaching a new one.
        this.activity = activity;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(this::currentActivity);
            }
        }
    }

    public void detachFromActivity(Activity activity) {
        if (this.activity != activity) {
            return;
        }
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        this.activity = null;
    }

    /** Creates a platform view as Flutter does when Dart shows one; null for an unknown type. */
    public PlatformView createView(String viewType, int viewId, Object args) {
        PlatformViewFactory factory = viewFactories.get(viewType);
        return factory == null ? null : factory.create(activity != null ? activity : context, viewId, args);
    }

    public void destroy() {
        if (activity != null) {
            detachFromActivity(activity);
        }
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, this);
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
        RUNNING.remove(this);
    }

    private static final class Endpoint implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        private volatile ChannelHandler fallback;
        private Endpoint peer;

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryMessageHandler handler = peer.handlers.get(channel);
            ChannelHandler fallback = peer.fallback;
            BinaryReply reply = callback != null ? callback : r -> { };
            if (handler != null) {
                // The handler runs at once on the sender's thread, before send returns; Flutter
                // delivers messages asynchronously, to plug-ins on the platform thread.
                handler.onMessage(message, reply);
            } else if (fallback != null) {
                fallback.onMessage(channel, message, reply);
            } else {
                reply.reply(null);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
