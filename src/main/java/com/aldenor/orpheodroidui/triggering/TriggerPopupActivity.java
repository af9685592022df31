/*
 * Shows a popup when a tour stop is triggered, lets the user accept or dismiss it, and reports the
 * choice to the rest of the app through a local broadcast. A caller builds the launch intent with
 * newInstance, which copies the stop's keycode, title, id and thumbnail source URI into extras.
 * onCreate then looks the stop up again by id, builds one of two layouts chosen by a boolean
 * resource, plays a trigger sound and binds to the triggering service. Once bound, the activity
 * registers as an observer so that an exit event for the same stop closes it with a cancel result.
 * The accept and cancel paths both send BROADCAST_TRIGGER_POPUP_FINISH with EXTRA_RESULT before
 * finishing, and onDestroy releases the player, the observer and the binding.
 */
package com.aldenor.orpheodroidui.triggering;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.triggering.observers.ITriggeringServiceObserver;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.ImageFactory;

/**
 * Activity to display the trigger popup.
 */
public class TriggerPopupActivity extends AppCompatActivity implements ITriggeringServiceObserver, ServiceConnection {

    /**
     * These private extras are written only by newInstance and read back only in initContentView,
     * so the keys on both sides must stay in step.
     */
    private static final String EXTRA_KEYCODE = "EXTRA_KEYCODE";
    private static final String EXTRA_DISPLAY_KEYCODE = "EXTRA_DISPLAY_KEYCODE";
    private static final String EXTRA_STOP_TITLE = "EXTRA_STOP_TITLE";
    private static final String EXTRA_IMAGE_SOURCE_URI = "EXTRA_IMAGE_SOURCE_URI";

    /**
     * Public because it is both a launch extra read in onCreate and a field of the accept
     * broadcast sent in onPlayStopClicked.
     */
    public static final String EXTRA_STOP_ID = "EXTRA_STOP_ID";
    /**
     * Carries RESULT_OK from the accept path or RESULT_CANCELED from the cancel path in the finish
     * broadcast.
     */
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    /**
     * Action of the local broadcast sent by both cancelPopup and onPlayStopClicked just before the
     * activity finishes.
     */
    public static final String BROADCAST_TRIGGER_POPUP_FINISH = "BROADCAST_TRIGGER_POPUP_FINISH";


    /**
     * Stop property whose non-empty value replaces the translated title and the keycode/title
     * description in initContentView.
     */
    private static final String PROPERTY_KEY_POPUP_MESSAGE = "poi_triggering_popup_message";

    /** The stop Id */
    private String stopId;

    /** The data files persistence */
    private DataFilesPersistence dataPersistence;

    /** The media player */
    private MediaPlayer alertMediaPlayer;

    /** The thumbnail image view */
    private ImageView imgThumbnail;

    /** The binder */
    private TriggeringService.TriggeringBinder triggeringBinder;

    /**
     * Builds the launch intent from tour data, so the popup receives plain strings rather than
     * model objects. A null stop gives a null keycode, displayKeycode false and no title or id
     * extras. The tour is dereferenced without a check, so it must not be null.
     */
    public static Intent newInstance(final Context context, final Tour tour, final Stop stop) {
        // Compute data
        String keycode = null;
        boolean displayKeycode = false;
        if (stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
            for (final Property property : stop.getPropertySet().getList()) {
                // Both "keycode" and "poi_keycode" match in any letter case; if several properties
                // match, the last one in list order wins.
                if (property.getName().equalsIgnoreCase("keycode")
                        || property.getName().equalsIgnoreCase("poi_keycode")) {
                    keycode = property.getProperty();
                }
                if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
                    // parseBoolean returns true only for "true" in any case; any other value,
                    // including null, gives false.
                    displayKeycode = Boolean.parseBoolean(property.getProperty());
                }
            }
        }

