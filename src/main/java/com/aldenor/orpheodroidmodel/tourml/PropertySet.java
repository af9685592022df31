package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The properties of a tour, stop, asset, source, block or config.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class PropertySet {

    /**
     * Null when the set has no Property elements, so check it before iterating.
     */
    @ElementList(entry = "Property", inline = true, required = false)
    protected List<Property> list;

    public List<Property> getList() {
        return list;
    }
}
