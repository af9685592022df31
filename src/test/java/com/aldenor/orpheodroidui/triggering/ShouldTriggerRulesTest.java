package com.aldenor.orpheodroidui.triggering;

import static org.junit.Assert.assertEquals;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import jp.go.selrivia.iha.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

/**
 * Whether the triggering service lets a trigger play its stop (DefaultShouldTriggerStrategy
 * with the app's settings: no trigger while a stop plays, none for a trigger without stop).
 */
@RunWith(RobolectricTestRunner.class)
public class ShouldTriggerRulesTest {

    private TriggeringService service;
    private Tour tour;

    /** A tour document with these metadata properties and stops. */
    static Tour tour(String properties, String... stops) throws Exception {
        // Persister parses the document into the model, and the tour's metadata properties set the
        // rules each test checks.
        return new Persister().read(Tour.class, "<tourml:Tour xmlns:tourml=\"http://tapintomuseums.org/TourML\" tourml:id=\"t\" tourml:lang=\"en\">"
                + "<tourml:TourMetadata><tourml:PropertySet>" + properties + "</tourml:PropertySet></tourml:TourMetadata>"
                + String.join("", stops) + "</tourml:Tour>");
    }

    /** A stop "s<keycode>" of that keycode and these properties. */
    static String stop(int keycode, String view, String... properties) {
        // getStopByKeycode matches the keycode property, and the id "s<keycode>" is what observers
        // see as stop.getId().
        return "<tourml:Stop tourml:id=\"s" + keycode + "\" tourml:view=\"" + view + "\"><tourml:Title>Stop " + keycode + "</tourml:Title><tourml:PropertySet>"
                + property("keycode", keycode) + String.join("", properties) + "</tourml:PropertySet></tourml:Stop>";
    }

    static String property(String name, Object value) {
        return "<tourml:Property tourml:name=\"" + name + "\">" + value + "</tourml:Property>";
    }

    /** The tour becomes the current one, as the tour's menu hands it to the service. */
    static void play(TriggeringService service, Tour tour) {
        TourMLManager.getInstance().setCurrentTour(tour, RuntimeEnvironment.getApplication());
        // No stop is current at the start, because any current stop makes every trigger refused.
        TourMLManager.getInstance().setCurrentStop(null);
        ((TriggeringService.TriggeringBinder) service.onBind(null)).resetTour(tour);
    }

    @Before
    public void setUp() throws Exception {
        // Host builds the service as the app would, and each test then installs its own tour
        // through play.
        service = new Host().service(TriggeringService.class);
    }

    /** Asks for the stops of these keycodes in turn, as a manager does: the ones played, "-" for a refusal. */
    private String ask(int... keycodes) {
        StringBuilder played = new StringBuilder();
        for (int keycode : keycodes) {
            Trigger trigger = new Trigger();
            trigger.keycode = keycode;
            // This is null for a keycode with no stop, as 9 below, and such a trigger is refused.
            trigger.stop = TourMLManager.getInstance().getStopByKeycode(tour, keycode);
            if (service.shouldTrigger(trigger)) {
                // Only an accepted trigger is played, as a manager does, so the once-only rule
                // sees only stops played here.
                service.trigger(trigger);
                played.append(keycode);
            } else {
                played.append('-');
            }
        }
        return played.toString();
    }

    private void play(String properties, String... stops) throws Exception {
        tour = tour(properties, stops);
        play(service, tour);
    }

    @Test
    public void aStopIsTriggeredOnceOnlyWhenTheTourSaysSo() throws Exception {
        play("", stop(1, "Poi HTML"), stop(2, "Poi HTML"));
        // Without the property, a stop plays again each time it is asked for.
        assertEquals("1212", ask(1, 2, 1, 2));

        play(property("tour_trigger_only_once", true), stop(1, "Poi HTML"), stop(2, "Poi HTML"));
        assertEquals("12--", ask(1, 2, 1, 2));
        // A new start of the tour forgets them
        play(service, tour);
        // Resetting the same tour forgets which stops have played, so stop 1 plays again.
        assertEquals("1", ask(1));
    }

    @Test
    public void theTourConfigurationLimitsAndChainsTheKeycodes() throws Exception {
        String[] stops = {stop(1, "Poi HTML"), stop(2, "Poi HTML"), stop(3, "Poi HTML"), stop(4, "Poi HTML"), stop(5, "Poi HTML")};
        // With skipUpperKeycodes 3, keycodes above 3 are refused while 3 and below play.
        play(property("tour_triggering_configuration", "{\"skipUpperKeycodes\": \"3\"}"), stops);
        assertEquals("3-1", ask(3, 4, 1));

        // The first at most 2, then the next keycode, or after 3 the ones listed
        play(property("tour_triggering_configuration",
                "{\"chaining\": true, \"maxFirstKeycode\": 2, \"chainingNextAllowedKeycodes\": {\"3\": [5, 1]}}"), stops);
        // Worked through: 3 is refused as first (above 2), then 1 plays, 3 is not next after 1, 2
        // and 3 follow in turn, 4 is not listed after 3, and 1 is.
        assertEquals("-1-23-1", ask(3, 1, 3, 2, 3, 4, 1));
    }

    @Test
    public void theTourOrTheStopCanRefuseTriggeringButNotAnAlarm() throws Exception {
        play(property("tour_no_triggering", true), stop(1, "Poi HTML"), stop(2, "Poi ALARM"));
        // An ALARM stop plays even when the tour refuses triggering.
        assertEquals("-2", ask(1, 2));

        play("", stop(1, "Poi HTML", property("poi_no_triggering", true)), stop(2, "Poi HTML"));
        // Keycode 9 has no stop, so it is refused.
        assertEquals("-2-", ask(1, 2, 9));
    }

    @Test
    public void nothingIsTriggeredWhileAStopPlays() throws Exception {
        play("", stop(1, "Poi HTML"), stop(2, "Poi HTML"));
        // Stop 2 is current, and it refuses both keycodes, its own included.
        TourMLManager.getInstance().setCurrentStop(tour.getStopList().get(1));
        assertEquals("--", ask(1, 2));
        TourMLManager.getInstance().setCurrentStop(null);
        assertEquals("12", ask(1, 2));
    }
}
