/*
 * Keeps per-tour game progress in the default SharedPreferences and turns TourML properties into
 * scenario behaviour: visited stops, a running score, and two bag lists of collected items.
 * visitStop() is the main entry. For a stop not yet visited and not itself a bag item, it records
 * the visit, adds the stop's score and collects connected items, and BubbleManager announces each
 * gain. Lists are stored as JSON strings under keys suffixed with the tour id, and fetchList() and
 * saveList() read and rewrite them whole. Other helpers pick chaining button colours, find special
 * stops by view type, and reset or restart a tour.
 */
package com.aldenor.orpheodroidui.scenarios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.gson.Gson;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.scenarios.score.ScoreActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.map.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Support for predefined scenario stops, special attributes of tours and stops, composed activities
 * etc. Specifically limited to data already described in TourML.
 */
public class ScenarioManager {

    private static final String LOG_TAG = "ScenarioManager";

    /**
     * Intent extra set to true on the item bubble intents built in pushBubbles().
     */
    public static final String EXTRA_STACK       = "stack";
    public static final String EXTRA_NOT_VISITED = "EXTRA_NOT_VISITED";

    // keys for simple preferences
    private static final String PREF_VISITED_STOPS = "visited_stops";
    /**
     * Each prefix is joined to a tour id with an underscore, e.g. tour "t1" keeps its score under
     * "score_t1".
     */
    private static final String PREF_SCORE         = "score";
    private static final String PREF_BAG_OBJECTS   = "bag_objects";
    private static final String PREF_BAG_INDICES   = "bag_indices";

    /**
     * Chaining is on only when the tour property is exactly the string "true"; any other value
     * counts as off.
     */
    public static boolean hasChaining(Tour tour) {
        return "true".equals(TourMLManager.getInstance()
                                          .getProperty(tour,
                                                       "tour_poi_chaining"));
    }

    public static void visitStop(Context context, Tour tour, Stop stop) {
        String tourId = tour.getId();
        Log.d(LOG_TAG, "visitStop(" + tourId + ", " + stop.getId() + ")");
        // A repeat visit changes nothing, so score and items are granted once per stop until
        // resetTour() clears the list.
        if (!fetchList(context, getVisitedStopsKey(tourId)).contains(stop.getId())) {
            // Stops with a poi_bag_type are items themselves. Visiting one is not recorded and
            // grants no score or items.
            if (!isBagItem(stop)) {
                addToVisited(context, tourId, stop.getId());
                addToScore(context,
                           tour,
                           getStopScore(stop));
                //avoid add several times the same in the different fragments
                addToBagObjects(context, tour, getStopItems(tour, stop, "objet"));
                // Clue items use the "indice" bag type, while the objects above use "objet".
                addToBagIndices(context, tour, getStopItems(tour, stop, "indice"));
            }
        }
    }

    /**
     * Visits are appended in order, so the last element is the most recent stop; null when nothing
     * is recorded.
     */
    public static String getLastVisitedStopId(Context context, String tourId) {
        List<String> ids = fetchList(context, getVisitedStopsKey(tourId));
        if (ids.size() > 0) {
            return ids.get(ids.size() - 1);
        } else {
            return null;
        }
    }

    public static List<String> getVisistedStopIds(Context context, String tourId) {
        return fetchList(context, getVisitedStopsKey(tourId));
    }

    public static boolean isVisited(Context context, String tourId, String stopId) {
        return getVisistedStopIds(context, tourId).contains(stopId);
    }

    /**
     * Picks the marker whose stop has the highest index in the visit order, skipping markers
     * without a stop. indexOf gives -1 for unvisited stops, so they never beat a visited one.
     * Example: with visited [A, B, C] and markers for intro, B and X, B wins with index 1. With
     * nothing visited it returns the intro marker, or null if there is none.
     */
    public static Marker findLatestVisited(Context context,
                                           Tour tour,
                                           Collection<Marker> markers) {
        List<String> visitedStopIds   = getVisistedStopIds(context, tour.getId());
        Marker       latest           = null;
        int          latestVisitedSoFar = -1;

        for (Marker next : markers) {
            if (next.stop == null) {
                continue;
            }

            // The intro is taken as a fallback only while nothing has been chosen. Its own index
            // (-1 if unvisited) becomes the bar that later markers must beat.
            if (latest == null && isIntro(tour, next.stop.getId())) {
                // default to intro, show it's visited even if subsequent stops are
                latestVisitedSoFar = visitedStopIds.indexOf(next.stop.getId());
                latest = next;
            }

            if (visitedStopIds.indexOf(next.stop.getId()) > latestVisitedSoFar) {
                latestVisitedSoFar = visitedStopIds.indexOf(next.stop.getId());
                latest = next;
            }
        }

        return latest;
    }