        Source thumbnail = null;
        // Pairs every tour asset with every stop asset reference that has one of three image
        // usages and a matching id, and the last match wins. For example, if the stop references
        // a1 as poi_thumbnail and a2 as list_item_image, and the tour lists a1 before a2, the
        // thumbnail comes from a2.
        if (tour.getAssetList() != null) {
            for (final Asset asset: tour.getAssetList()) {
                if (stop != null && stop.getAssetRefList() != null) {
                    for (final AssetRef assetRef: stop.getAssetRefList()) {
                        if ((assetRef.getUsage().equals("poi_thumbnail")
                                || assetRef.getUsage().equals("group_image")
                                || assetRef.getUsage().equals("list_item_image")) && asset.getId().equals(assetRef.getId())) {
                            // Only the first source of the matched asset is used; its URI is
                            // resolved to a local file later in initContentView.
                            thumbnail = asset.getSourceList().get(0);
                        }
                    }
                }
            }
        }

        final Intent intent = new Intent(context, TriggerPopupActivity.class);
        intent.putExtra(EXTRA_KEYCODE, keycode);
        intent.putExtra(EXTRA_DISPLAY_KEYCODE, displayKeycode);
        if (stop != null) {
            intent.putExtra(EXTRA_STOP_TITLE, stop.getTitle());
            intent.putExtra(EXTRA_STOP_ID, stop.getId());
        }
        // With no matching asset, no image extra is written, and initContentView then leaves the
        // thumbnail view hidden.
        if (thumbnail != null) {
            intent.putExtra(EXTRA_IMAGE_SOURCE_URI, thumbnail.getUri());
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in place before any view is
        // inflated; the old layout keeps whatever theme the activity already has.
        if (!getResources().getBoolean(R.bool.trigger_popup_use_old_layout))
            setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Override locale to apply translation
        ((BrateriaApplication) getApplicationContext()).refreshDefaultLocale();

        // Window features must be requested before setContentView, which runs later inside
        // initContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Get data files persistence
        dataPersistence = new DataFilesPersistence(this);

        // Get stop id from intent
        stopId = getIntent().getStringExtra(EXTRA_STOP_ID);

        // The stop is fetched again from the current tour by its id; the intent itself only
        // carries display strings and the id.
        final Tour tour = TourMLManager.getInstance().getCurrentTour();
        final Stop stop = TourMLManager.getInstance().getStopById(tour, stopId);
        initContentView(stop);
        // The sound lookup uses dataPersistence, so it has to run after the field is created
        // above.
        playTriggerSound(tour, stop);

        // Stops a touch outside the popup from dismissing it, so the visible ways to close it are
        // the buttons, the content tap and an exit event, and each of these sends the finish
        // broadcast.
        setFinishOnTouchOutside(false);

        // The binder arrives asynchronously in onServiceConnected, which is where the observer
        // gets registered; BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, TriggeringService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Cancel the popup
     */
    private void cancelPopup() {
        // Send the broadcast
        Intent intent = new Intent(BROADCAST_TRIGGER_POPUP_FINISH);
        // Unlike the accept broadcast, the cancel broadcast carries no stop id, only the result
        // code.
        intent.putExtra(EXTRA_RESULT, RESULT_CANCELED);
        LocalBroadcastManager.getInstance(TriggerPopupActivity.this).sendBroadcast(intent);

        // The broadcast is sent before finish so that receivers hear about the result even though
        // the activity is closing.
        finish();
    }

    /**
     * Init view.
     *
     * @param stop the stop
     */
    private void initContentView(final Stop stop) {
        // Init layout and buttons
        if (getResources().getBoolean(R.bool.trigger_popup_use_old_layout)) {
            // Both layouts must provide the title, description, content container and thumbnail
            // ids that are looked up below.
            setContentView(R.layout.activity_trigger_popup_old);
            initOldUI();
        } else {
            setContentView(R.layout.activity_trigger_popup);
            initNewUI();
        }

        // Init title and description
        BrateriaTextView title = (BrateriaTextView) findViewById(R.id.popup_triggering_txt_title);
        title.setTextSize(FontSize.H6);

        BrateriaTextView description = (BrateriaTextView) findViewById(R.id.popup_triggering_txt_description);
        description.setTextSize(FontSize.H6);

        String popupMessage = TourMLManager.getInstance().getProperty(stop, PROPERTY_KEY_POPUP_MESSAGE);

        // If property poi_triggering_popup_message exists, use it
        if (popupMessage != null && !popupMessage.isEmpty()) {
            // The title is emptied so that the custom message stands on its own in the
            // description.
            title.setText("");
            description.setText(popupMessage);
        } else {
            // Set title
            title.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this,
                    "triggering_popup_title"));

            // Get extras and display info in description textview
            String keycode = getIntent().getStringExtra(EXTRA_KEYCODE);
            boolean displayKeycode = getIntent().getBooleanExtra(EXTRA_DISPLAY_KEYCODE, false);
            String stopTitle = getIntent().getStringExtra(EXTRA_STOP_TITLE);

            // The keycode is prefixed when either the resource flag or the stop's display flag is
            // set. For example, keycode "12" and title "Hall" give "12 - Hall". When there is no
            // keycode and the title is null, the layout's own text stays.
            if (keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
                description.setText(keycode + " - " + stopTitle);
            } else if (keycode != null && displayKeycode) {
                description.setText(keycode + " - " + stopTitle);
            } else if (stopTitle != null) {
                description.setText(stopTitle);
            }
        }


