/*
 * Builds an Android device under Robolectric around a FlutterEngine and drives its plug-ins from
 * Java or from a line script. The constructor takes device facts from this machine, installs a
 * fallback handler that records everything sent toward Dart, adds the plug-ins and then sets up
 * MainActivity. Time moves only inside idle, which runs the services the app started and the main
 * looper in 5 ms steps paced by the wall clock; call and awaitToDart poll through it. run feeds
 * each script line to command, which maps it onto send, listen, serve, addMedia, view and the
 * rest, and close tears it all down.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.example.nova_flytuav.NovaFlytuavPlugin;
import com.example.nova_video.NovaVideoPlugin;
import com.example.nova_voice_ctrl.NovaVoiceCtrlPlugin;
import com.ralledor.nova_audio_player.NovaAudioPlayerPlugin;
import com.ralledor.nova_business_auth.NovaBusinessAuthPlugin;
import com.ralledor.nova_common.NovaCommonPlugin;
import com.ralledor.nova_core.NovaCorePlugin;
import com.ralledor.nova_device_cbbs.NovaDeviceCbbsPlugin;
import com.ralledor.nova_remote_ctrl.NovaRemoteCtrlPlugin;
import com.video.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import tech.cydatra.nova_ocr.NovaOCRPlugin;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric: the engine stand-in with every plug-in attached as a generated
 * registrant would, MainActivity started, the device's facts taken from this machine, and the Dart
 * app's end of the channels. Every message a plug-in sends to Dart is printed and kept in {@link #toDart}.
 */
