package jp.go.selrivia.iha.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user and the device would, under Robolectric: starts activities and follows
 * the ones they start or finish, runs the main looper and lets background work finish until the
 * screen settles, allows permission requests, taps views (a visible text, a view id name or
 * "back") and feeds what the device would hand over ("name=value"). Used by the start host and
 * the tests.
 */
public class Host {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest answered;

    /** Robolectric starts no manifest provider by itself: Picasso's gives it its context. */
    public Host() {
        Robolectric.setupContentProvider(PicassoProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".com.squareup.picasso");
    }

    /** Starts the manifest's launcher activity; false when the manifest has none. */
    public boolean launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) return false;
        start(launcher.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name));
        settle();
        return true;
    }

    @SuppressWarnings("unchecked")
    public void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs the main looper, follows started and finished activities, until nothing moves for a while. */
    public void settle() throws Exception {
        long quietSince = System.currentTimeMillis(), deadline = quietSince + Long.getLong("host.settle.ms", 30000);
        while (System.currentTimeMillis() < deadline) {
            boolean moved = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // delayed posts too (Picasso's batches)
            if (!stack.isEmpty()) drawFrame();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && !stack.isEmpty()) next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                moved = true;
            }
            if (!stack.isEmpty() && grantRequestedPermissions()) moved = true;
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                moved = true;
            }
            if (moved) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > Long.getLong("host.quiet.ms", 1500)) return;
            Thread.sleep(20);
        }
    }

    private Bitmap frame;

    /** Robolectric draws no frame by itself: drawing one lets what moves on draw (the drawer's slide) go on. */
    private void drawFrame() {
        View root = root();
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
    }

    /** The user allows what the system's permission dialog asks for. */
    private boolean grantRequestedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        answered = request;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];   // all PERMISSION_GRANTED (0)
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        System.out.println("[host] permissions allowed: " + String.join(", ", request.requestedPermissions));
        return true;
    }

    public Activity top() {
        return stack.peek().get();
    }

    public boolean tap(String tap) {
        if (tap.equals("back")) {
            top().onBackPressed();
            return true;
        }
        int eq = tap.indexOf('=');
        if (eq > 0) return feed(tap.substring(0, eq), tap.substring(eq + 1));
        View root = root();
        View target = null;
        int id = top().getResources().getIdentifier(tap, "id", top().getPackageName());
        if (id != 0) target = find(root, v -> v.getId() == id && v.isShown());
        if (target == null) target = find(root, v -> v instanceof TextView && v.isShown()
                && tap.contentEquals(((TextView) v).getText().toString().trim()));
        if (target == null) return false;
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            if (v.hasOnClickListeners()) return v.performClick();
        }
        return target.performClick();
    }

    /** The view on top: the latest dialog that shows, else the activity's window. */
    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    public void show(String step) {
        System.out.println("[host] " + step + ": " + (stack.isEmpty() ? "no activity" : top().getClass().getName()));
        if (stack.isEmpty()) return;
        for (String t : texts()) System.out.println("  | " + t);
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
        switch (name) {
            case "qrcode": {   // the camera's preview frame shows this QR code
                View reader = find(root(), v -> v instanceof QRCodeReaderView && v.isShown());
                if (reader == null) return false;
                Point size = new Point(640, 480);   // the reader's preview size
                byte[] frame = new byte[size.x * size.y * 3 / 2];
                java.util.Arrays.fill(frame, (byte) 128);
                try {
                    BitMatrix code = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size.x, size.y);
                    for (int y = 0; y < size.y; y++)
                        for (int x = 0; x < size.x; x++) frame[y * size.x + x] = (byte) (code.get(x, y) ? 0 : 255);
                } catch (WriterException e) {
                    return false;
                }
                ((QRCodeReaderView) reader).onPreviewFrame(frame, null);
                return true;
            }
            default:
                return false;
        }
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private interface Match { boolean ok(View v); }

    private static View find(View v, Match m) {
        if (m.ok(v)) return v;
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
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
