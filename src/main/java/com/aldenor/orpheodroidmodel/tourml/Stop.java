package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A stop of a tour. The view names its kind (e.g. "list item", "map", "poi video 360").
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class Stop {

    /**
     * Required: parsing fails without it.
     */
    @Attribute
    protected String id;
    /**
     * Optional; null when the stop names no kind.
     */
    @Attribute(required = false)
    protected String view;
    @Element(name = "Title", required = false)
    protected String Title;
    /** Title sent to analytics; a public field, read from Kotlin as stop.gATitle. */
    @Attribute(name = "ga_title", required = false)
    public String gATitle;
    @Element(name = "PropertySet", required = false)
    protected PropertySet propertySet;
    /**
     * Inline AssetRef children; null, not empty, when there are none.
     */
    @ElementList(entry = "AssetRef", inline = true, required = false)
    protected List<AssetRef> assetRefList;

    public String getId() {
        return id;
    }

    public String getView() {
        return view;
    }

    public String getTitle() {
        return Title;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }
}