        // Set colors
        Integer textColor = ThemeManager.getInstance().getProperty("theme_popup_text_color");
        // With no theme text colour, both text views keep the colours set by the layout.
        if(textColor != null) {
            description.setTextColor(textColor);
            title.setTextColor(textColor);
        }

        ViewGroup containerView = (ViewGroup) findViewById(R.id.popup_triggering_layout_content);
        // Falls back to opaque black when the theme has no popup background colour.
        containerView.setBackgroundColor(ThemeManager.getInstance().getColor("theme_popup_bg_color", 0xFF000000));

        // Init image
        imgThumbnail = (ImageView) findViewById(R.id.popup_triggering_img_thumbnail);
        // Hidden by default and shown only when newInstance found a thumbnail asset for this stop.
        imgThumbnail.setVisibility(View.GONE);

        String imgThumbnailSourceUri = getIntent().getStringExtra(EXTRA_IMAGE_SOURCE_URI);

        if (imgThumbnailSourceUri != null) {
            imgThumbnail.setVisibility(View.VISIBLE);

            // The bitmap is set only when decoding returns non-null; otherwise the view stays
            // visible but shows no image.
            dataPersistence.getSourceByUri(imgThumbnailSourceUri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    Bitmap bitmap = ImageFactory.createBitmapFromFilePath(TriggerPopupActivity.this, source.getFilePath());

                    if (bitmap != null) {
                        imgThumbnail.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Init UI for new design.
     */
    private void initNewUI() {
        // Listen action on full screen
        ViewGroup fullScreenLayout = (ViewGroup) findViewById(R.id.popup_triggering_layout_content);
        // In the new design, tapping anywhere in the content area counts as accepting the popup.
        fullScreenLayout.setOnClickListener(this::onPlayStopClicked);

        // Set close button
        Integer bgColor = ThemeManager.getInstance().getProperty("theme_close_button_bg_color");
        // The close button defaults to a black background and a white icon when the theme gives no
        // colours.
        if (bgColor == null)
            bgColor = 0xFF000000;

        Integer fgColor = ThemeManager.getInstance().getProperty("theme_close_button_fg_color");
        if (fgColor == null)
            fgColor = 0xFFFFFFFF;

        ImageView btnClose = (ImageView) findViewById(R.id.popup_triggering_btn_close);
        btnClose.setColorFilter(fgColor);
        btnClose.setOnClickListener(v -> cancelPopup());

        // Set color
        Drawable background = btnClose.getBackground();
        // The close button's background drawable type depends on the layout, and each type takes
        // its colour through a different call; any other type keeps its own colour.
        if (background instanceof ShapeDrawable)
            ((ShapeDrawable) background).getPaint().setColor(bgColor);
        else if (background instanceof GradientDrawable)
            ((GradientDrawable) background).setColor(bgColor);
        else if (background instanceof ColorDrawable)
            ((ColorDrawable) background).setColor(bgColor);

        // Set play button
        ImageView btnPlay = (ImageView) findViewById(R.id.popup_triggering_img_play);
        // Tints the play icon with the theme colour, falling back to the popup_bg_color resource.
        int playButtonColor = ThemeManager.getInstance().getColor("theme_popup_play_button", getResources().getColor(R.color.popup_bg_color));
        btnPlay.setColorFilter(playButtonColor);

        // Get bg image
        ImageView imgBackground = (ImageView) findViewById(R.id.popup_triggering_img_background);
        // The background image is optional and loads asynchronously; it is set only when both the
        // source and the decoded bitmap are non-null.
        if (ThemeManager.getInstance().getAssetUri("theme_popup_bg_image") != null) {

            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_popup_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source != null) {
                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(TriggerPopupActivity.this, source.getFilePath());
                        if (bmp != null)
                            imgBackground.setImageBitmap(bmp);
                    }
                }
            });
        }
    }

    /**
     * Init UI for old design.
     */
    private void initOldUI() {
        // Init buttons
        BrateriaTextView okButton = (BrateriaTextView) findViewById(R.id.popup_ok);
        // In the old design, OK takes the accept path and Cancel takes the cancel path, the same
        // paths the new design uses.
        okButton.setTextSize(FontSize.body1);
        okButton.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this,
                "triggering_popup_ok"));
        okButton.setOnClickListener(this::onPlayStopClicked);

        BrateriaTextView cancelButton = (BrateriaTextView) findViewById(R.id.popup_cancel);
        cancelButton.setTextSize(FontSize.body1);
        cancelButton.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this,
                "triggering_popup_cancel"));
        cancelButton.setOnClickListener(v -> cancelPopup());

        // Set buttons colors
        int buttonsColor = ThemeManager.getInstance().getColor("theme_popup_buttons_color",
                getResources().getColor(R.color.popup_bg_color));
        // The pressed, focused and selected shade is derived from the base colour by
        // Color.alterColor with a factor of 0.8.
        int buttonsColorSelected = Color.alterColor(buttonsColor, 0.8f);

        // A StateListDrawable uses the first entry that matches, so the WILD_CARD default must
        // come last or it would match every state; each button gets its own list.
        StateListDrawable okButtonBackground = new StateListDrawable();
        okButtonBackground.addState(new int[] {android.R.attr.state_pressed},
                new ColorDrawable(buttonsColorSelected));
        okButtonBackground.addState(new int[] {android.R.attr.state_focused},
                new ColorDrawable(buttonsColorSelected));
        okButtonBackground.addState(new int[] {android.R.attr.state_selected},
                new ColorDrawable(buttonsColorSelected));
        okButtonBackground.addState(StateSet.WILD_CARD,
                new ColorDrawable(buttonsColor));

        okButton.setBackground(okButtonBackground);

        StateListDrawable cancelButtonBackground = new StateListDrawable();
        cancelButtonBackground.addState(new int[] {android.R.attr.state_pressed},
                new ColorDrawable(buttonsColorSelected));
        cancelButtonBackground.addState(new int[] {android.R.attr.state_focused},
                new ColorDrawable(buttonsColorSelected));
        cancelButtonBackground.addState(new int[] {android.R.attr.state_selected},
                new ColorDrawable(buttonsColorSelected));
        cancelButtonBackground.addState(StateSet.WILD_CARD,
                new ColorDrawable(buttonsColor));

        cancelButton.setBackground(cancelButtonBackground);

        // Set text and stripes color
        int textColor = ThemeManager.getInstance().getColor("theme_popup_text_color",
                0xFFFFFFFF);
        // The same text colour, white by default, also paints the three separator lines below.
        okButton.setTextColor(textColor);
        cancelButton.setTextColor(textColor);

        View popupTitleLine = findViewById(R.id.popup_title_line);
        popupTitleLine.setBackgroundColor(textColor);

        View popupButtonsHorizontalLine = findViewById(R.id.popup_buttons_horizontal_line);
        popupButtonsHorizontalLine.setBackgroundColor(textColor);

        View popupButtonsVerticalLine = findViewById(R.id.popup_buttons_vertical_line);
        popupButtonsVerticalLine.setBackgroundColor(textColor);
    }

    /**
     * Play trigger sound.
     */
    private void playTriggerSound(final Tour tour, final Stop stop) {
        // No sound in airplane mode
        if (Connection.isAirplaneModeOn(this))
            return;

        // Uses the stop's "poi_triggering_audio" source when it has one, and otherwise the default
        // notification ringtone; airplane mode skips both.
        final Source source = TourMLManager.getInstance().getSource(tour, stop,
                "poi_triggering_audio");

        if (source != null) {
            // The source URI is resolved to a local file path through a callback, and the player
            // is then prepared synchronously on that path before it starts.
            dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    String path = source.getFilePath();

                    try {
                        // The player is kept in a field so onDestroy can stop and release it;
                        // on error the player is logged and released, and the popup still shows.
                        alertMediaPlayer = new MediaPlayer();
                        alertMediaPlayer.setDataSource(path);
                        alertMediaPlayer.prepare();
                        alertMediaPlayer.start();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        if (alertMediaPlayer != null) {
                            alertMediaPlayer.release();
                            alertMediaPlayer = null;
                        }
                    }
                }
            });

        } else {
            // Play the default notification ringtone if the stop has no trigger sound
            try {
                // The ringtone is not kept in a field, so onDestroy does not stop it; any failure
                // is printed and the popup carries on.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(TriggerPopupActivity.this, notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Triggered when the user click on play button / background.
     *
     * @param view {@link View}, the button
     */
    private void onPlayStopClicked(View view) {
        // Send the broadcast
        Intent intent = new Intent(BROADCAST_TRIGGER_POPUP_FINISH);
        // The accept broadcast includes the stop id so that receivers know which stop the user
        // accepted.
        intent.putExtra(EXTRA_STOP_ID, stopId);
        intent.putExtra(EXTRA_RESULT, RESULT_OK);
        LocalBroadcastManager.getInstance(TriggerPopupActivity.this).sendBroadcast(intent);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If played, stop the sound
        if (alertMediaPlayer != null) {
            // Only the player created for custom trigger audio is stopped here; it stays null when
            // the ringtone path was taken or the player failed.
            alertMediaPlayer.stop();
            alertMediaPlayer.release();
        }

        // The binder is null if the service never connected or has disconnected, and in either
        // case there is no observer to remove.
        if (triggeringBinder != null)
            triggeringBinder.unRegisterObserver(this);

        try {
            // unbindService throws if there is no binding; the exception is ignored so that
            // teardown still completes.
            unbindService(this);
        } catch (Exception ignored) {}
    }

    @Override
    public boolean triggerStop(Trigger trigger) {
        // Start-of-trigger events are ignored here; the popup reacts only to exits.
        return false; // Nothing to do here
    }

    /**
     * An exit for a different stop is ignored; an exit for the displayed stop closes the popup
     * through the same cancel broadcast the Cancel button uses.
     */
    @Override
    public void exitTrigger(Trigger trigger) {
        // Only treat events for the current stopId
        if (!trigger.stop.getId().equals(stopId))
            return;

        // Close the popup with a cancel result
        cancelPopup();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the service returns its TriggeringBinder from onBind.
        triggeringBinder = (TriggeringService.TriggeringBinder) service;
        if (triggeringBinder == null)
            return;

        triggeringBinder.registerObserver(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the binder stops onDestroy from unregistering through a connection that has
        // been lost.
        triggeringBinder = null;
    }
}
