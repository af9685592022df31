/*
 * Maps the TourMetadata element: an optional PropertySet plus AssetRef and AppResource entries,
 * any of which stays null when the document leaves it out.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The tour's own properties, asset refs and app resources.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class TourMetadata {

    @Element(name = "PropertySet", required = false)
    protected PropertySet propertySet;
    @ElementList(entry = "AssetRef", inline = true, required = false)
    protected List<AssetRef> assetRefList;
    /**
     * AppResource entries carry an id and an optional usage, like AssetRef, but are kept in their
     * own list.
     */
    @ElementList(entry = "AppResource", inline = true, required = false)
    protected List<AppResource> appResourceList;

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }

    public List<AppResource> getAppResourceList() {
        return appResourceList;
    }
}
