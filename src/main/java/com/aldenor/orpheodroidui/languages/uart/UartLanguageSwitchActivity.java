/*
 * Shows a transition screen that applies a requested language and then opens a tour or the next
 * screen. onCreate reads a required locale and an optional tour ref ID from the intent and matches
 * the locale against the current TourML application's languages. It applies the matching language
 * app-wide and then loads the given tour, the only visible tour for that locale, or the home or
 * next screen. Tour data is read on a background thread, and the main-thread handler runs the
 * delayed navigation. Failures leave the screen open with an error message.
 */
package com.aldenor.orpheodroidui.languages.uart;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.ClassUtils;

import java.util.ArrayList;
import java.util.List;

public class UartLanguageSwitchActivity extends AppCompatActivity {
    private static final String LOG_TAG = UartLanguageSwitchActivity.class.getSimpleName();

    /**
     * Extra keys shared by startActivity and onCreate; the locale is required, the tour ref ID may
     * be absent.
     */
    private static final String EXTRA_LOCALE = "LOCALE";
    private static final String EXTRA_TOUR_REF_ID = "TOUR_REF_ID";

    /**
     * Set in onCreate and read by findLanguage, getLanguageTours and loadTour, so those run only
     * after the null check there.
     */
    private Application application;
    /**
     * Bound to the thread that constructs the activity, so the delayed posts in showToursScreen
     * and startTour run there even when startTour is reached from the loader thread.
     */
    private final Handler handler = new Handler();

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-activity context such as the application
     * object; a null tourRefId makes onCreate pick the tour.
     */
    public static void startActivity(Context context, String locale, String tourRefId) {
        Intent intent = new Intent(context, UartLanguageSwitchActivity.class);
        intent.putExtra(EXTRA_LOCALE, locale);
        intent.putExtra(EXTRA_TOUR_REF_ID, tourRefId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.language_switch_activity);

        application = TourMLManager.getInstance().getCurrentApplication();
        if (application == null) {
            Log.w(LOG_TAG, "Application not loaded");
            finish();
            return;
        }

        String locale = getIntent().getStringExtra(EXTRA_LOCALE);
        if (locale == null) {
            Log.w(LOG_TAG, "Locale is mandatory");
            finish();
            return;
        }
        // The raw locale code is shown until loadLanguage replaces it; for "fr" the drawable
        // sought is "flag_fr", and getIdentifier returns 0 when none exists, leaving the image
        // unchanged.
        TextView textView = findViewById(R.id.switch_language);
        textView.setText(locale);
        ImageView image = findViewById(R.id.switch_flag);
        int id = getResources().getIdentifier("flag_" + locale, "drawable", getPackageName());
        if (id != 0) {
            image.setImageResource(id);
        }

        // An unknown locale stops here with an error shown, so no language is applied and no tour
        // is loaded.
        final Language language = findLanguage(locale);
        if (language == null) {
            showError("No language found for '" + locale + "'");
            return;
        }
        loadLanguage(language);

        final String tourRefId = getIntent().getStringExtra(EXTRA_TOUR_REF_ID);
        if (tourRefId == null) {
            List<TourRef> tours = getLanguageTours(locale);
            Log.d(LOG_TAG, "Tour not provided => found " + tours.size() + " tours for locale '" + locale + "'");
            // Exactly one visible tour is opened directly; zero or several go to the tour
            // selection screen.
            if (tours.size() == 1) {
                loadTour(tours.get(0).getId());
            } else {
                showToursScreen();
            }
        } else {
            Log.d(LOG_TAG, "Tour provided: " + tourRefId);
            loadTour(tourRefId);
        }
    }

    /**
     * Returns the first language whose code equals locale exactly (case-sensitive), or null.
     */
    private Language findLanguage(String locale) {
        Log.d(LOG_TAG, "loadLanguage(" + locale + ")");

        List<Language> languages = application.getApplicationMetadata().getLanguageList();
        for (Language language: languages) {
            if (language.getLang().equals(locale)) {
                return language;
            }
        }

        return null;
    }

    /**
     * Applies the language and locale to the application object and, when languages_save_selection
     * is true, stores the code under "languages_locale"; apply() writes asynchronously.
     */
    private void loadLanguage(final Language language) {
        Log.d(LOG_TAG, "loadLanguage(" + language + ")");

        TextView textView = findViewById(R.id.switch_language);
        textView.setText(language.getValue());

        ((BrateriaApplication) getApplicationContext()).setLanguage(language);
        ((BrateriaApplication) getApplicationContext()).updateLocaleLanguage(language.getLang());
        if (getResources().getBoolean(R.bool.languages_save_selection)) {
            SharedPreferences prefs = getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("languages_locale", language.getLang());
            editor.apply();
        }
    }

