/*
 * Maps a Menu or Home element to the Block entries placed directly under it, and the list is null
 * when there are none.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The blocks of the application's menu or home.
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix="tourml")
@Root(strict = false)
public class BlockSet {

    @ElementList(entry = "Block", inline = true, required = false)
    protected List<Block> blocks;

    public List<Block> getBlocks() {
        return blocks;
    }
}
