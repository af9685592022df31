package com.aldenor.orpheodroidcontroller.managers.theme;

import android.graphics.Color;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The theme of the loaded application: the properties and asset refs of its Config entries.
 * Values follow TourMLManager's rules: names compared ignoring case (the first one wins), integers
 * and colours as signed decimal ints (a colour with alpha 0 counts as absent), booleans through
 * Boolean.parseBoolean. An asset is known by its usage and given as the uri of its first source.
 */
public class ThemeManager {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ThemeManager instance;

    /**
     * Volatile and replaced whole by init, never changed after assignment, so a reader sees either
     * the old map or the new one, complete.
     */
    private volatile Map<String, String> properties = new HashMap<>();
    private volatile Map<String, String> assetUris = new HashMap<>();

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /**
     * Rebuilds both maps from scratch. A null application or missing metadata leaves them empty.
     * For a repeated name or usage, the earlier config wins over later ones.
     */
    public void init(Application application) {
        Map<String, String> newProperties = new HashMap<>();
        Map<String, String> newAssetUris = new HashMap<>();
        if (application != null && application.getApplicationMetadata() != null
                && application.getApplicationMetadata().getConfigList() != null) {
            for (Config config : application.getApplicationMetadata().getConfigList()) {
                if (config.getPropertySet() != null && config.getPropertySet().getList() != null) {
                    for (Property property : config.getPropertySet().getList()) {
                        // Lower-cased with ROOT so that keys do not depend on the device locale.
                        newProperties.putIfAbsent(property.getName().toLowerCase(Locale.ROOT), property.getProperty());
                    }
                }
                if (config.getAssetRefList() != null) {
                    for (AssetRef assetRef : config.getAssetRefList()) {
                        Asset asset = TourMLManager.getInstance().getAsset(application, assetRef.getId());
                        if (asset != null && asset.getSourceList() != null && !asset.getSourceList().isEmpty()) {
                            // Only the first source is kept, and an asset with no source gets no
                            // entry.
                            newAssetUris.putIfAbsent(assetRef.getUsage(), asset.getSourceList().get(0).getUri());
                        }
                    }
                }
            }
        }
        // Both maps are published only once complete. Between these two lines, a reader can see
        // new properties with the old asset uris.
        properties = newProperties;
        assetUris = newAssetUris;
    }

    public String getPropertyString(String key) {
        // Lower-cased the same way as in init, so lookups ignore case.
        return properties.get(key.toLowerCase(Locale.ROOT));
    }

    /**
     * An integer or colour property, null when absent or not a number. Generic so that Kotlin can
     * name the type ({@code getProperty<Int>(key)}).
     */
    @SuppressWarnings("unchecked")
    public <T extends Integer> T getProperty(String key) {
        String value = getPropertyString(key);
        if (value == null) {
            return null;
        }
        try {
            // Signed decimal only. "#FF0000" and "0xFF0000" give null, and "-16777216"
            // (0xFF000000) gives opaque black.
            return (T) Integer.valueOf(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getColor(String key, int defaultColor) {
        Integer color = getProperty(key);
        // A colour written without alpha, e.g. "16711680" (0x00FF0000), has alpha 0 and falls back
        // to the default.
        return color == null || Color.alpha(color) == 0 ? defaultColor : color;
    }

    public boolean isProperty(String key) {
        // Only "true", in any case, gives true. Absent or any other text gives false.
        return Boolean.parseBoolean(getPropertyString(key));
    }

    /**
     * The remote uri of the application asset referenced under this usage, or null.
     */
    public String getAssetUri(String usage) {
        // Matched exactly, unlike property names.
        return assetUris.get(usage);
    }

    /**
     * The CMS publication the documents are asked for (the versionID query), or null.
     */
    public String getCmsPublicationId() {
        return getPropertyString("cms_publication_id");
    }
}
