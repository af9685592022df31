/*
 * Maps a Translation element. Both lang and name are required attributes, while the translated
 * text may be missing and then stays null.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A translated text: {@code <Translation lang="ja" name="key">value</Translation>}.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class Translation {

    @Attribute
    protected String lang;
    @Attribute
    protected String name;
    @Text(required = false)
    protected String value;

    public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