    /**
     * Compares the tour's introduction keycode with this stop's keycode. Objects.equals treats two
     * nulls as equal.
     */
    public static boolean isIntro(Tour tour, String stopId) {
        String introKeyCode = TourMLManager.getInstance()
                                           .getProperty(tour,
                                                        "tour_poi_introduction_keycode");

        Stop introStop = TourMLManager.getInstance()
                                      .getStopById(tour, stopId);
        return Objects.equals(introKeyCode,
                              TourMLManager.getInstance()
                                           .getProperty(introStop,
                                                        "keycode"));
    }

    public static boolean isLatestVisited(Context context,
                                          Tour tour,
                                          String id,
                                          Collection<Marker> markers) {
        Marker latestVisited = findLatestVisited(context, tour, markers);
        // False when no marker qualifies.
        return (latestVisited != null && latestVisited.stop != null ? id.equals(latestVisited.stop.getId())
                                                                    : false);
    }

    /**
     * Clears all four stored values for the tour; the score is written as 0 rather than removed.
     */
    public static void resetTour(Context context, String tourId) {
        Log.d(LOG_TAG, "resetTour(" + tourId + ")");
        saveList(context, getVisitedStopsKey(tourId), new ArrayList<>());
        setScore(context, tourId, 0);
        saveList(context, getBagObjectsKey(tourId), new ArrayList<>());
        saveList(context, getBagIndicesKey(tourId), new ArrayList<>());
    }

    public static int getScore(Context context, String tourId) {
        return getPrefs(context).getInt(getScoreKey(tourId), 0);
    }

    public static void styleChainingButton(Context context,
                                           Tour tour,
                                           Stop stop,
                                           TextView button,
                                           Drawable background,
                                           Drawable icon) {
        // Background fallback chain: the stop property, then the theme chaining colour, then the
        // theme tour background, then the app default resource. Any entry that resolves to
        // TRANSPARENT is skipped.
        int bgColor = getFirstAvailableColor(
                getColor(TourMLManager.getInstance()
                                      .getProperty(stop, "chaining_bg_color")),
                ThemeManager.getInstance()
                            .getColor("theme_chaining_bg_color", Color.TRANSPARENT),
                ThemeManager.getInstance()
                            .getColor("theme_tour_bg_color", Color.TRANSPARENT),
                context.getResources()
                       .getColor(R.color.background_default));
        button.setBackgroundTintList(ColorStateList.valueOf(bgColor));

        // Text colour uses its own chain ending in the default text colour, and the same value
        // also tints both compound drawables below.
        int fgColor = getFirstAvailableColor(
                getColor(TourMLManager.getInstance()
                                      .getProperty(stop, "chaining_fg_color")),
                ThemeManager.getInstance()
                            .getColor("theme_chaining_fg_color", Color.TRANSPARENT),
                getColor(TourMLManager.getInstance()
                                      .getProperty(stop, "poi_color")),
                getColor(TourMLManager.getInstance()
                                      .getProperty(tour, "tour_color")),
                context.getResources()
                       .getColor(R.color.app_default_text_color));
        button.setTextColor(fgColor);

        // The icon goes on the left and background on the right, each at its intrinsic size.
        button.setCompoundDrawablesWithIntrinsicBounds(
                icon,
                null,
                background,
                null);

        TextViewCompat.setCompoundDrawableTintList(
                button,
                ColorStateList.valueOf(fgColor));
    }

