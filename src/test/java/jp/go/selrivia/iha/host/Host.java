package jp.go.selrivia.iha.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.squareup.picasso.PicassoProvider;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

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

    /**
     * Robolectric starts no manifest provider by itself: Picasso's gives it its context. The
     * triggering service is created for the activities that bind it. The device's media player
     * learns each file's duration from its header (PCM WAV): the shadow player then prepares,
     * plays and completes it in the looper's time.
     */
    public Host() {
        Robolectric.setupContentProvider(PicassoProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".com.squareup.picasso");
        Map<String, Integer> durations = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = "fd" + durations.size();
            durations.put(key, wavDuration(fd));
            return key;
        });
        // The device creates a bound service and hands its binder to whoever binds it.
        Intent triggering = new Intent(RuntimeEnvironment.getApplication(), TriggeringService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(triggering,
                triggering.getComponent(), Robolectric.buildService(TriggeringService.class, triggering).create().get().onBind(triggering));
        ShadowMediaPlayer.setMediaInfoProvider(source -> durations.entrySet().stream()
                .filter(e -> e.getValue() > 0 && DataSource.toDataSource(e.getKey()).equals(source))
                .map(e -> new ShadowMediaPlayer.MediaInfo(e.getValue(), 0)).findFirst().orElse(null));
    }

    /** Milliseconds of sound in a PCM WAV file (byte rate in its fmt chunk, size of its data chunk), else -1. */
    private static int wavDuration(FileDescriptor fd) {
        try {
            ByteBuffer header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
            new FileInputStream(fd).getChannel().read(header, 0);   // positional: the player's stream stays where it is
            if (header.getInt(0) != 0x46464952 || header.getInt(36) != 0x61746164) return -1;   // "RIFF" ... "data"
            return (int) (header.getInt(40) * 1000L / header.getInt(28));
        } catch (IOException e) {
            return -1;
        }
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
        Match text = v -> v instanceof TextView && v.isShown() && tap.contentEquals(((TextView) v).getText().toString().trim());
        if (target == null) target = find(root, text);
        // Not on screen: the user scrolls the lists shown, down to their end, looking for it.
        for (View list; target == null && (list = find(root, v -> v instanceof RecyclerView && v.isShown()
                && v.canScrollVertically(1))) != null; target = find(root, text)) {
            list.scrollBy(0, list.getHeight() / 2);
        }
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
            case "link":   // the user follows a link of the page shown: the app's web client decides
                WebView web = (WebView) find(root(), v -> v instanceof WebView && v.isShown());
                if (web == null) return false;
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse(value); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return true; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
                })) web.loadUrl(value);
                return true;
            default:
                return false;
        }
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof WebView) {   // the page it shows: its address, or the text of the HTML it was given
            ShadowWebView web = shadowOf((WebView) v);
            String html = web.getLastLoadDataWithBaseURL() == null ? null : web.getLastLoadDataWithBaseURL().data;
            if (html != null || web.getLastLoadedUrl() != null)
                out.add("[web] " + (html == null ? web.getLastLoadedUrl()
                        : Html.fromHtml(html.replaceAll("(?s)<(script|style).*?</\\1>", ""), 0).toString().trim().replace('\n', ' ')));
        }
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
