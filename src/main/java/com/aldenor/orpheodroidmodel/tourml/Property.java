/*
 * Maps a TourML Property element, taking its name from the required attribute and its value from
 * the element text, which may be missing and then stays null.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A named value: {@code <Property name="...">value</Property>}.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class Property {

    @Attribute
    protected String name;
    @Text(required = false)
    protected String property;

    public String getName() {
        return name;
    }

    public String getProperty() {
        return property;
    }
}
