package com.aldenor.blesdk.model;

/**
 * An area of the site. Zones form a tree through idParent (null at a root).
 */
public class Zone {
    /**
     * Only getters: every field stays null unless filled from outside a constructor or setter, as
     * a JSON reader does.
     */
    private String id = null;
    private String idParent = null;
    private String title = null;

    public String getId() {
        return id;
    }

    public String getIdParent() {
        return idParent;
    }

    public String getTitle() {
        return title;
    }
}
