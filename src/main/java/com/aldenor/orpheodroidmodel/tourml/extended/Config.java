/*
 * Maps a Config element to an optional PropertySet and AssetRef entries. ThemeManager merges the
 * properties of every Config into one lowercase-keyed map, and turns each asset ref into the uri
 * of that asset's first source, keyed by usage.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Application settings (local server, user manual) as properties and asset refs.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class Config {

    @Element(name = "PropertySet", required = false)
    protected PropertySet propertySet;
    @ElementList(entry = "AssetRef", inline = true, required = false)
    protected List<AssetRef> assetRefList;

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }
}
