/*
 * Shows the application's languages as a list and moves to the next screen once one is chosen.
 * initActivity wires the views, a slide-in layout animation and the click listener, then asks the
 * persistence layer for the application. The persistence callback forwards it to
 * onSuccessLoadApplication, which fills and reorders the languages field, binds the adapter and
 * may choose a language without user input. startNextActivity stores the choice in the application
 * object, and in shared preferences if that option is on, then launches the home or configured
 * next activity and the theme's intro tour. The nested adapter draws each row with a name, a flag
 * and theme colors.
 */
package com.aldenor.orpheodroidui.languages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.managers.DataIntegrityManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.aldenor.orpheodroidutils.Color;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity displaying the list of languages from a Visioguide
 */
public class LanguagesActivity extends NavigationViewActivity implements DataIntegrityManager.DataIntegrityCallback {

    private static final String TAG = "LanguagesActivity";


    private ListView list;
    private ImageView background;

    /**
     * Stays empty until onSuccessLoadApplication replaces it with the loaded application's list;
     * the click listener and the adapter both index into whichever list object is current.
     */
    protected List<Language> languages = new ArrayList<>();

    protected SharedPreferences mPrefs;
    protected IDataPersistence dataPersistence;

    /**
     * Set when the launching intent carries the languages_force_display extra, and it turns off
     * every automatic selection in onSuccessLoadApplication so the list is always shown.
     */
    private boolean forceDisplayLanguages = false;


    @Override
    protected void initActivity(Application currentApplication, Bundle savedInstanceState) {
        setContentView(R.layout.languages);
        // The same preferences hold the languages_locale code written by startNextActivity and
        // read back for auto-selection.
        mPrefs = getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
        dataPersistence = new DataFilesPersistence(this);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.languages_layout);
        background = (ImageView) findViewById(R.id.languages_background);
        list = (ListView) findViewById(R.id.languages_list);

        initNavigationView(R.id.navigation_view, R.id.drawer_layout);

        if (getIntent() != null && getIntent().hasExtra("languages_force_display")) {
            forceDisplayLanguages = true;
        }

        // No home or menu button for Languages screen
        actionBar.displayHome(false);
        actionBar.displayMenu(false);


        TranslationManager translationManager = TranslationManager.getInstance();
        String applicationId = translationManager.getTranslationForDefaultLocale(getApplicationContext(), "application_id");
        String[] uris = this.getResources().getStringArray(R.array.default_server_uris);
        // The scan action is shown when no application id is translated for the default locale, or
        // when no default server URI is configured.
        if (applicationId == null || applicationId.length() == 0 || uris.length == 0) {
            actionBar.displayScan(true);
        }

        // Defaults to white
        layout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_language_bg_color", -1));

        // Each row slides in from one parent width to the right to its place over 300 ms. The 0.5
        // delay is a fraction of that duration, so each row starts 150 ms after the one before it.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(300);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        list.setLayoutAnimation(controller);

        // The position indexes the languages field, which is the same list object given to the
        // adapter once the application is loaded.
        list.setOnItemClickListener(
                (parent, view, position, id) -> startNextActivity(languages.get(position)));