    /**
     * Keeps tour refs in this locale unless their ID is in tours_skip_tour_ids or
     * tour_hide_from_default_list parses as true (case-insensitive "true"); refs without
     * properties are kept.
     */
    private List<TourRef> getLanguageTours(String locale) {
        String[] skipTourIds = getResources().getStringArray(R.array.tours_skip_tour_ids);
        List<TourRef> tourRefList = new ArrayList<>();
        for (TourRef tourRef: application.getTourRefList()) {
            if (tourRef.getLang().equals(locale)) {
                boolean skip = false;
                for (String skipTourId: skipTourIds) {
                    if (skipTourId != null && skipTourId.equals(tourRef.getId())) {
                        skip = true;
                    }
                }
                if (!skip) {
                    if (tourRef.getPropertySet() != null && tourRef.getPropertySet().getList() != null) {
                        boolean add = true;
                        for (Property property : tourRef.getPropertySet().getList()) {
                            if (property.getName().equals("tour_hide_from_default_list") && Boolean.parseBoolean(property.getProperty())) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            tourRefList.add(tourRef);
                        }
                    } else {
                        tourRefList.add(tourRef);
                    }
                }
            }
        }
        return tourRefList;
    }

    private void showToursScreen() {
        // Waits 300 ms, then opens the intent_home class if the application has a home, else
        // intent_languages_next_activity, clearing the task; an unresolved class name leaves this
        // screen up.
        handler.postDelayed(() -> {
            Application application = TourMLManager.getInstance().getCurrentApplication();
            if (TourMLManager.getInstance().hasHome(application)) {
                String className = getResources().getString(R.string.intent_home);
                Class<?> cls = ClassUtils.getClassFromClassName(className);
                if (cls != null) {
                    Intent intent = new Intent(this, cls);
                    ActivityUtils.startActivityClearTask(this, intent);
                }
            } else {
                String className = getResources().getString(R.string.intent_languages_next_activity);
                Class<?> cls = ClassUtils.getClassFromClassName(className);
                if (cls != null) {
                    Intent intent = new Intent(this, cls);
                    ActivityUtils.startActivityClearTask(this, intent);
                }
            }
        }, 300);
    }

    private void loadTour(final String tourRefId) {
        Log.d(LOG_TAG, "loadTour(" + tourRefId + ")");

        TourRef tourRef = TourMLManager.getInstance().getTourRef(application, tourRefId);
        if (tourRef == null) {
            showError("Tour not found: '" + tourRefId + "'");
            return;
        }

        TextView textView = findViewById(R.id.switch_tour_title);
        textView.setText(tourRef.getTitle());

        // Tour data is read on a new thread so file access stays off the main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                new DataFilesPersistence(UartLanguageSwitchActivity.this).getTourById(tourRefId, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadTour(Tour tour) {
                        // The load can finish after this screen is finishing or destroyed; the
                        // checks skip navigation and view updates then.
                        if (!isFinishing() && !isDestroyed()) {
                            startTour(tour);
                        }
                    }
                    @Override
                    public void onFailure(final Throwable cause) {
                        if (!isFinishing() && !isDestroyed()) {
                            // The failure can arrive on the loader thread, so the error is posted
                            // to the UI thread before touching views.
                            runOnUiThread(() -> showError("Tour data not available locally"));
                        }
                    }
                });
            }
        };
        thread.start();
    }

    private void showError(String message) {
        findViewById(R.id.switch_progress).setVisibility(View.GONE);

        TextView textView = findViewById(R.id.switch_error_msg);
        textView.setText(message);
    }

    /**
     * After 300 ms, opens the detail screen if the tour has tour_display_tour_details, otherwise
     * starts it directly, then finishes this activity.
     */
    private void startTour(Tour tour) {
        handler.postDelayed(() -> {
            TourPresenter tourPresenter = new TourPresenter();
            if (TourMLManager.getInstance().isProperty(tour, "tour_display_tour_details")) {
                Log.d(LOG_TAG, "startTour(" + tour + ") => startTourActivity");
                tourPresenter.startTourActivity(UartLanguageSwitchActivity.this, tour.getId());
            } else {
                Log.d(LOG_TAG, "startTour(" + tour + ") => startTourDirectly");
                tourPresenter.startTourDirectly(UartLanguageSwitchActivity.this, tour);
            }
            finish();
        }, 300);
    }
}
