/*
 * Maps the root Application element with Simple XML, ignoring undeclared content. Only id is
 * required, and the metadata, the TourRef entries and the application's own Asset entries may be
 * null. ThemeManager walks the metadata's Config entries and looks up their asset refs by id
 * through TourMLManager.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.Asset;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The application document: its metadata, the tours it offers (one TourRef per tour and
 * language, id "<tour>-<lang>") and its own assets.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(name = "Application", strict = false)
public class Application {

    @Attribute
    protected String id;
    /**
     * Kept as the raw attribute string, and no date parsing happens here.
     */
    @Attribute(required = false)
    protected String lastModified;
    @Element(name = "ApplicationMetadata", required = false)
    protected ApplicationMetadata applicationMetadata;
    @ElementList(entry = "TourRef", inline = true, required = false)
    protected List<TourRef> tourRefList;
    @ElementList(entry = "Asset", inline = true, required = false)
    protected List<Asset> assetList;

    public String getId() {
        return id;
    }

    public String getLastModified() {
        return lastModified;
    }

    public ApplicationMetadata getApplicationMetadata() {
        return applicationMetadata;
    }

    public List<TourRef> getTourRefList() {
        return tourRefList;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }
}
