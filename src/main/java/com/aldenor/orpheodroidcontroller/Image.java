package com.aldenor.orpheodroidcontroller;

import android.graphics.Bitmap;

import com.aldenor.orpheodroidmodel.tourml.Asset;

/**
 * An image of a stop's gallery: its asset, its uri (the remote source uri, then the local file),
 * its texts, its timecode in ms in the stop's audio (-1 for none) and the decoded bitmap.
 */
public class Image {

    public String id;
    public Asset asset;
    /**
     * Rewritten from the remote uri to the local file path once the image is saved.
     */
    public String uri;
    public String title;
    public String description;
    public String legend;
    public String copyright;
    /**
     * -1 ties the image to no moment of the audio.
     */
    public int timecode = -1;
    public Bitmap bitmap;
}
