package com.aldenor.orpheodroidui.triggering;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Triggering options of a tour. They come from the tour property "tour_triggering_configuration",
 * a JSON object with the config parameters:
 * <ul>
 *     <li>"skipUpperKeycodes": keycodes above this value are never triggered;</li>
 *     <li>"chaining": when true, a keycode may only follow the allowed ones;</li>
 *     <li>"maxFirstKeycode": with chaining, the highest keycode allowed as the first trigger;</li>
 *     <li>"chainingNextAllowedKeycodes": with chaining, the keycodes allowed after a keycode,
 *     e.g. {"3": [4, 7]}; a keycode absent from it chains linearly.</li>
 * </ul>
 * A tour without the property, or no tour, has none of these restrictions.
 */
public class TriggeringConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(TriggeringConfiguration.class);

    private static final String PROPERTY_TRIGGERING_CONFIGURATION = "tour_triggering_configuration";

    /** The config parameters, as named in the tour property */
    private static class Parameters {
        /**
         * Kept as text; Gson also accepts a JSON number here, e.g. 50 gives "50".
         */
        String skipUpperKeycodes;
        /**
         * Absent from the JSON, it stays false: chaining is off by default.
         */
        boolean chaining;
        Integer maxFirstKeycode;
        /**
         * Gson turns the JSON object's string keys into Integer keys, e.g. "3" into 3.
         */
        Map<Integer, List<Integer>> chainingNextAllowedKeycodes;
    }

    /**
     * The defaults when the property is absent or invalid: no limits and no chaining.
     */
    private Parameters parameters = new Parameters();

    /**
     * Not read from the tour: false until set.
     */
    private boolean debugModeEnabled;

    public TriggeringConfiguration(Tour tour) {
        String json = TourMLManager.getInstance().getProperty(tour, PROPERTY_TRIGGERING_CONFIGURATION);
        if (json != null) {
            try {
                // fromJson gives null for empty JSON text, in which case the defaults are kept.
                Parameters parsed = new Gson().fromJson(json, Parameters.class);
                if (parsed != null)
                    parameters = parsed;
            } catch (JsonParseException e) {
                LOG.error("Invalid " + PROPERTY_TRIGGERING_CONFIGURATION + " of tour " + tour.getId(), e);
            }
        }
        // Filled here so getChainingNextAllowedKeycodes never returns null.
        if (parameters.chainingNextAllowedKeycodes == null)
            parameters.chainingNextAllowedKeycodes = new HashMap<>();
    }

    public void setDebugModeEnabled(boolean debugModeEnabled) {
        this.debugModeEnabled = debugModeEnabled;
    }

    public boolean isDebugModeEnabled() {
        return debugModeEnabled;
    }

    /**
     * @return the highest keycode that may be triggered, null when there is no limit.
     */
    public String getSkipUpperKeycodes() {
        return parameters.skipUpperKeycodes;
    }

    public boolean isChainingEnabled() {
        return parameters.chaining;
    }

    /**
     * @return the highest keycode allowed as the first trigger, null when there is no limit.
     */
    public Integer getMaxFirstKeycode() {
        return parameters.maxFirstKeycode;
    }

    /**
     * @return the keycodes allowed after each keycode; never null.
     */
    public Map<Integer, List<Integer>> getChainingNextAllowedKeycodes() {
        return parameters.chainingNextAllowedKeycodes;
    }
}