public final class Host implements AutoCloseable {
    /**
     * Splits a line into its first word, an optional second word and everything after: "send chan
     * {"a": 1}" gives send, chan and {"a": 1}, and a single word leaves the other two groups null.
     */
    private static final Pattern COMMAND = Pattern.compile("\\s*(\\S+)(?:\\s+(\\S+))?(?:\\s+(.*))?");

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initialisers run before the constructor body, so this engine exists before
     * setDeviceFacts and is the one every plug-in attaches to.
     */
    public final FlutterEngine engine = new FlutterEngine(app);
    /** "channel method value" (or "channel value" for basic messages) of each message sent to Dart. */
    public final BlockingQueue<String> toDart = new LinkedBlockingQueue<>();
    /** Each message sent to Dart as it came: {channel, message}. */
    public final List<Object[]> toDartMessages = new CopyOnWriteArrayList<>();
    public final ActivityController<MainActivity> main;
    private final PrintStream out;
    /**
     * PNG snapshots and extracted video frames are written here; the out system property chooses
     * the folder.
     */
    private final File outDir = new File(System.getProperty("out", "target/host"));
    private final List<AutoCloseable> servers = new ArrayList<>();
    /** The services that the plug-ins started, by class, as the system runs them. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for all services, so each startCommand gets a start id larger than any before
     * it.
     */
    private int startId;
    /** Bytes of PCM the speaker played, and the loudest sample among them. */
    public final AtomicLong speakerBytes = new AtomicLong();
    public volatile int speakerPeak;
    /**
     * Totals last printed by a wait command, so that wait prints only what changed since then.
     */
    private long speakerReported;
    private long framesReported;
    /**
     * Reads the PCM as little-endian signed 16-bit samples: the low byte is masked and the high
     * byte keeps its sign when shifted. Bytes 0x34, 0x12 give 4660, and 0x00, 0x80 give -32768, a
     * magnitude of 32768; an odd last byte is skipped.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        speakerBytes.addAndGet(data.length);
        for (int i = 0; i + 1 < data.length; i += 2) {
            speakerPeak = Math.max(speakerPeak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
        }
    };

    public static Host start(PrintStream out) {
        return new Host(out);
    }

    /**
     * Device facts come first, so the shadows they set are in place when the plug-ins attach and
     * MainActivity starts; the fallback handler answers every message with null, so a plug-in
     * expecting a reply gets one.
     */
    private Host(PrintStream out) {
        this.out = out;
        setDeviceFacts();
        engine.setDartFallbackHandler((channel, message, reply) -> {
            received(channel, message);
            reply.reply(null);
        });
        for (FlutterPlugin plugin : plugins()) {
            engine.add(plugin);
        }
        // setup drives the activity through create, start and resume to visible, after all
        // plug-ins are attached.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The plug-ins in the build, as the generated registrant lists them. */
    private static List<FlutterPlugin> plugins() {
        List<FlutterPlugin> plugins = new ArrayList<>();
        plugins.add(new NovaCorePlugin());
        plugins.add(new NovaCommonPlugin());
        plugins.add(new NovaBusinessAuthPlugin());
        plugins.add(new NovaOCRPlugin());
        plugins.add(new NovaDeviceCbbsPlugin());
        plugins.add(new NovaRemoteCtrlPlugin());
        plugins.add(new NovaAudioPlayerPlugin());
        plugins.add(new NovaVoiceCtrlPlugin());
        plugins.add(new NovaVideoPlugin());
        plugins.add(new NovaFlytuavPlugin());
        return plugins;
    }

    /**
     * The device's EGL (stubs/native/eglhost.c), for the class loader that loads EGLImpl: Robolectric
     * leaves javax.microedition.khronos.egl, which makes it, to the application class loader.
     */
    private static synchronized void loadEgl() {
        try {
            // JNI resolves a class's native methods only in libraries loaded by that class's own
            // loader, so the library is loaded on behalf of EGLContext, into the loader the EGL
            // classes use, rather than Host's.
            java.lang.reflect.Method load = ClassLoader.class.getDeclaredMethod("loadLibrary", Class.class, String.class);
            load.setAccessible(true);
            load.invoke(null, javax.microedition.khronos.egl.EGLContext.class, "eglhost");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't load the host's EGL", e);
        }
    }

    private void setDeviceFacts() {
        loadEgl();
        // the device has been up as long as this machine (so uptime keeps going from one host to the next)
        long behind = System.nanoTime() / 1_000_000 - SystemClock.uptimeMillis();
        if (behind > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        }
        // the setting that points the cast SDK's scan at the receivers: this machine
        if (System.getProperty("torsavel.scan") == null) {
            // Reached only when the property is unset, so a value given on the command line wins.
            System.setProperty("torsavel.scan", "127.0.0.1");
        }
        // the user let the app manage all files
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Queries and inserts on the media store authority, including those from addMedia, reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        try {
            String meminfo = Files.readString(Paths.get("/proc/meminfo"));
            // meminfo counts in kilobytes, so "MemTotal: 16318464 kB" becomes 16,710,107,136
            // bytes; a missing key gives 0.
            memory.totalMem = kilobytes(meminfo, "MemTotal") * 1024;
            memory.availMem = kilobytes(meminfo, "MemAvailable") * 1024;
        } catch (IOException ignored) {
            // no /proc: the device reports no memory
        }
        // Set even when /proc could not be read, in which case ActivityManager reports a
        // MemoryInfo of zeros.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowAudioTrack.setMinBufferSize(1280);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every AudioRecord created gets a new Microphone.Source of its own to read from.
        ShadowAudioRecord.setSourceProvider(record -> new Microphone.Source());
        // Added to a static list; close removes it, so audio played under a later Host is not
        // counted here.
        ShadowAudioTrack.addAudioDataListener(speaker);
        DeviceCodec.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        try {
            String machineId = Files.readString(Paths.get("/etc/machine-id")).trim();
            // Takes the first 16 characters; a shorter id throws, and the catch below covers that
            // too.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, machineId.substring(0, 16));
        } catch (IOException | RuntimeException ignored) {
            // no machine id: the device has no ANDROID_ID
        }
    }

    private static long kilobytes(String meminfo, String key) {
        // Finds the first "key: number kB" line and returns 0 when none matches.
        Matcher m = Pattern.compile(key + ":\\s+(\\d+) kB").matcher(meminfo);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /**
     * Keeps the raw message first, then its line: a MethodCall on channel x with method m and
     * arguments {a: 1} becomes "x m {a: 1}".
     */
    private void received(String channel, Object message) {
        toDartMessages.add(new Object[]{channel, message});
        String line;
        if (message instanceof MethodCall) {
            MethodCall call = (MethodCall) message;
            line = channel + " " + call.method + " " + show(call.arguments);
        } else {
            line = channel + " " + show(message);
        }
        toDart.add(line);
        out.println("<- " + line);
    }

    /** What came back for a call: success, error or notImplemented; null while none has come. */
    public static final class Reply {
        public final String kind;
        /**
         * The result for success, the details for error, and null for notImplemented.
         */
        public final Object value;
        public final String code;
        public final String message;

        Reply(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success":
                    return "success " + show(value);
                case "error":
                    return "error " + code + " " + message;
                default:
                    return kind;
            }
        }
    }

    /** Calls a method as Dart does; the reply is printed when it comes and handed to the returned holder. */
    public Reply[] send(String channel, String method, Object arguments) {
        // The one-element array carries the reply out of the callback and is also the lock shared
        // with call, because the reply may arrive on whatever thread answers.
        Reply[] holder = new Reply[1];
        new MethodChannel(engine.getDartMessenger(), channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                done(new Reply("success", result, null, null));
            }

            @Override
            public void error(String code, String message, Object details) {
                done(new Reply("error", details, code, message));
            }

            @Override
            public void notImplemented() {
                done(new Reply("notImplemented", null, null, null));
            }

            private void done(Reply reply) {
                synchronized (holder) {
                    holder[0] = reply;
                }
                // Printed outside the lock, so a reply that arrives after call has given up is
                // still printed.
                out.println("-> " + channel + " " + method + ": " + reply);
            }
        });
        return holder;
    }

    /** Calls a method and waits (running the main looper) up to timeoutMs for its reply. */
    public Reply call(String channel, String method, Object arguments, long timeoutMs) {
        Reply[] holder = send(channel, method, arguments);
        // A wall-clock deadline; when it passes with the holder still empty, null is returned.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (holder) {
                if (holder[0] != null || System.currentTimeMillis() > end) {
                    return holder[0];
                }
            }
            // Idling runs the main looper, so handlers and replies queued on the main thread can
            // run.
            idle(10);
        }
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 5000);
    }

    /** Waits (running the main looper) up to timeoutMs for a message to Dart that starts with prefix. */
    public String awaitToDart(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Scans the whole queue, not just its head, and removes only the first matching line,
            // so other lines stay for later waits.
            for (Iterator<String> it = toDart.iterator(); it.hasNext(); ) {
                String line = it.next();
                if (line.startsWith(prefix)) {
                    it.remove();
                    return line;
                }
            }
            idle(10);
        }
        return null;
    }

    /** Runs the main looper for ms of real time, its clock kept with the wall clock. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even an ms of 0 runs one step.
        do {
            runServices();
            // Advances the looper's clock by 5 ms and runs whatever falls due; the 5 ms real sleep
            // after it keeps that clock in step with the wall clock and lets background threads
            // work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops idling at once.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Starts a loopback server that the plug-ins talk to: "http" serves a folder (see PageServer);
     * "ws-audio" and "ws-intercom" stream an ADTS AAC file (see AudioSource); "ws-video" an
     * Annex-B H.264 or H.265 file (see VideoSource); "receiver" is a cast receiver on the cast SDK's
     * port, whose screen is the Annex-B H.264 file (see Receiver).
     */
    public AutoCloseable serve(String kind, int port, String what) throws IOException, InterruptedException {
        AutoCloseable server;
        switch (kind) {
            case "http":
                server = new PageServer(port, Paths.get(what).toAbsolutePath(), out);
                break;
            case "ws-audio":
            case "ws-intercom":
                server = new AudioSource(port, Paths.get(what), kind.equals("ws-intercom"), out);
                break;
            case "ws-video":
                server = new VideoSource(port, Paths.get(what), out);
                break;
            case "receiver":
                server = new Receiver(port, Paths.get(what), out);
                break;
            default:
                throw new IllegalArgumentException("no server of kind " + kind);
        }
        // Kept so that close shuts it down together with the Host.
        servers.add(server);
        out.println("-> serving " + kind + " on port " + port);
        return server;
    }

    /** Runs the services started since, and ends those stopped, as the system does. */
    private void runServices() {
        Intent intent;
        // The first start of a class builds and creates its service and keeps the controller;
        // later starts of the same class reuse it, as the system keeps one instance per service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                out.println("-> started an unknown service " + intent);
            }
        }
        // Stopped services are destroyed and forgotten, so a later start creates them anew.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /**
     * Puts a file in the device's media store, as the media scanner would: its type from its name,
     * a video's duration and its frame at 0.1 s (for thumbnails) from FFmpeg.
     */
    public void addMedia(File file) throws IOException, InterruptedException {
        String name = file.getName();
        // The text after the last dot, lowercased: "Clip.MP4" gives mp4.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mime;
        int type = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        switch (extension) {
            case "mp4": case "mkv": case "avi": case "mov": case "3gp":
                mime = "video/" + extension;
                type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                break;
            case "jpg": case "jpeg": case "png":
                // jpg is stored as image/jpeg; pdf and Word files get a MIME type but keep
                // MEDIA_TYPE_NONE.
                mime = "image/" + (extension.equals("jpg") ? "jpeg" : extension);
                type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                break;
            case "pdf":
                mime = "application/pdf";
                break;
            case "doc":
                mime = "application/msword";
                break;
            case "docx":
                mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                break;
            default:
                mime = "application/octet-stream";
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        values.put("_size", file.length());
        values.put("mime_type", mime);
        values.put("bucket_display_name", file.getAbsoluteFile().getParentFile().getName());
        // datetaken is in milliseconds and date_modified in seconds, so a lastModified of
        // 5,432,100 ms gives 5432.
        values.put("datetaken", file.lastModified());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("media_type", type);
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            // ffprobe prints seconds, so "12.345678" is stored as 12346 ms.
            values.put("duration", Math.round(Double.parseDouble(exec("ffprobe", "-v", "error", "-show_entries",
                    "format=duration", "-of", "csv=p=0", file.getPath()).trim()) * 1000));
            File frame = new File(outDir, "frame_" + name + ".png");
            outDir.mkdirs();
            // -y overwrites a frame left by an earlier run, and a failing FFmpeg becomes an
            // IOException from exec.
            exec("ffmpeg", "-v", "error", "-y", "-ss", "0.1", "-i", file.getPath(), "-frames:v", "1", frame.getPath());
            // getFrameAtTime takes microseconds, so 100000 is the same 0.1 s the frame was cut at.
            ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 100000, BitmapFactory.decodeFile(frame.getPath()));
        }
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        out.println("-> media store: " + name + " (" + mime + ")");
    }

    /** Runs a command of this machine; its output (with its errors), or an IOException if it fails. */
    static String exec(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout, and all output is read before waitFor, so the child never
        // blocks on a full pipe.
        java.lang.Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Decoded with the platform's default charset.
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
        return output;
    }

    /** Frames the device drew with GLES 2. */
    public static long framesDrawn() {
        return GlesShadow.draws.get();
    }

    /** Subscribes to an event channel as Dart does; each event is printed and kept in toDart. */
    public void listen(String channel) {
        // Each event arrives as an array: null ends the stream, one element is an event, and two
        // or more are an error's code and message.
        engine.getDartMessenger().setMessageHandler(channel, (message, reply) -> {
            Object[] envelope = (Object[]) message;
            if (envelope == null) {
                received(channel, "endOfStream");
            } else if (envelope.length == 1) {
                received(channel, envelope[0]);
            } else {
                received(channel, "error " + envelope[0] + " " + envelope[1]);
            }
        });
        // Asks the plug-in's stream handler to start, as Dart's listen does; no reply is awaited.
        engine.getDartMessenger().send(channel, new MethodCall("listen", null), null);
    }

    /** Sends a basic message as Dart does; the reply is printed. */
    public void sendMessage(String channel, Object message) {
        new BasicMessageChannel<>(engine.getDartMessenger(), channel, StandardMessageCodec.INSTANCE)
                .send(message, reply -> out.println("-> " + channel + ": " + show(reply)));
    }

    /** Creates a platform view as Flutter does when Dart shows one, and saves a PNG of it. */
    public PlatformView view(String type, int id, Object params) throws IOException {
        PlatformView view = engine.createView(type, id, params);
        if (view == null) {
            out.println("-> no view factory for " + type);
            return null;
        }
        View v = view.getView();
        out.println("-> view " + type + " " + id + ": " + (v == null ? "null" : v.getClass().getName()));
        if (v != null) {
            // A fixed 640 by 480 measure and layout, because a view made outside any window has no
            // size to draw at.
            v.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 640, 480);
            // Non-word characters become underscores, so type plugins/video with id 3 is saved as
            // plugins_video_3.png.
            save(v, type.replaceAll("\\W", "_") + "_" + id);
        }
        return view;
    }

    /** Launches the activities a plug-in started and saves a PNG of each. */
    public List<Activity> launchStarted() throws IOException {
        List<Activity> launched = new ArrayList<>();
        Intent intent;
        // Drains every activity started so far and launches each one in the order it was started.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Consent is answered before the 500 ms idle, so work the result triggers can run
                // during it.
                answerConsent(activity);
                idle(500);
                out.println("-> started " + type.getName());
                save(activity.getWindow().getDecorView(), type.getSimpleName());
                launched.add(activity);
            } catch (ClassNotFoundException e) {
                // When the class can't be loaded, a screen-capture consent intent is skipped
                // without a line; any other such intent is reported.
                if (!isCaptureConsent(intent)) {
                    out.println("-> started an unknown activity " + intent);
                }
            }
        }
        return launched;
    }

    private boolean isCaptureConsent(Intent intent) {
        MediaProjectionManager projection = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // filterEquals ignores extras, so any intent matching the capture intent's action,
        // component and other filter fields counts as a consent request.
        return intent.filterEquals(projection.createScreenCaptureIntent());
    }

    /** The user lets an activity that asks for it capture the screen. */
    private void answerConsent(Activity activity) {
        // Only the next request for a result is examined, and it is answered only if it is a
        // capture-consent request.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null && isCaptureConsent(asked.intent)) {
            out.println("-> the user lets " + activity.getClass().getSimpleName() + " capture the screen");
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        }
    }

    private void save(View view, String name) throws IOException {
        // A view not yet laid out gets 640 by 480.
        int w = view.getWidth() > 0 ? view.getWidth() : 640;
        int h = view.getHeight() > 0 ? view.getHeight() : 480;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White first, so transparent parts of the view come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        outDir.mkdirs();
        File file = new File(outDir, name + ".png");
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("   saved " + file.getPath());
    }

    /** Reads and runs commands, one a line, until the input ends. */
    public void run(BufferedReader in) throws IOException, InterruptedException {
        String line;
        while ((line = in.readLine()) != null) {
            // Blank lines and lines whose first non-space character is # are skipped as comments.
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            out.println(line);
            try {
                // A RuntimeException fails only this line; an IOException or InterruptedException
                // ends the whole run.
                command(line);
            } catch (RuntimeException e) {
                out.println("-> failed: " + e);
            }
            // After each line, the app gets 20 ms to act, and then any activity the line started
            // is launched and saved.
            idle(20);
            launchStarted();
        }
        // A last 100 ms lets work started by the final line finish.
        idle(100);
    }

    private void command(String line) throws IOException, InterruptedException {
        Matcher m = COMMAND.matcher(line);
        if (!m.matches()) {
            return;
        }
        String first = m.group(1);
        String second = m.group(2);
        String rest = m.group(3);
        // Commands are: wait ms; mic file; serve kind port [what]; listen channel; media files;
        // send channel [json]; view type [id [json]]. Any other first word is a channel, as in
        // channel method [json], and that call is sent without waiting for its reply.
        switch (first) {
            case "wait":
                idle(Long.parseLong(second));
                // Totals are printed only when they changed since the last wait reported them.
                if (framesDrawn() != framesReported) {
                    framesReported = framesDrawn();
                    out.println("[renderer] " + framesReported + " frames drawn so far");
                }
                if (speakerBytes.get() != speakerReported) {
                    speakerReported = speakerBytes.get();
                    out.println("[speaker] " + speakerReported + " bytes of PCM played so far, peak " + speakerPeak);
                }
                break;
            case "mic":
                try {
                    Microphone.hear(new File(second));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the line below still reports the file.
                    Thread.currentThread().interrupt();
                }
                out.println("-> the microphone hears " + second);
                break;
            case "serve": {
                // The port and what follow the kind: "serve ws-audio 9000 clip.aac" gives kind
                // ws-audio, port 9000 and clip.aac, and without a third word what is empty.
                String[] kindAndRest = rest.split("\\s+", 2);
                serve(second, Integer.parseInt(kindAndRest[0]), kindAndRest.length > 1 ? kindAndRest[1] : "");
                break;
            }
            case "listen":
                listen(second);
                break;
            case "media":
                // Every word after media is taken as a file, so a name containing spaces can't be
                // given.
                for (String file : (second + (rest == null ? "" : " " + rest)).split("\\s+")) {
                    addMedia(new File(file));
                }
                break;
            case "send":
                sendMessage(second, rest == null ? null : parse(rest));
                break;
            case "view": {
                // Without further words, the id is 0 and there are no params.
                String[] idAndParams = rest == null ? new String[]{"0"} : rest.split("\\s+", 2);
                view(second, Integer.parseInt(idAndParams[0]), idAndParams.length > 1 ? parse(idAndParams[1]) : null);
                break;
            }
            default:
                // Fire and forget: send prints the reply when it comes, while run carries on.
                send(first, second, rest == null ? null : parse(rest));
        }
    }

    /** JSON as StandardMessageCodec carries it: Integer where the number fits, else Long, Double, List, Map. */
    public static Object parse(String json) {
        try {
            // nextValue reads one JSON value, which fromJson turns into the types the codec
            // carries.
            return fromJson(new JSONTokener(json).nextValue());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("not JSON: " + json, e);
        }
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Keeps the keys in the order JSONObject iterates them.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        // A Long that fits in an int becomes Integer, so 42 arrives as Integer while 3000000000
        // stays Long; Doubles, Strings and Booleans pass through unchanged.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    public static String show(Object value) {
        // A string over 300 characters shows as its first 60, quoted, then its length, so one of
        // 1000 characters ends in "... (1000 characters)".
        if (value instanceof String && ((String) value).length() > 300) {
            String text = (String) value;
            return show(text.substring(0, 60)) + "... (" + text.length() + " characters)";
        }
        if (value instanceof String) {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled.
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        if (value instanceof byte[]) {
            return "bytes[" + ((byte[]) value).length + "]";
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // The builder holds only the opening brace until the first entry, so the separator
                // goes before every entry but the first; keys are not quoted.
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append(": ").append(show(e.getValue()));
            }
            return sb.append("}").toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(o));
            }
            return sb.append("]").toString();
        }
        return String.valueOf(value);
    }

    @Override
    public void close() {
        // The activity goes first, then the engine, then the services the app left running.
        main.pause().stop().destroy();
        engine.destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // The listener list is static, so the listener is removed here to stop it counting audio
        // from later Hosts.
        ShadowAudioTrack.removeAudioDataListener(speaker);
        for (AutoCloseable server : servers) {
            try {
                // Each server is closed even if another one fails.
                server.close();
            } catch (Exception ignored) {
                // closing anyway
            }
        }
    }
}
