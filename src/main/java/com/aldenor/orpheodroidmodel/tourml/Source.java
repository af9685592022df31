package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A file of an asset: its uri, its size in bytes and its properties.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class Source {

    @Attribute(required = false)
    protected String uri;
    /**
     * 0 when the attribute is absent.
     */
    @Attribute(required = false)
    protected long filesize;
    @Element(name = "PropertySet", required = false)
    protected PropertySet propertySet;

    public String getUri() {
        return uri;
    }

    public long getFilesize() {
        return filesize;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    /**
     * A zip archive, unzipped after download.
     */
    public boolean isAnArchive() {
        // The case is ignored, so ".ZIP" counts too. A null uri never counts.
        return uri != null && uri.toLowerCase().endsWith(".zip");
    }
}
