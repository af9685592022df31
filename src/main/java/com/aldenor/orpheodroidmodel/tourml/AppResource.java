package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * An asset of the tour used by the app itself, by id, with its usage.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class AppResource {

    /**
     * Required: parsing fails without it.
     */
    @Attribute
    protected String id;
    /**
     * Optional; null when absent.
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