    /**
     * True when a "marker" asset of the tour's map stop has a poi_reference equal to this stop's
     * id; false when the tour has no map stop.
     */
    public static boolean hasMapMarker(Tour tour, Stop stop) {
        Stop map = findMapStop(tour);
        if (map != null) {
            final Collection<Asset> assets = TourMLManager
                    .getInstance()
                    .getAssets(tour, map, "marker");
            for (Asset asset : assets) {
                String poiRef = TourMLManager
                        .getInstance()
                        .getProperty(asset, "poi_reference");
                if (stop.getId().equals(poiRef)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A stop with view "map" is preferred over one with view "mapbox".
     */
    private static Stop findMapStop(Tour tour) {
        Stop stop = findStopByType(tour, "map");
        if (stop == null) {
            stop = findStopByType(tour, "mapbox");
        }

        return stop;
    }

    public static Stop findScoreStop(Tour tour) {
        return findStopByType(tour, "score");
    }

    public static Stop findBagStop(Tour tour) {
        return findStopByType(tour, "bag");
    }

    public static List<String> getBagObjects(Context context, String tourId) {
        return fetchList(context, getBagObjectsKey(tourId));
    }

    public static List<String> getBagIndices(Context context, String tourId) {
        return fetchList(context, getBagIndicesKey(tourId));
    }



    /**
     * A tour counts as started only after more than one recorded visit, so a single visited stop
     * does not count.
     */
    public static boolean isTourStarted(Context context, String tourId) {
        return fetchList(context, getVisitedStopsKey(tourId)).size() > 1;
    }

    /**
     * Any non-empty poi_bag_type marks the stop as a collectable item.
     */
    public static boolean isBagItem(Stop stop) {
        return !TextUtils.isEmpty(TourMLManager.getInstance()
                .getProperty(stop,
                        "poi_bag_type"));
    }

    /**
     * Nothing is reset until the user confirms; the positive button calls restartTour().
     */
    public static void confirmRestartTour(Context context, Tour tour) {

        new AlertDialog.Builder(context)
                .setMessage(TranslationManager.getInstance()
                                              .getTranslationForDefaultLocale(context,
                                                                              "chaining_restart"))
                .setNegativeButton(R.string.ui_no,
                                   (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.ui_yes,
                                   (dialog, which) -> restartTour(context, tour))
                .show();
    }

    /**
     * Progress is cleared first. A ScoreActivity context is finished before the tour start is
     * requested with that same context.
     */
    private static void restartTour(Context context, Tour tour) {
        resetTour(context, tour.getId());

        TourPresenter tourPresenter = new TourPresenter();
        if (context instanceof ScoreActivity) {
            ((ScoreActivity) context).finish();
        }
        tourPresenter.startTourDirectly(context, tour, true);
    }

    /**
     * Empty input writes nothing. Otherwise the whole stored list is read, extended and rewritten.
     */
    private static void addToList(Context context, String key, Collection<String> values) {
        if (values.size() > 0) {
            List<String> items = fetchList(context, key);
            items.addAll(values);
            saveList(context, key, items);
        }
    }

    private static void setScore(Context context, String tourId, int score) {
        Log.d(LOG_TAG, "setScore(" + tourId + ", " + score + ")");
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value for the next getScore().
        getPrefs(context).edit().putInt(getScoreKey(tourId), score).apply();
    }

    private static void addToVisited(Context context, String tourId, String stopId) {
        addToList(context, getVisitedStopsKey(tourId), Collections.singleton(stopId));
    }

    private static void addToBagObjects(Context context, Tour tour, List<String> poiIds) {
        // Drops ids already in the bag so a repeat is neither stored twice nor announced again.
        // This changes the passed list in place, which getStopItems() creates fresh.
        poiIds.removeAll(getBagObjects(context, tour.getId()));

        addToList(context, getBagObjectsKey(tour.getId()), poiIds);

        pushBubbles(context, tour, poiIds, ContextCompat.getDrawable(context, R.drawable.title_bag));
    }

    private static void addToBagIndices(Context context, Tour tour, List<String> poiIds) {
        poiIds.removeAll(getBagIndices(context, tour.getId()));

        addToList(context, getBagIndicesKey(tour.getId()), poiIds);

        pushBubbles(context,
                    tour,
                    poiIds,
                    ContextCompat.getDrawable(context, R.drawable.title_clue));
    }

    /**
     * A bubble is pushed only for items whose stop has an "image" asset, and only after that
     * bitmap has loaded. The bubble shows the given bag icon, and a tap opens the item stop's
     * activity with EXTRA_STACK set. The context must be an Activity, as the callback casts it.
     */
    private static void pushBubbles(Context context, Tour tour, List<String> poiIds, Drawable bubbleIcon) {
        for (String id : poiIds) {
            Stop poi = TourMLManager.getInstance().getStopById(tour, id);
            Asset icon = TourMLManager.getInstance().getAsset(tour, poi, "image");

            if (icon != null) {
                AssetPresenter.INSTANCE.loadBitmap(new DataFilesPersistence(context),
                                                   context,
                                                   icon,
                                                   image -> {
                                                       Intent intent = StopFactory.stopActivityIntent((Activity) context,
                                                                                                      poi);

                                                       intent.putExtra(EXTRA_STACK, true);

                                                       BubbleManager.instance
                                                               .push(context,
                                                                     poi.getTitle(),
                                                                     bubbleIcon,
                                                                     intent);
                                                   });
            }
        }
    }

    /**
     * A zero increment is ignored entirely, while negative ones are stored and announced. The
     * bubble shows the increment rather than the new total and opens the tour's score stop, so the
     * tour needs a stop whose view is "score".
     */
    public static void addToScore(Context context, Tour tour, int score) {
        String tourId = tour.getId();
        Log.d(LOG_TAG, "addToScore(" + tourId + ", " + score + ")");
        if (score != 0) {
            setScore(context, tourId, getScore(context, tourId) + score);

            Drawable icon = ContextCompat.getDrawable(context, R.drawable.bubble_score);

            Stop scoreStop = findScoreStop(tour);
            Intent intent = ScoreActivity.createIntent(context, scoreStop.getId());

            BubbleManager.instance.push(context,
                                        formatScore(scoreStop, score),
                                        icon,
                                        intent);
        }
    }

    /**
     * Chooses the unit by score: 1 or less uses score_unit, and anything higher uses
     * score_unit_plural or else score_unit plus "s". Example with unit "point" and no plural: 1
     * gives "1 point" and 3 gives "3 points". With no unit at all, 3 gives "3 " with a trailing
     * space.
     */
    public static String formatScore(Stop scoreStop, int score) {
        TourMLManager tml = TourMLManager.getInstance();
        final String desc_unit;
        final String desc_unit_plural;
        String unit = null;
        if (score <= 1) {
            desc_unit = tml.getProperty(
                    scoreStop,
                    "score_unit");
            if (desc_unit != null) {
                unit = desc_unit;
            } else {
                unit = "";
            }
        } else {
            desc_unit_plural = tml.getProperty(
                    scoreStop,
                    "score_unit_plural");
            if (desc_unit_plural != null) {
                unit = desc_unit_plural;
            } else {
                desc_unit = tml.getProperty(
                        scoreStop,
                        "score_unit");
                if (desc_unit != null) {
                    unit = desc_unit + "s";
                } else {
                    unit = "";
                }
            }
        }
        return String.format("%d %s", score, unit);
    }

    /**
     * A missing key gives a null string, which Gson turns into a null list, so an empty mutable
     * list is returned instead.
     */
    private static List<String> fetchList(Context context, String key) {
        String stringValue = getPrefs(context).getString(key, null);
        List list = new Gson().fromJson(stringValue, List.class);

        if (list != null) {
            return list;
        }
        return new ArrayList<>();
    }

    private static void saveList(Context context, String key, List<String> value) {
        getPrefs(context).edit().putString(key, new Gson().toJson(value)).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String getVisitedStopsKey(String tourId) {
        return PREF_VISITED_STOPS + "_" + tourId;
    }

    private static String getScoreKey(String tourId) {
        return PREF_SCORE + "_" + tourId;
    }

    private static String getBagObjectsKey(String tourId) {
        return PREF_BAG_OBJECTS + "_" + tourId;
    }

    private static String getBagIndicesKey(String tourId) {
        return PREF_BAG_INDICES + "_" + tourId;
    }

    /**
     * Reads the colour as a decimal integer, not a hex string. Empty, unparsable or zero-alpha
     * values all become TRANSPARENT so getFirstAvailableColor() skips them. For example,
     * "-16777216" (alpha 255) is kept and "16711680" (alpha 0) is not.
     */
    private static int getColor(String property) {
        if (TextUtils.isEmpty(property)) {
            return Color.TRANSPARENT;
        } else {
            int parsed;
            try {
                parsed = Integer.parseInt(property);
                if (Color.alpha(parsed) == 0) {
                    return Color.TRANSPARENT;
                } else {
                    return parsed;
                }
            } catch (NumberFormatException ex) {
                return Color.TRANSPARENT;
            }
        }
    }


    /**
     * Returns the first option that is not TRANSPARENT, or TRANSPARENT if every option is.
     */
    private static int getFirstAvailableColor(int... options) {
        for (int next : options) {
            if (next != Color.TRANSPARENT) {
                return next;
            }
        }
        return Color.TRANSPARENT;
    }

    /**
     * A missing or non-numeric poi_score means 0, which addToScore() ignores.
     */
    private static int getStopScore(Stop poi) {
        String val = TourMLManager.getInstance()
                .getProperty(poi, "poi_score");

        if (val != null) {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException err) {
                Log.w(LOG_TAG, "Failed to parse score", err);
            }
        }

        return 0;
    }

    /**
     * Follows the tour's connections out of this stop, matching the source id while ignoring case.
     * It keeps destination stops whose poi_bag_type equals itemType, in connection order and
     * without duplicates.
     */
    private static List<String> getStopItems(Tour tour, Stop poi, String itemType) {
        TourMLManager tml = TourMLManager.getInstance();
        List<String> items = new ArrayList<>();

        for (Connection con : tour.getConnectionList()) {
            if (con.getSrcId().equalsIgnoreCase(poi.getId())) {
                Stop objPOI = tml.getStopById(tour, con.getDestId());
                if (objPOI != null &&
                    TextUtils.equals(tml.getProperty(objPOI,
                                                     "poi_bag_type"),
                                     itemType) &&
                    !items.contains(objPOI.getId())) {
                    items.add(objPOI.getId());
                }
            }
        }

        return items;
    }

    /**
     * Returns the first stop whose view matches type while ignoring case, or null if none does.
     */
    private static Stop findStopByType(Tour tour, String type) {
        for (Stop next : tour.getStopList()) {
            if (next.getView().equalsIgnoreCase(type)) {
                return next;
            }
        }
        return null;
    }
}
