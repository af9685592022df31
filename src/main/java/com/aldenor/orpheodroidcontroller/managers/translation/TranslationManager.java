/*
 * Keeps one process-wide table of translated strings, keyed first by language code and then by
 * key, and filled from the application metadata or through addTranslation. A lookup tries that
 * table first, then an Android string resource named like the key, then a fallback value.
 */
package com.aldenor.orpheodroidcontroller.managers.translation;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Translation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TranslationManager {

    private static TranslationManager instance;

    private HashMap<String, HashMap<String, String>> translations;

    private TranslationManager() {
        translations = new HashMap<>();
    }

    public static TranslationManager getInstance() {
        if (instance == null)
            instance = new TranslationManager();
        return instance;
    }

    /**
     * Returns without touching the table if the application, its metadata or its translation list
     * is null. Otherwise it replaces the whole table, so entries added earlier through
     * addTranslation are dropped. A later duplicate of a language and key overwrites the earlier
     * one.
     */
    public void init(Application application) {
        if (application == null || application.getApplicationMetadata() == null ||
                application.getApplicationMetadata().getTranslationList() == null)
            return;

        translations = new HashMap<>();
        for (Translation translation : application.getApplicationMetadata().getTranslationList())
            addTranslation(translation.getLang(), translation.getName(), translation.getValue());
    }

    public void addTranslation(String lang, String key, String value) {
        if (!translations.containsKey(lang))
            translations.put(lang, new HashMap<String, String>());

        translations.get(lang).put(key, value);
    }

    public String getTranslation(Context ctx, String lang, String key) {
        // The fallback wraps the key in at-signs, so a missing key "title" yields "@title@".
        return getTranslation(ctx, lang, key, "@" + key + "@");
    }

    public String getTranslation(Context ctx, String lang, String key, String defaultValue) {
        // look at tourml translations when exists
        if (translations.containsKey(lang) && translations.get(lang).containsKey(key)) {
            String str = translations.get(lang).get(key);

            // A key that is present with a null value falls through to the resource lookup. Only
            // table values get the two-character sequence backslash-n turned into a real newline.
            if (str != null)
                return str.replace("\\n", "\n");
        }

        // look at application translations when exists
        if (ctx != null) {
            String packageName = ctx.getPackageName();
            int resId = ctx.getResources().getIdentifier(key, "string", packageName);
            // getIdentifier returns 0 when no string resource has that name, so only a positive id
            // is read.
            if (resId > 0)
                try {
                    return ctx.getResources().getString(resId);
                } catch (Exception e) {
                    Log.w("TranslationManager", "No translation found in app resource for key: " + key);
                    return defaultValue;
                }
        }

        return defaultValue;

    }

    public String getTranslationForDefaultLocale(Context ctx, String key) {
        return getTranslation(ctx, Locale.getDefault().getLanguage(), key);
    }

    public Map<String, HashMap<String, String>> getTranslations() {
        // Returns the live map, not a copy, so changes made through it affect later lookups.
        return translations;
    }
}
