/*
 * Maps a Language element: the lang code is a required attribute and the uri is optional, while
 * the display name comes from the element text.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A language of the application: {@code <Language lang="ja" uri="flag image">display name</Language>}.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class Language {

    @Attribute
    protected String lang;
    @Attribute(required = false)
    protected String uri;
    @Text(required = false)
    protected String value;

    public String getLang() {
        return lang;
    }

    /**
     * Unlike the other fields, lang can be changed after parsing.
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getUri() {
        return uri;
    }

    public String getValue() {
        return value;
    }
}
