/*
 * Shows a system notification when a trigger fires for a stop, and removes it when that trigger is
 * exited. triggerStop builds the notification from a translated title and the stop title,
 * optionally prefixed by the keycode, and posts it with the trigger's keycode as its id.
 * exitTrigger cancels by that same id, so the two calls pair up per keycode. Both methods do
 * nothing once the held context has been collected or no notification service is available.
 */
package com.aldenor.orpheodroidui.triggering.observers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.R;

import java.lang.ref.WeakReference;

/**
 * An observer for triggering the display of a notification.
 */
public class NotificationTriggeringObserver implements ITriggeringServiceObserver {

    /**
     * Reference of the application context
     */
    private WeakReference<Context> contextWeakReference;

    /**
     * Default constructor
     *
     * @param context the context whose application context is used to get the NotificationManager
     */
    public NotificationTriggeringObserver(Context context) {
        // Only the application context is kept, and only weakly, so the observer never holds a
        // reference to the caller itself.
        this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    public boolean triggerStop(Trigger trigger) {
        Context context = contextWeakReference.get();
        // Returning false here lets the remaining observers still run even though nothing is
        // shown.
        if(context == null) return false;

        // getting NotificationManager.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) return false;

        // creating Notification in NotificationManager.
        NotificationCompat.Builder builder;
        // From Android O every notification needs a channel; the app title string serves as both
        // channel id and name, and creating an already existing channel again leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getString(R.string.app_name_title_bar);
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name_title_bar), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setContentTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "triggering_popup_title"));

        String poiDisplayKeycodeProperty = TourMLManager.getInstance().getProperty(trigger.stop, "poi_display_keycode");
        // A missing property or any value other than "true" (case ignored) leaves the keycode
        // hidden unless the resource flag asks for it.
        boolean isPoiDisplayKeycod = poiDisplayKeycodeProperty != null && poiDisplayKeycodeProperty.equalsIgnoreCase("true");

        String keycode = trigger.keycode + "";
        String stopTitle = trigger.stop.getTitle();
        String notificationMessage;
        // With keycode 12 and stop title "Nave", either flag gives "12 - Nave"; with neither flag
        // set the text is just "Nave".
        if(context.getResources().getBoolean(R.bool.title_display_keycode_before_title) || isPoiDisplayKeycod) {
            notificationMessage = keycode + " - " + stopTitle;
        } else {
            notificationMessage = stopTitle;
        }
        builder.setContentText(notificationMessage);

        builder.setSmallIcon(R.drawable.icon);
        Notification notification = builder.build();
        // Because the keycode is the id, a repeat trigger of the same keycode replaces its earlier
        // notification instead of adding a second one.
        notificationManager.notify(trigger.keycode, notification);

        /* We do not want to stop the propagation of the other observers, so we always return false */
        return false;
    }

    @Override
    public void exitTrigger(Trigger trigger) {
        Context context = contextWeakReference.get();
        if(context == null) return;

        // getting NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) return;

        // Removes only the notification posted under this keycode and leaves those of other stops
        // in place.
        notificationManager.cancel(trigger.keycode);
    }
}
