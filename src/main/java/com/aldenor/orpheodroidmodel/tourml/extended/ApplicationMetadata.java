/*
 * Maps the ApplicationMetadata element. Menu and Home each become a BlockSet, and the Config,
 * Language and Translation entries become lists. Every part is optional and left null when absent.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The application's menu and home, settings, languages and translations.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class ApplicationMetadata {

    @Element(name = "Menu", required = false)
    protected BlockSet menu;
    @Element(name = "Home", required = false)
    protected BlockSet home;
    /**
     * ThemeManager reads the Config entries in order with putIfAbsent, so for a property name
     * repeated across several Config elements the value from the earliest one wins.
     */
    @ElementList(entry = "Config", inline = true, required = false)
    protected List<Config> configList;
    @ElementList(entry = "Language", inline = true, required = false)
    protected List<Language> languageList;
    @ElementList(entry = "Translation", inline = true, required = false)
    protected List<Translation> translationList;

    public BlockSet getMenu() {
        return menu;
    }

    public BlockSet getHome() {
        return home;
    }

    public List<Config> getConfigList() {
        return configList;
    }

    public List<Language> getLanguageList() {
        return languageList;
    }

    public List<Translation> getTranslationList() {
        return translationList;
    }
}
