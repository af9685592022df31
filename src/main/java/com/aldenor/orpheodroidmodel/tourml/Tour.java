/*
 * Maps the root Tour element of a tour document with Simple XML, and non-strict parsing ignores
 * elements and attributes not declared here. Only id is required. The lang, lastModified, the
 * metadata and the stop, asset and connection lists stay null when absent, so callers must
 * null-check every list.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A tour document. Its id and lastModified are those of the application's TourRef, which keys
 * the saved tour, its download and its update check.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(name = "Tour", strict = false)
public class Tour {

    @Attribute
    protected String id;
    @Attribute(required = false)
    protected String lang;
    @Attribute(required = false)
    protected String lastModified;
    @Element(name = "TourMetadata", required = false)
    protected TourMetadata tourMetaData;
    /**
     * Stops, assets and connections appear as repeated elements directly under Tour rather than
     * inside a wrapper, which is why each list is inline.
     */
    @ElementList(entry = "Stop", inline = true, required = false)
    protected List<Stop> stopList;
    @ElementList(entry = "Asset", inline = true, required = false)
    protected List<Asset> assetList;
    @ElementList(entry = "Connection", inline = true, required = false)
    protected List<Connection> connectionList;

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public String getLastModified() {
        return lastModified;
    }

    public TourMetadata getTourMetaData() {
        return tourMetaData;
    }

    public List<Stop> getStopList() {
        return stopList;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }

    public List<Connection> getConnectionList() {
        return connectionList;
    }
}
