/*
 * Drives the app from the launcher into a downloaded tour through a Host, then checks which stop
 * each gesture or simulated reading opens. Every test starts from openTour, and tap fails on any
 * tap that finds no target and lets the host settle before the next one. shownStops walks the
 * visible fragment tree of the top activity, child managers included, so shown can name the
 * innermost stop, or the top activity's class when no stop is visible. The Mapbox test aims its
 * touch with onScreen and its two Mercator helpers.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.map.MarkerUserPosition;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.MapView;
import com.qozix.tileview.markers.MarkerLayout;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.go.selrivia.iha.host.Host;
import jp.go.selrivia.iha.host.Servers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The stops of the old town trail (maps, geocaching, camera, QR code, AR, Unity, alarm), each
 * reached from the launcher with taps, as the user does, with the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TownTourTest {

    @Rule
    public final Servers servers = new Servers();

    /**
     * A new one is made in openTour for every test; the helpers read its top activity and root
     * view.
     */
    private Host host;

    /** Launcher to the downloaded tour, on its first tab. */
    @Before
    public void openTour() throws Exception {
        host = new Host();
        assertTrue(host.launch());
        tap("Allow", "English", "Start", "Old town trail", "tour_start");
    }

    private void tap(String... taps) throws Exception {
        for (String tap : taps) {
            // The host settles after each tap, so the next tap is looked for on the updated
            // screen.
            assertTrue(tap + " in " + host.texts(), host.tap(tap));
            host.settle();
        }
    }

    /** The stops whose fragments show on the screen on top, innermost last. */
    private List<String> shownStops() {
        List<String> ids = new ArrayList<>();
        // A top activity that is not a FragmentActivity has no support fragment manager, so the
        // list stays empty.
        if (host.top() instanceof FragmentActivity)
            collectStops(((FragmentActivity) host.top()).getSupportFragmentManager().getFragments(), ids);
        return ids;
    }

    private static void collectStops(List<Fragment> fragments, List<String> ids) {
        for (Fragment f : fragments) {
            // A hidden fragment is skipped together with all its children, so stops kept behind
            // another screen are not counted.
            if (!f.isVisible()) continue;
            // A StopFragment whose stop is still null adds nothing, but its children are still
            // searched.
            if (f instanceof StopFragment && ((StopFragment) f).mStop != null) ids.add(((StopFragment) f).mStop.getId());
            // Children are added after their parent, which leaves the innermost visible stop last
            // in the list.
            collectStops(f.getChildFragmentManager().getFragments(), ids);
        }
    }

    private String shown() {
        List<String> ids = shownStops();
        // With no stop shown, the top activity's simple class name is returned instead, so a test
        // can compare it with an activity.
        return ids.isEmpty() ? host.top().getClass().getSimpleName() : ids.get(ids.size() - 1);
    }

    @Test
    public void tileMapShowsTheUserAndOpensAMarkersStop() throws Exception {
        tap("Map");
        assertTrue(shownStops().contains("town-map-ground"));
        tap("location=35.0020,135.0025");
        // the fountain is at the middle of the floor's GPS bounds: the middle of its 512 x 512 map
        View user = Host.find(host.root(), v -> v instanceof MarkerUserPosition && v.isShown());
        MarkerLayout.LayoutParams at = (MarkerLayout.LayoutParams) user.getLayoutParams();
        // The third argument allows the marker to sit up to one pixel away from the centre.
        assertEquals(256, at.x, 1);
        assertEquals(256, at.y, 1);
        tap("G");
        assertEquals("town-gate", shown());
    }

    /** The map list opens the maps whose markers stand for a triggered zone, and not again on each return. */
    @Test
    public void theMapListOpensTheMapsOfATriggeredZoneOnce() throws Exception {
        Trigger gate = new Trigger();                  // the gate's zone is entered
        gate.stop = TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), "town-gate");
        ((TriggeringService.TriggeringBinder) host.service(TriggeringService.class).onBind(null)).trigger(gate);
        host.settle();
        // The triggering popup is closed first, since it covers the map list.
        tap("popup_triggering_btn_close", "Ground floor", "First floor");
        assertEquals("town-city", shown());            // found through the other maps' markers
        tap("back", "back");
        assertEquals("town-map-first", shown());
    }

    @Test
    public void mapboxOpensTheStopOfATappedMarker() throws Exception {
        tap("City map");
        MapView map = (MapView) Host.find(host.root(), v -> v instanceof MapView && v.isShown());
        // The point is computed from the camera state at this moment, so it matches where the map
        // draws the fountain now.
        PointF fountain = onScreen(map, 35.0020, 135.0025);
        // A DOWN and then an UP at the same point, with no move between them, make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fountain.x, fountain.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, fountain.x, fountain.y, 0));
        host.settle();
        assertEquals("town-fountain", shown());
    }

    /** Where the map shows a position for its camera (web Mercator, 512 px tiles). */
    private static PointF onScreen(MapView map, double latitude, double longitude) {
        CameraState camera = map.getMapboxMap().getCameraState();
        // Width of the whole world in pixels at the camera's zoom: 512 times the density, doubled
        // at each zoom level; at zoom 15 on this xxhdpi screen (density 3) that is 512 × 3 × 32768
        // = 50,331,648 px.
        double world = 512 * map.getResources().getDisplayMetrics().density * Math.pow(2, camera.getZoom());
        // The offset from the camera centre, as a fraction of the world, is scaled to pixels and
        // then shifted to the view's centre; 0.0005° of longitude is 0.0005 / 360 ≈ 1.39e-6 of the
        // world, about 70 px at zoom 15.
        double x = (mercatorX(longitude) - mercatorX(camera.getCenter().longitude())) * world + map.getWidth() / 2.0;
        // Screen y grows downwards, and so does mercatorY as the latitude falls, so no sign change
        // is needed.
        double y = (mercatorY(latitude) - mercatorY(camera.getCenter().latitude())) * world + map.getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    private static double mercatorX(double longitude) {
        // Longitude -180 maps to 0, 0 to 0.5 and 180 to 1.
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        // Latitude 0 gives 0.5, and northern latitudes give less than that; the formula needs
        // latitudes strictly between -90 and 90.
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Test
    public void geocachingShowsTheDistanceThenOpensTheTargetOnArrival() throws Exception {
        tap("Stops", "Find the fountain", "location=35.0030,135.0025");
        // 0.001° of latitude is about 111 m, so the text is matched as any distance from 110 to
        // 119 m.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("11\\d m to go")));
        tap("location=35.0020,135.0025");
        assertEquals("town-fountain", shown());
    }

    @Test
    public void targetShowsItsTextAndGoesOnToItsStop() throws Exception {
        tap("Stops", "The old sign");
        assertTrue(host.texts().toString(), host.texts().contains("Frame the old shop sign, then go on."));
        tap("Next");
        assertEquals("town-gate", shown());
    }

    @Test
    public void qrCodeOpensTheStopOfTheCodeRead() throws Exception {
        tap("Stops", "Scan a code", "qrcode=SOMETHING-ELSE");
        assertTrue(host.texts().toString(), host.texts().contains("This code is not one of this tour."));
        tap("OK", "qrcode=TOWN-FOUNTAIN");
        assertEquals("town-fountain", shown());
    }

    @Test
    public void arLabelsTheStopAheadAndOpensIt() throws Exception {
        tap("Stops", "Look around", "location=35.0000,135.0025", "heading=90");
        // The fountain lies north of this position, so while facing east (heading 90) no label for
        // it may be shown.
        assertTrue(host.texts().toString(), host.texts().stream().noneMatch(t -> t.startsWith("The fountain")));
        tap("heading=0");
        // The newline after the title requires the title to be the whole first line of the label.
        View label = Host.find(host.root(), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith("The fountain\n"));
        assertTrue(host.texts().toString(), label != null);
        // The label's own click is what opens the stop; settling lets the stop's screen come up
        // before the check.
        label.performClick();
        host.settle();
        assertEquals("town-fountain", shown());
    }

    @Test
    public void arVideoWithoutLicenceKeySaysSo() throws Exception {
        tap("Map", "Ground floor", "First floor", "H", "Living poster");
        assertTrue(host.texts().toString(), host.texts().contains("The AR licence key is missing."));
    }

    @Test
    public void unityStopShowsThePlayer() throws Exception {
        tap("Map", "Ground floor", "First floor", "H", "Town in 3D");
        assertEquals("town-unity", shown());
        // The stop counts as shown only if a UnityPlayer view is also visible on the screen.
        assertTrue(Host.find(host.root(), v -> v instanceof UnityPlayer && v.isShown()) != null);
    }

    @Test
    public void alarmShowsItsMessage() throws Exception {
        tap("Stops", "Alarm");
        // The alarm opens in an activity of its own rather than in a stop fragment, so the check
        // is on the top activity.
        assertTrue(host.top() instanceof AlarmActivity);
        assertTrue(host.texts().contains("Alarm: please go to the exit."));
    }
}
