/*
 * Maps a TourML Asset element through Simple XML. The id attribute is required, while the type,
 * the Source entries and the PropertySet are optional and stay null when absent.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A media of a tour or of the application: its type (image, audio_media...), sources and
 * properties.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class Asset {

    @Attribute
    protected String id;
    @Attribute(required = false)
    protected String type;
    /**
     * Each Source element sits directly under Asset with no wrapping element, and ThemeManager
     * checks for null and empty before taking the first one.
     */
    @ElementList(entry = "Source", inline = true, required = false)
    protected List<Source> sourceList;
    @Element(name = "PropertySet", required = false)
    protected PropertySet propertySet;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public List<Source> getSourceList() {
        return sourceList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
