package com.aldenor.orpheodroidui.stop.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.IBinder;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.triggering.manager.IGpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.Color;

import java.util.UUID;

/**
 * Abstract class representing a marker on the map.
 *
 */
public abstract class Marker extends AppCompatTextView implements ServiceConnection {

    /**
     * Unique identifier of the marker.
     */
    public final String uuid = UUID.randomUUID().toString();

    /**
     * Code of the stop, displayed on the marker.
     */
    public String stopCode = "0";

    /**
     * Trigger defining the trigger zone around the marker.
     */
    private GPSTrigger trigger;

    /**
     * Icon scaling factor.
     */
    protected float scale;

    /**
     * Paint used to draw geofence inner and outer circles.
     */
    private final Paint paintInner, paintOuter;

    /**
     * XY position of the marker.
     */
    public XYPosition positionXY;

    /**
     * GPS position of the marker.
     */
    public GPSPosition positionGPS;

    /**
     * Stop associated to this marker.
     */
    public Stop stop;

    /**
     * Ratio used to draw the trigger radius around the marker.
     */
    protected double ratioMapPixelMeter;

    /**
     * Constructor
     *
     * @param context Context of the activity.
     */
    public Marker(Context context) {
        // In GPS debug mode, binds to the triggering service to fetch this stop's trigger zone.
        // The binding is released in onServiceConnected once the trigger is looked up.
        super(context);

        // If debug GPS is enabled, listen for trigger zone radius.
        if (BrateriaApplication.isDebugGpsEnabled) {
            Intent intent = new Intent(context, TriggeringService.class);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }

        paintInner = new Paint();
        paintInner.setStyle(Paint.Style.FILL);
        paintInner.setAntiAlias(true);
        paintInner.setColor(Color.alterAlpha(android.graphics.Color.BLACK, .3f));

        paintOuter = new Paint();
        paintOuter.setStyle(Paint.Style.FILL);
        paintOuter.setAntiAlias(true);
        paintOuter.setColor(Color.alterAlpha(android.graphics.Color.BLACK, .3f));
    }

    /**
     * Set ratio for drawing radius
     *
     * @param ratioMapPixelMeter Ratio
     */
    public void setRatioMapPixelMeter(double ratioMapPixelMeter) {
        this.ratioMapPixelMeter = ratioMapPixelMeter;
    }

    /**
     * Update the size of the marker.
     *
     * @param scale The new scale value.
     */
    public void updateSize(float scale) {
        this.scale = scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (trigger == null) {
            super.onDraw(canvas);
            return;
        }

        // A negative inset enlarges the clip by 100000 px on every side, so trigger circles larger
        // than the marker view are not cut off.
        int expand = -100000;
        Rect newClipBounds = new Rect();
        canvas.getClipBounds(newClipBounds);

        newClipBounds.inset(expand, expand);

        canvas.clipRect(newClipBounds, Region.Op.REPLACE);

        // Radius in pixels is meters times pixels per meter times scale. Example: 20 m * 0.5 px/m
        // * 2 = 20 px.
        double rayInner = trigger.innerRadius * ratioMapPixelMeter * scale;
        double rayOuter = trigger.outerRadius * ratioMapPixelMeter * scale;

        // Both circles are centered on the view and drawn before the text, so the label stays on
        // top.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (float) rayInner, paintInner);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (float) rayOuter, paintOuter);

        super.onDraw(canvas);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Retrieve the triggering binder.
        TriggeringService.TriggeringBinder binder = (TriggeringService.TriggeringBinder) service;
        if (binder == null) {
            return;
        }

        // Retrieve the good manager.
        IGpsTriggeringManager manager = (IGpsTriggeringManager) binder.getTriggeringManager("MANAGER_TYPE_GPS");
        if (manager == null) {
            return;
        }

        // Find the trigger associated to the stop.
        for (GPSTrigger gpsTrigger : manager.getTriggers()) {
            // Without a stop set, no trigger is found and the marker draws without circles.
            if (stop != null && stop.getId().equals(gpsTrigger.stop.getId())) {
                trigger = gpsTrigger;
                break;
            }
        }

        try {
            // Unbinds right after the one lookup; exceptions from unbinding are ignored.
            getContext().unbindService(this);
        } catch (Exception e) {
            // Silent
        }

        // Force invalidation of the view to redraw it.
        invalidate();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
