/*
 * Builds Application documents in memory and checks how the ThemeManager singleton, filled by
 * init, answers colour, number, string, flag and asset lookups from their Config entries.
 */
package com.aldenor.orpheodroidcontroller.managers.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

/**
 * The theme read from the Config entries of an application, with TourMLManager's value rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    /**
     * Wraps the given Config XML in an application whose only asset, bg, has one source, the asset
     * that the theme's asset ref points at.
     */
    private static Application application(String configs) throws Exception {
        return new Persister().read(Application.class, "<tourml:Application xmlns:tourml=\"http://tapintomuseums.org/TourML\" tourml:id=\"a\">"
                + "<tourml:ApplicationMetadata>" + configs + "</tourml:ApplicationMetadata>"
                + "<tourml:Asset tourml:id=\"bg\" tourml:type=\"image\"><tourml:Source tourml:uri=\"https://localhost/media/bg.png\"/></tourml:Asset>"
                + "</tourml:Application>", false);
    }

    private static String property(String name, String value) {
        return "<tourml:Property tourml:name=\"" + name + "\">" + value + "</tourml:Property>";
    }

    @Test
    public void themeValuesFollowTheTourMLRules() throws Exception {
        ThemeManager theme = ThemeManager.getInstance();
        // The second Config repeats theme_text_color with -1, and it loses to the first entry.
        theme.init(application("<tourml:Config><tourml:PropertySet>"
                + property("Theme_Text_Color", "-16777216") + property("theme_clear_color", "255")
                + property("theme_hex_color", "#FF0000") + property("theme_flag", "TRUE") + property("theme_other_flag", "yes")
                + "</tourml:PropertySet><tourml:AssetRef tourml:id=\"bg\" tourml:usage=\"theme_home_bg_image\"/></tourml:Config>"
                + "<tourml:Config><tourml:PropertySet>" + property("theme_text_color", "-1") + "</tourml:PropertySet></tourml:Config>"));

        // names ignore case and the first entry wins; colours are signed decimal ARGB
        assertEquals(0xFF000000, theme.getColor("theme_text_color", 7));
        // getProperty is generic, and assigning the result to an Integer fixes its type.
        Integer black = theme.getProperty("THEME_TEXT_COLOR");
        assertEquals(Integer.valueOf(0xFF000000), black);
        // a colour with alpha 0 counts as absent, but stays a number
        assertEquals(7, theme.getColor("theme_clear_color", 7));
        assertEquals(Integer.valueOf(255), theme.<Integer>getProperty("theme_clear_color"));
        // not a decimal int: no number, the default colour
        assertNull(theme.getProperty("theme_hex_color"));
        assertEquals(7, theme.getColor("theme_hex_color", 7));
        // The raw text is still available as a string.
        assertEquals("#FF0000", theme.getPropertyString("theme_hex_color"));
        // The value TRUE reads as set, but yes does not, and a missing name reads as false.
        assertTrue(theme.isProperty("theme_flag"));
        assertFalse(theme.isProperty("theme_other_flag"));
        assertFalse(theme.isProperty("theme_missing"));
        assertEquals("https://localhost/media/bg.png", theme.getAssetUri("theme_home_bg_image"));

        // a new application replaces the whole theme
        theme.init(application(""));
        assertEquals(7, theme.getColor("theme_text_color", 7));
        // The asset ref is cleared as well, not only the properties.
        assertNull(theme.getAssetUri("theme_home_bg_image"));
    }
}