        // The list has no adapter until this handler forwards the loaded application to this
        // activity's onSuccessLoadApplication.
        dataPersistence.getApplicationById(AppId.getApplicationID(this),
                new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadApplication(Application application) {
                        LanguagesActivity.this.onSuccessLoadApplication(application);
                    }

                });
    }

    @Override
    protected void updateBackButtonVisibility() {
        // The back button stays hidden on this screen whatever the navigation state.
        actionBar.displayBack(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateActionBarTitle();

        AnalyticsManager.sendScreenView(this,
                getResources().getString(R.string.analytics_screen_languages),
                this.getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the chosen language is stored in the application object before the next
     * screen starts, and before startIntroTourIfNeeded reads it back through getLanguage.
     */
    protected void startNextActivity(Language language) {
        Log.d(TAG, "selected language = " + language.getLang());

        ((BrateriaApplication) getApplicationContext()).setLanguage(language);

        ((BrateriaApplication) getApplicationContext()).updateLocaleLanguage(language.getLang());

        // The saved code is what onSuccessLoadApplication later compares against to pick the same
        // language again.
        if (getResources().getBoolean(R.bool.languages_save_selection)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("languages_locale", language.getLang());
            editor.apply();
        }

        TourMLManager tourMLManager = TourMLManager.getInstance();
        Application currentApplication = tourMLManager.getCurrentApplication();


        if (tourMLManager.hasHome(currentApplication)) {
            String home = getResources().getString(R.string.intent_home);
            Class<?> homeClass = ClassUtils.getClassFromClassName(home);

            // If the class name resource can't be resolved, the method returns here, so neither
            // navigation nor the intro tour happens.
            if (homeClass == null) {
                return;
            }

            // In visioguide mode the activity is started through
            // ActivityUtils.startActivityClearTask; otherwise a plain startActivity stacks it
            // above this screen.
            if (VisioguideManager.isVisioguide(LanguagesActivity.this)) {
                ActivityUtils.startActivityClearTask(
                        LanguagesActivity.this, new Intent(LanguagesActivity.this, homeClass));
            } else {
                startActivity(new Intent(LanguagesActivity.this, homeClass));
            }
        } else {
            // Go to next activity
            String nextActivityClassName = getResources().getString(R.string.intent_languages_next_activity);
            Class<?> classNextActivity = ClassUtils.getClassFromClassName(nextActivityClassName);
            if (classNextActivity == null) {
                return;
            }

            if (VisioguideManager.isVisioguide(LanguagesActivity.this)) {
                ActivityUtils.startActivityClearTask(
                        LanguagesActivity.this, new Intent(LanguagesActivity.this, classNextActivity));
            } else {
                startActivity(new Intent(LanguagesActivity.this, classNextActivity));
            }
        }



        // Tour Intro
        startIntroTourIfNeeded();
    }

    /**
     * Start the intro tour specified in the theme options. Has no effect if no intro tour
     * specified or if the tour isn't available with the current language.
     **/
    protected void startIntroTourIfNeeded() {
        // The theme index selects the candidate tour refs. The chosen one is the first whose id
        // ends with "-" plus the current language code: for lang "fr", "intro-fr" matches and
        // "intro-en" does not.
        Integer tourIndex = ThemeManager.getInstance().getProperty("theme_intro_tour_index");
        if (tourIndex != null) {
            List<TourRef> tourRefList = TourMLManager.getInstance().getTourRefByIndex(tourIndex);

            // Reads the language that startNextActivity set just before calling this method.
            String lang = ((BrateriaApplication) getApplication()).getLanguage().getLang();
            TourRef introTour = null;
            for (TourRef tourRef : tourRefList) {
                if (tourRef.getId() != null && tourRef.getId().endsWith("-" + lang)) {
                    introTour = tourRef;
                    break;
                }
            }

            if (introTour != null) {
                //If VisioguideManager, always display intro tour, otherwise, display only if theme property theme_tour_intro_open_once:
                // - Not set -> always display
                // - Set -> display only if not open
                if (VisioguideManager.isVisioguide(this) ||
                        !ThemeManager.getInstance().isProperty("theme_tour_intro_open_once") ||
                        !TourMLManager.getInstance().isTourOpened(introTour, this)) {
                    TourPresenter presenter = new TourPresenter();
                    presenter.startTourDirectly(this, introTour);
                }
            }
        }
    }

    /**
     * Reorders languages in place from the languages_custom_order string resource, a JSON object
     * mapping target positions to language codes. Keys are processed in sorted order, and each one
     * moves its language to that index, so later moves can shift earlier ones. For example,
     * {"0":"fr","1":"de"} on [en, de, fr]: fr moves to 0, giving [fr, en, de], then de moves to 1,
     * giving [fr, de, en].
     */
    protected void sortLanguages() {
        String languages_custom_order_json = getString(R.string.languages_custom_order);
        Map<String, String> languages_custom_order_map = null;
        try {
            // Malformed JSON leaves the map null, and the list keeps its loaded order.
            languages_custom_order_map = new Gson().fromJson(languages_custom_order_json, Map.class);
        }
        catch (JsonParseException e) {
        }

        if(languages_custom_order_map != null) {
            List<String> orderList = new ArrayList<>(languages_custom_order_map.keySet());
            // The sort is by string, so a key "10" is handled before "2".
            Collections.sort(orderList);

            for (String key : orderList) {
                int langIndex = -1;

                //Search index of lang in list
                for (int i = 0; i < languages.size(); i++) {
                    // Codes match case-insensitively. A code that is not in the list leaves
                    // langIndex at -1, and that key is skipped.
                    if (languages.get(i).getLang().equalsIgnoreCase(languages_custom_order_map.get(key))) {
                        langIndex = i;
                        break;
                    }
                }

                int index = -1;
                try {
                    // A non-numeric key leaves index at -1, which the range check below rejects.
                    index = Integer.parseInt(key);
                }
                catch (NumberFormatException e) {
                }

                //Move element to its custom position in list
                if (langIndex != -1 && index >= 0 && index <= languages.size() - 1) {
                    // Removing first and then inserting keeps the list size unchanged, so an index
                    // that passed the bound check is still valid for add.
                    Language lang = languages.remove(langIndex);
                    languages.add(index, lang);
                }
            }
        }
    }

    /**
     * The loaded application may be null; in that case only the optional integrity check runs and
     * the list gets no adapter.
     */
    protected void onSuccessLoadApplication(Application currentApplication) {
        // Start data integrity test if required
        if(getResources().getBoolean(R.bool.touch1)){
            // This activity is passed as the callback, so a failed check ends in
            // onDataIntegrityFailed, which turns the action bar red.
            DataIntegrityManager dim = new DataIntegrityManager(this, this);
            dim.checkDataIntegrity(currentApplication);
        }

        if (currentApplication != null) {

            // Image
            String imageUri = ThemeManager.getInstance().getAssetUri("theme_language_bg_image");

            if (!TextUtils.isEmpty(imageUri)) {
                AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, imageUri, background);
            }


            if (currentApplication.getApplicationMetadata() != null) {
                // The field is replaced by the metadata's list, so the sorting and the adapter
                // below work on that list object. Without metadata, the initial empty list is
                // shown.
                languages = currentApplication.getApplicationMetadata().getLanguageList();

                sortLanguages();
            }

            // Completing the list of languages
            MyListAdapter adapter = new MyListAdapter(LanguagesActivity.this, languages);
            list.setAdapter(adapter);

            // Auto-selection order is: a single language, if that option is on; then the saved
            // code; then the resource-controlled check on tour languages. Each path calls
            // startNextActivity at most once, because of its break.
            if (!forceDisplayLanguages && languages != null) {
                if (languages.size() == 1 && getResources().getBoolean(R.bool.languages_auto_select_if_only_one_language)) {
                    // The next screen starts right after the adapter is set, so the list may never
                    // be seen.
                    startNextActivity(languages.get(0));
                } else {
                    // Language autoselection
                    String lang = mPrefs.getString("languages_locale", null);
                    // This branch needs both the save option and a stored code. If the stored code
                    // no longer appears in the list, nothing is selected and the else-if branch
                    // below is not tried.
                    if (getResources().getBoolean(R.bool.languages_save_selection) &&
                            lang != null) {
                        for (Language language : languages) {
                            if (language.getLang().equals(lang)) {
                                startNextActivity(language);
                                break;
                            }
                        }
                    } else if (getResources().getBoolean(R.bool.languages_auto_select_depending_on_device_locale)) {
                        // This branch reselects the language already held by the application
                        // object, but only when some tour ref carries that language code; without
                        // tour refs the method returns.
                        if (currentApplication.getTourRefList() == null) {
                            return;
                        }

                        for (TourRef tourRef : currentApplication.getTourRefList()) {
                            if (tourRef.getLang().equals(((BrateriaApplication)
                                    getApplicationContext()).getLanguage().getLang())) {
                                startNextActivity(((BrateriaApplication) getApplication()).getLanguage());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Called from onResume. It uses the theme logo as the title image when one is set, blanking
     * the text title; otherwise it shows the translated title_languages text.
     */
    protected void updateActionBarTitle() {
        String imageUri = ThemeManager.getInstance().getAssetUri("theme_actionbar_logo");
        if (!TextUtils.isEmpty(imageUri)) {
            actionBar.setTitle("");
            AssetPresenter.INSTANCE
                    .loadBitmapInto(dataPersistence, imageUri, actionBar.getTitleImageView());
        } else {
            actionBar.setTitle(TranslationManager.getInstance()
                    .getTranslationForDefaultLocale(getApplicationContext(), "title_languages"));
        }
    }

    @Override
    public void onDataIntegrityFailed() {
        // Uses the AppCompat support action bar, not the actionBar field, and sets its custom view
        // background to opaque red (0xFFFF0000).
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Red
            actionBar.getCustomView().setBackgroundColor(0xFFFF0000);
        }
    }

    /**
     * Keeps a reference to the given list rather than a copy, so changes made to that list appear
     * when the rows are redrawn.
     */
    public static class MyListAdapter extends BaseAdapter {
        protected List<Language> languages;
        /**
         * True when any language lacks a flag_<code> drawable. In that case flags are hidden in
         * every row and the names are centered.
         */
        private boolean flagMissing;

        MyListAdapter(final Context context, List<Language> languagesList) {
            languages = languagesList;

            flagMissing = false;
            for (Language lang : languagesList) {
                int flagId = context.getResources().getIdentifier("flag_" + lang.getLang(), "drawable", context.getPackageName());
                if (flagId == 0) {
                    flagMissing = true;
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Language getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LinearLayout container;
            ImageView flagImageView;
            BrateriaTextView languageItem;

            // Child views are cached as keyed tags on the inflated container, so recycled rows
            // skip the lookups and the text-size setup.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                container = (LinearLayout) inflater.
                        inflate(R.layout.languages_item, parent, false);


                flagImageView = container.findViewById(R.id.languages_item_image);

                languageItem = container.findViewById(R.id.languages_item_text);
                languageItem.setTextSize(FontSize.H6);

                container.setTag(R.id.languages_item_image, flagImageView);
                container.setTag(R.id.languages_item_text, languageItem);
            } else {
                container = (LinearLayout) view;

                flagImageView = (ImageView) container.getTag(R.id.languages_item_image);
                languageItem = (BrateriaTextView) container.getTag(R.id.languages_item_text);
            }

            languageItem.setText(getLanguageName(parent.getContext(), languages.get(position)));

            String flagUri = languages.get(position).getUri();
            // The flag source is chosen in this order: hidden when any flag is missing or flags
            // are turned off; then the language's URI, loaded with Picasso; then the flag_<code>
            // drawable, falling back to flag_en.
            if (flagMissing || parent.getResources().getBoolean(R.bool.languages_hide_flags)) {
                flagImageView.setVisibility(View.GONE);
                languageItem.setGravity(Gravity.CENTER);

            } else if (flagUri != null) {
                Picasso.get().load(languages.get(position).getUri()).into(flagImageView);

            }
            else {
                String filename = languages.get(position).getLang();
                // A null code leaves whatever image a recycled row last showed.
                if (filename != null) {
                    int flagId = parent.getResources().getIdentifier("flag_" + filename, "drawable", parent.getContext().getPackageName());
                    if (flagId != 0) {
                        flagImageView.setImageResource(flagId);
                    } else { //In case no flag is available for this language
                        flagImageView.setImageResource(R.drawable.flag_en);
                    }
                }
            }

            // Theme colors are applied on every bind; when a property is unset, a recycled row
            // keeps the color it already had.
            Integer languageItemTextColor = ThemeManager.getInstance().getProperty("theme_languageitem_text_color");
            if (languageItemTextColor != null) {
                languageItem.setTextColor(languageItemTextColor);
            }

            Drawable background;
            Integer languageItemBgColor = ThemeManager.getInstance().getProperty("theme_languageitem_bg_color");
            if (languageItemBgColor != null) {
                // Pressed, focused and selected states use the color altered by a factor of 0.8.
                // The empty state set is added last because StateListDrawable uses the first
                // matching entry, and an empty set matches every state.
                int languageItemBgColorPressed = Color.alterColor(languageItemBgColor, 0.8f);


                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(languageItemBgColorPressed));
                drawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(languageItemBgColorPressed));
                drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(languageItemBgColorPressed));

                drawable.addState(new int[]{}, new ColorDrawable(languageItemBgColor));

                background = drawable;

                container.setBackground(background);
            }

            if (parent.getResources().getBoolean(R.bool.languages_hide_flags)) {
                flagImageView.setVisibility(View.GONE);
            }

            return container;
        }
    }

    /**
     * Looks up the display name in this order: first the JSON object in
     * languages_custom_locale_name, keyed by language code. Next comes the lang_name_<code>
     * translation in the device language, or in the first available translation language when the
     * device language has none. The language's own value is passed as the last argument.
     */
    protected static String getLanguageName(final Context context, Language language) {
        try {
            JSONObject langNames = new JSONObject(context.getString(R.string.languages_custom_locale_name));

            if(langNames.has(language.getLang())) {
                return langNames.optString(language.getLang());
            }
        }
        catch(JSONException e){
            // Invalid JSON is only logged, and the lookup falls through to the translations.
            Log.e(TAG, "Error parsing custom locale names from R.string.languages_custom_locale_name", e);
        }

        String lang = Locale.getDefault().getLanguage();
        Map<String, HashMap<String, String>> translations = TranslationManager.getInstance().getTranslations();
        // For example, a device language of "it" with translations only for "en" and "fr" uses
        // whichever key the map's iterator returns first.
        if (!translations.containsKey(lang) && !translations.keySet().isEmpty()) {
            lang = translations.keySet().iterator().next();
        }

        return TranslationManager.getInstance().getTranslation(context, lang, "lang_name_" + language.getLang(), language.getValue());
    }
}
