package com.aldenor.orpheodroidui.exception;

import android.media.MediaPlayer;

/**
 * An error reported by a MediaPlayer's OnErrorListener, with its what and extra codes.
 */
public class MediaPlayerException extends Exception {

    public MediaPlayerException(MediaPlayer mediaPlayer, int what, int extra) {
        // The message names the player by its toString and gives both raw codes.
        super("MediaPlayer " + mediaPlayer + " error what=" + what + " extra=" + extra);
    }
}
