/*
 * Stand-in for Unity as a Library's player view (com.unity3d.player.UnityPlayer), the Unity
 * engine, which cannot run here: a plain black view that takes the lifecycle calls the app
 * passes on (resume, pause, destroy) and keeps the player's state; no scene is rendered.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    private boolean running;
    private boolean destroyed;

    public UnityPlayer(Context context) {
        super(context);
        // Stays black; the real player draws the scene.
        setBackgroundColor(Color.BLACK);
    }

    public void resume() {
        if (!destroyed) {
            running = true;
        }
    }

    public void pause() {
        running = false;
    }

    public void destroy() {
        running = false;
        destroyed = true;
    }
}
