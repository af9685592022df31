package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Reference to an asset by id, with the use made of it (image, audio_media, map...).
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class AssetRef {

    /**
     * Required. ThemeManager looks the asset up by it.
     */
    @Attribute
    protected String id;
    /**
     * Optional and may be null. ThemeManager keys asset uris by it exactly.
     */
    @Attribute(required = false)
    protected String usage;

    public String getId() {
        return id;
    }

    public String getUsage() {
        return usage;
    }
}
