package jp.go.selrivia.iha.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.Html;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.PicassoProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import fr.brateria.uartreceiver.RemoteCommand;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import stubs.server.ContentServer;

/**
 * Drives the app as a user and the device would, under Robolectric: starts activities and follows
 * the ones they start or finish, runs the main looper and lets background work finish until the
 * screen settles, allows permission requests, taps views (a visible text, a view id name or
 * "back") and feeds what the device would hand over ("name=value"). Used by the start host and
 * the tests.
 */
public class Host {

    /**
     * The head is the activity shown; the ones under it are stopped.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> started = new ArrayDeque<>();   // activities started and not shown yet, the oldest first
    private final List<Service> services = new ArrayList<>();
    /**
     * Robolectric keeps handing back the last request; remembering it answers each request once.
     */
    private ShadowActivity.PermissionsRequest answered;

    /**
     * Durations in milliseconds, keyed by "descriptor@offset", the name the transform gives a data
     * source.
     */
    private final Map<String, Integer> durations = new HashMap<>();

    /**
     * Robolectric starts no manifest provider by itself: Picasso's gives it its context. The
     * media player learns a file's duration from its WAV header, as the device's decoder would
     * (a descriptor is read where the app opened it, and left open). Robolectric only records
     * the services the application starts: they run here, and their binders answer the binds;
     * the services that are only bound run for real. The device has Bluetooth on, a back
     * camera and a rotation vector sensor (its compass).
     */
    public Host() throws ClassNotFoundException {
        // The authority is the package name followed by ".com.squareup.picasso".
        Robolectric.setupContentProvider(PicassoProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".com.squareup.picasso");
        // With this set, binds to services not registered below create and run the real service.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(bluetooth()).setEnabled(true);
        // Each call takes one intent off the queue, so the loop ends once every start made so far
        // has run.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            // Start ids count up from 1 in start order, since each service is added only after its
            // start.
            Service service = Robolectric.buildService(cls, started).create().startCommand(0, services.size() + 1).get();
            // Binds with this intent get the started service's binder, so they reach that same
            // instance.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    started, started.getComponent(), service.onBind(started));
            services.add(service);
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            durations.put(fd + "@" + offset, wavDurationMs(new FileInputStream(fd), offset));
            return fd + "@" + offset;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The name is either a key from the transform above or a file path; a path is read
            // here.
            String name = ReflectionHelpers.getField(source, "dataSource");
            if (durations.containsKey(name)) return new ShadowMediaPlayer.MediaInfo(durations.get(name), 0);
            try (InputStream in = new FileInputStream(name)) {
                return new ShadowMediaPlayer.MediaInfo(wavDurationMs(in, 0), 0);
            } catch (IOException e) {
                throw new IllegalArgumentException("no media at " + name, e);
            }
        });
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    /** Duration of a canonical WAV file at offset: data bytes (at 40) over bytes per second (at 28). */
    private static int wavDurationMs(InputStream in, long offset) {
        try {
            // A stream shorter than the offset makes skipNBytes throw EOFException, which ends as
            // an IllegalArgumentException.
            in.skipNBytes(offset);
            // readNBytes returns fewer bytes at the end of the stream, so a file shorter than the
            // header fails the limit check.
            ByteBuffer b = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            if (b.limit() < 44 || b.getInt(8) != 0x45564157) throw new IllegalArgumentException("not a WAV file");   // "WAVE"
            // The 1000L keeps the product in long; an int would overflow above about 2.1 million
            // data bytes. For example, 441000 data bytes at 88200 bytes per second give 5000 ms. A
            // byte rate of 0 throws ArithmeticException.
            return (int) (b.getInt(40) * 1000L / b.getInt(28));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** A service that the application started, null when it started none of this class. */
    public <T extends Service> T service(Class<T> cls) {
        // The first in start order; instances of subclasses match too.
        for (Service s : services) if (cls.isInstance(s)) return cls.cast(s);
        return null;
    }

    private static BluetoothAdapter bluetooth() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Starts the manifest's launcher activity; false when the manifest has none. */
    public boolean launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // With several launchers, the first found is taken.
        if (found.isEmpty()) return false;
        // The class name makes the intent explicit, which start needs to load the class.
        start(launcher.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name));
        settle();
        return true;
    }

    @SuppressWarnings("unchecked")
    public void start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; its class is loaded by that name.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> covered = stack.peek();   // paused, then stopped once the new one shows
        // Paused before the new one is built, in the order the device hands over the screen.
        if (covered != null) covered.pause();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        // An activity that finished while the new one was set up is destroyed and leaves the
        // stack; otherwise it is only stopped.
        if (covered != null && covered.get().isFinishing()) stack.remove(covered.stop().destroy());
        else if (covered != null) covered.stop();
    }

    /** Runs the main looper, follows started and finished activities, until nothing moves for a while. */
    public void settle() throws Exception {
        long quietSince = System.currentTimeMillis(), deadline = quietSince + Long.getLong("host.settle.ms", 30000);
        while (System.currentTimeMillis() < deadline) {
            // Checked before the looper runs, so work pending at the start of the pass counts as
            // movement.
            boolean moved = working() || ContentServer.sending()   // a download goes on while the server sends
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;   // or while its task runs
            // This moves the looper's clock 100 ms per pass, while a pass sleeps only 20 ms of
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // delayed posts too (Picasso's batches)
            if (!stack.isEmpty()) drawFrame();
            Deque<Intent> latest = new ArrayDeque<>();   // Robolectric hands the latest start first; the device shows them in order
            // Pushing each intent onto latest reverses the queue's order. Starts of A then B come
            // out as B, A and end up as A, B, the oldest at the head.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) latest.push(i);
            started.addAll(latest);
            // One activity starts per pass, so each gets a turn of the looper before the next.
            Intent next = started.poll();
            // Starts recorded on the top activity are taken only when the application's queue is
            // empty.
            if (next == null && !stack.isEmpty()) next = shadowOf(top()).getNextStartedActivity();
            // An intent without a component is dropped here, not started.
            if (next != null && next.getComponent() != null) {
                start(next);
                moved = true;
            }
            if (!stack.isEmpty() && grantRequestedPermissions()) moved = true;
            // A loop, since several may finish at once; each one under restarts and resumes as it
            // comes on top.
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                moved = true;
            }
            // Any movement restarts the quiet time. The deadline ends the wait without an error,
            // even while things still move.
            if (moved) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > Long.getLong("host.quiet.ms", 1500)) return;
            // The sleep gives background threads and the servers real time between passes.
            Thread.sleep(20);
        }
    }

    /** Whether the main looper has work due besides the next frame (which an animation asks for without end). */
    private static boolean working() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // The queue's own lock, so its list doesn't change while it is walked.
        synchronized (queue) {
            // The list is ordered by when each message is due, so the walk stops at the first one
            // not yet due. A message with no target is a barrier, not work.
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null && m.getWhen() <= SystemClock.uptimeMillis();
                 m = ReflectionHelpers.getField(m, "next"))
                if (m.getTarget() != null && !m.getTarget().getClass().getName().equals("android.view.Choreographer$FrameHandler")) return true;
        }
        return false;
    }

    private Bitmap frame;

    /** Robolectric draws no frame by itself: drawing one lets what moves on draw (the drawer's slide) go on. */
    private void drawFrame() {
        View root = root();
        // Before its first layout the root has no size, and a bitmap can't have a side of 0.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
    }

    /** The user allows what the system's permission dialog asks for; the dialog pauses the screen meanwhile. */
    private boolean grantRequestedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        // The same request object means it was answered already.
        if (request == null || request == answered) return false;
        answered = request;
        // Paused and resumed around the answer, as under the permission dialog.
        stack.peek().pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];   // all PERMISSION_GRANTED (0)
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        stack.peek().resume();
        System.out.println("[host] permissions allowed: " + String.join(", ", request.requestedPermissions));
        return true;
    }

    public Activity top() {
        // Only for a non-empty stack: peek gives null on an empty one.
        return stack.peek().get();
    }

    public boolean tap(String tap) {
        if (tap.equals("back")) {
            top().onBackPressed();
            return true;
        }
        int eq = tap.indexOf('=');
        // A '=' after the first character makes a feed, so "a=b" feeds "a" the value "b". A tap
        // like "=b" is looked up as a text or an id name.
        if (eq > 0) return feed(tap.substring(0, eq), tap.substring(eq + 1));
        View root = root();
        View target = null;
        int id = top().getResources().getIdentifier(tap, "id", top().getPackageName());
        // The id name is tried first; the text is tried only when no shown view has that id.
        if (id != 0) target = find(root, v -> v.getId() == id && v.isShown());
        // The view's text is trimmed, then compared exactly, case included.
        Predicate<View> text = v -> v instanceof TextView && v.isShown() && tap.contentEquals(((TextView) v).getText().toString().trim());
        if (target == null) target = find(root, text);
        // Not on screen: the user scrolls the lists shown, down to their end, looking for it.
        for (View list; target == null && (list = find(root, v -> (v instanceof RecyclerView || v instanceof AbsListView)
                && v.isShown() && v.canScrollVertically(1))) != null; target = find(root, text)) {
            // Scrolls by half the list's height, then searches again; only the first shown list
            // that can still go down scrolls.
            if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(list.getHeight() / 2);
            else list.scrollBy(0, list.getHeight() / 2);
        }
        if (target == null) return false;
        // Climbs to the nearest view that handles the tap. A row of an AdapterView is clicked
        // through its list, so the item listener gets the row's position and id.
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            if (v.hasOnClickListeners()) return v.performClick();
        }
        // No view on the way up has a click listener, so only what the target does by itself runs.
        return target.performClick();
    }

    /** The view on top: the latest dialog that shows, else the activity's window. */
    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that was dismissed gives way to the activity's window.
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    public void show(String step) {
        System.out.println("[host] " + step + ": " + (stack.isEmpty() ? "no activity" : top().getClass().getName()));
        if (stack.isEmpty()) return;
        for (String t : texts()) System.out.println("  | " + t);
        // The latest toast of the whole run, which may come from an earlier step.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("  toast: " + toast);
    }

    /** The visible texts of the screen on top. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        return texts;
    }

    /** What the device would hand the app, given as a tap "name=value". */
    private boolean feed(String name, String value) {
        // Comma-separated fields for location and beacon; too few of them throws
        // ArrayIndexOutOfBoundsException.
        String[] v = value.split(",");
        switch (name) {
            case "network":     // "slow": the content server sends media at 2 KB/s; "fast": at once
                // Any value other than "slow" sends at once.
                ContentServer.assetBytesPerSecond = value.equals("slow") ? 2048 : 0;
                return true;
            case "server":      // "off": the content server goes away; "on": it comes back
                try {
                    // Any value other than "off" starts the server.
                    if (value.equals("off")) ContentServer.stop();
                    else ContentServer.start(ContentServer.DEFAULT_PORT);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            case "location": {   // latitude,longitude: a fix of the GPS
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(v[0]));
                fix.setLongitude(Double.parseDouble(v[1]));
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                return true;
            }
            case "heading": {    // the phone held upright, its back camera towards the heading (degrees from north, east positive)
                // The heading is negated because a turn east, clockwise seen from above, is a
                // negative turn about the vertical axis. Here q is both the cosine and the sine of
                // 45 degrees. Heading 0 gives (q, 0, 0, q), the tilt alone; heading 90 gives half
                // = -45 degrees and (0.5, -0.5, -0.5, 0.5).
                double half = Math.toRadians(-Double.parseDouble(value)) / 2, q = Math.sqrt(0.5);
                // the rotation vector (x, y, z, w) of the turn about the vertical by the heading after the tilt upright (90 degrees about x)
                float[] rotation = {(float) (Math.cos(half) * q), (float) (Math.sin(half) * q), (float) (Math.sin(half) * q), (float) (Math.cos(half) * q)};
                Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                // With no listener registered, nothing receives it, and the feed still counts as
                // done.
                shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, rotation).build());
                return true;
            }
            case "qrcode":       // the camera sees a QR code of the text
                return showQrCode(value);
            case "beacon": {     // MAC,UUID,major,minor,rssi: an iBeacon advertisement that the scans see
                // The UUID fills bytes 9 to 24, most significant first. Major takes 25 and 26 and
                // minor 27 and 28, high byte first, and byte 29 stays 0. Major 258 gives 0x01,
                // 0x02.
                byte[] ad = new byte[30];
                System.arraycopy(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0, ad, 0, 9);
                UUID uuid = UUID.fromString(v[1]);
                for (int i = 0; i < 8; i++) {
                    ad[9 + i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
                    ad[17 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
                }
                int major = Integer.parseInt(v[2]), minor = Integer.parseInt(v[3]), rssi = Integer.parseInt(v[4]);
                ad[25] = (byte) (major >> 8);
                ad[26] = (byte) major;
                ad[27] = (byte) (minor >> 8);
                ad[28] = (byte) minor;
                ScanResult result = new ScanResult(bluetooth().getRemoteDevice(v[0]), ScanRecord.parseFromBytes(ad), rssi, SystemClock.elapsedRealtimeNanos());
                // Copied first, so a callback that stops its scan doesn't change the list walked.
                List<ScanCallback> scans = new ArrayList<>(shadowOf(bluetooth().getBluetoothLeScanner()).getScanCallbacks());
                List<BluetoothAdapter.LeScanCallback> leScans = new ArrayList<>(shadowOf(bluetooth()).getLeScanCallbacks());
                for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                for (BluetoothAdapter.LeScanCallback scan : leScans) scan.onLeScan(result.getDevice(), rssi, ad);
                // False when no scan listens, which ends the host's taps there.
                return !scans.isEmpty() || !leScans.isEmpty();
            }
            case "uart": {       // N, route:N, alarm, alarm:stop, jack:on|off: a frame as the receiver's connection broadcasts it
                // "alarm" with any second part stops the alarm, and "route" and "jack" need a
                // second part. Any other value must be a whole number, the track.
                String[] frame = value.split(":");
                Intent intent = new Intent("fr.brateria.uartreceiver.RemoteCommandReceived");
                switch (frame[0]) {
                    case "route": intent.putExtra("command", RemoteCommand.FORCE_ROUTE).putExtra("routeId", Integer.parseInt(frame[1])); break;
                    case "alarm": intent.putExtra("command", frame.length > 1 ? RemoteCommand.ALARM_STOP : RemoteCommand.ALARM_START); break;
                    case "jack": intent.setAction("fr.brateria.uartreceiver.Jack" + (frame[1].equals("on") ? "Connected" : "Disconnected")); break;
                    default: intent.putExtra("command", RemoteCommand.PLAY).putExtra("trackNumber", Integer.parseInt(value));
                }
                // Every frame, jack ones too, carries group 0 as a byte and the time. The package
                // keeps the broadcast within the app.
                RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName())
                        .putExtra("group", (byte) 0).putExtra("timestamp", System.currentTimeMillis()));
                return true;
            }
            case "swipe": {      // "left" or "right": a finger crosses the middle of the screen, from one quarter of its width to three
                View window = top().getWindow().getDecorView();
                // On a width of 1080, "left" goes from 810 to 270 and anything else from 270 to
                // 810. The swipe takes 11 events, 10 ms apart.
                float y = window.getHeight() / 2f, from = window.getWidth() * (value.equals("left") ? 0.75f : 0.25f), to = window.getWidth() - from;
                long down = SystemClock.uptimeMillis();
                for (int i = 0; i <= 10; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    MotionEvent event = MotionEvent.obtain(down, down + 10 * i, action, from + (to - from) * i / 10, y, 0);
                    top().dispatchTouchEvent(event);
                    event.recycle();
                }
                return true;
            }
            case "hold": {       // the user presses and holds the view of the id name or text
                int id = top().getResources().getIdentifier(value, "id", top().getPackageName());
                // An id of 0 means the name is no id, so only the text can match.
                View held = find(root(), view -> view.isShown() && (id != 0 && view.getId() == id
                        || view instanceof TextView && value.contentEquals(((TextView) view).getText().toString().trim())));
                return held != null && held.performLongClick();
            }
            case "link":   // the user follows a link of the page shown: the app's web client decides
                WebView web = (WebView) find(root(), view -> view instanceof WebView && view.isShown());
                if (web == null) return false;
                // loadUrl runs only when the app's client doesn't take the link itself.
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse(value); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return true; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
                })) web.loadUrl(value);
                return true;
            case "drag": {       // from>to: a finger drags from one view to another (id name, "#i" = i-th child)
                // A value without '>' throws; an end that finds no view makes the drag return
                // false.
                String[] ends = value.split(">");
                return drag(view(ends[0]), view(ends[1]));
            }
            default:
                return false;
        }
    }

    /** A view by id name, or "name#i#j...": the j-th child of the i-th child of the view with that id name. */
    private View view(String name) {
        String[] parts = name.split("#");
        int id = top().getResources().getIdentifier(parts[0], "id", top().getPackageName());
        View v = find(root(), c -> c.getId() == id && c.isShown());
        // Each "#i" must sit on a ViewGroup; an index past its children gives null.
        for (int i = 1; i < parts.length && v != null; i++) v = ((ViewGroup) v).getChildAt(Integer.parseInt(parts[i]));
        return v;
    }

    /**
     * The finger goes down on one view, moves a little across the list it is in (a move along it
     * would scroll it), then straight to the other and lifts there, through the window as the touch
     * screen sends it. A drag-and-drop the app starts meanwhile is carried as the system does:
     * started for all views, dropped on the view under the finger, ended. Robolectric's window has no surface for the drag shadow: while the finger moves
     * it borrows an image reader's and draws for real, as the device would.
     */
    private boolean drag(View from, View to) {
        if (from == null || to == null) return false;
        int[] a = centre(from), b = centre(to);
        View window = root();
        Surface surface = ReflectionHelpers.getField(window.getViewRootImpl(), "mSurface");
        long own = ReflectionHelpers.getField(surface, "mNativeObject");
        ImageReader reader = ImageReader.newInstance(window.getWidth(), window.getHeight(), PixelFormat.RGBA_8888, 1);
        // Real draw traversals need a buffer, so the window's surface points at the image reader's
        // while the finger moves. The finally restores its own native object and closes the
        // reader, even when a touch throws.
        ReflectionHelpers.setField(surface, "mNativeObject", (long) ReflectionHelpers.getField(reader.getSurface(), "mNativeObject"));
        ShadowView.setUseRealDrawTraversals(true);
        try {
            touch(window, MotionEvent.ACTION_DOWN, a[0], a[1]);
            // The first move goes 12 pixels across the list, towards the target's side, so the
            // list sees no scroll along it.
            if (inSidewaysList(from)) touch(window, MotionEvent.ACTION_MOVE, a[0], a[1] + (b[1] < a[1] ? -12 : 12));
            else touch(window, MotionEvent.ACTION_MOVE, a[0] + (b[0] < a[0] ? -12 : 12), a[1]);
            // Ten equal steps; from y 500 to 900, that is 40 pixels each.
            for (int i = 1; i <= 10; i++)
                touch(window, MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * i / 10f, a[1] + (b[1] - a[1]) * i / 10f);
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
            ReflectionHelpers.setField(surface, "mNativeObject", own);
            reader.close();
        }
        // Runs what the touches posted, such as a drag start, before the drag state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Set only when the app started a drag during the touches. The events go to the finger's
        // last point, and clearing the field lets a later drag start anew.
        Object state = ReflectionHelpers.getField(window.getViewRootImpl(), "mLocalDragState");
        if (state != null) {
            for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP})
                window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(b[0]).setY(b[1]).setLocalState(state).build());
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(state).setResult(true).build());
            ReflectionHelpers.setField(window.getViewRootImpl(), "mLocalDragState", null);
        }
        touch(window, MotionEvent.ACTION_UP, b[0], b[1]);
        return true;
    }

    /** Whether the view is in a list that scrolls sideways. */
    private static boolean inSidewaysList(View v) {
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof HorizontalScrollView) return true;
            if (p instanceof RecyclerView) return ((RecyclerView) p).getLayoutManager().canScrollHorizontally();
            // The nearest scrolling parent decides; a RecyclerView decides by its layout manager.
            if (p instanceof ScrollView || p instanceof AbsListView) return false;
        }
        return false;
    }

    /** The centre of the part of a view that shows (in the window's coordinates). */
    private static int[] centre(View v) {
        Rect shown = new Rect();
        // Only the part that shows counts, so a half-hidden view is touched where it shows.
        v.getGlobalVisibleRect(shown);
        return new int[]{shown.centerX(), shown.centerY()};
    }

    private static void touch(View window, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The camera of the QR code reader on screen, when it previews, hands the reader a frame
     * (NV21, 640x480) showing the QR code of the text, as ZXing writes it.
     */
    private boolean showQrCode(String text) {
        View reader = find(root(), v -> v instanceof QRCodeReaderView && v.isShown());
        if (reader == null) return false;
        try {
            Field manager = QRCodeReaderView.class.getDeclaredField("mCameraManager");
            manager.setAccessible(true);
            Field open = CameraManager.class.getDeclaredField("camera");
            open.setAccessible(true);
            Camera camera = (Camera) open.get(manager.get(reader));
            // False when the reader's camera is not open or not previewing.
            if (camera == null || !shadowOf(camera).isPreviewing()) return false;
            // The code is 300 pixels square and centred, with left at 170 and top at 90.
            int width = 640, height = 480, size = 300, left = (width - size) / 2, top = (height - size) / 2;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            // NV21 is a luma plane of width times height bytes, then half as many chroma bytes:
            // 307200 plus 153600.
            byte[] frame = new byte[width * height * 3 / 2];
            Arrays.fill(frame, (byte) 128);   // chroma: grey
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    boolean dark = x >= left && x < left + size && y >= top && y < top + size && code.get(x - left, y - top);
                    // In video range, luma 16 is black and 235 white.
                    frame[y * width + x] = (byte) (dark ? 16 : 235);
                }
            shadowOf(camera).invokePreviewCallback(frame);
            return true;
        } catch (ReflectiveOperationException | WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof WebView) {   // the page it shows: its address, or the text of the HTML it was given
            ShadowWebView web = shadowOf((WebView) v);
            String html = web.getLastLoadDataWithBaseURL() == null ? null : web.getLastLoadDataWithBaseURL().data;
            // Scripts and styles go with their content. (?s) lets them span lines, and \1 makes
            // the closing tag match the opening one.
            if (html != null || web.getLastLoadedUrl() != null)
                out.add("[web] " + (html == null ? web.getLastLoadedUrl()
                        : Html.fromHtml(html.replaceAll("(?s)<(script|style).*?</\\1>", ""), 0).toString().trim().replace('\n', ' ')));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static void endAnimations(View v) {
        v.clearAnimation();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) endAnimations(((ViewGroup) v).getChildAt(i));
    }

    /** The first view of the tree under v, v first, that matches. */
    public static View find(View v, Predicate<View> m) {
        // Depth first, a parent before its children, children in order.
        if (m.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), m);
                if (f != null) return f;
            }
        return null;
    }

    public void savePng(String path) throws Exception {
        if (stack.isEmpty()) return;
        View root = root();
        // 360 by 640 dp at xxhdpi, three pixels a dp, as AppHost runs it.
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        // Laid out again at the PNG's size, whatever the window had.
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The first frame starts the animations that wait for it (a list's rows sliding in), and
        // no frame comes after it here: end them, then draw the screen as it rests.
        root.draw(new Canvas(bitmap));
        endAnimations(root);
        // Cleared to transparent so the first draw leaves nothing under the second.
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
