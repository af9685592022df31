/*
 * Runs the app's loading screen: it binds the triggering service, plays optional intro, loop and
 * outro animations from assets, and finds a reachable server. It then either downloads the
 * application or loads the copy saved in local storage. processApplication sets up the theme,
 * fonts, alarm, translations, volume and billing, then starts the asset download, whose result
 * goes to the subclass through onApplicationAssetsDownloaded. checkAndStartNextActivity then
 * handles Bluetooth permissions and the BLE scan before startNextActivity leaves the screen. The
 * animation flags and dataLoadStarted are shared between UI callbacks and a background thread that
 * waits for the animations to finish.
 */
package com.aldenor.orpheodroidui.loading;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.service.BleScanServiceCallBack;
import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.billing.IAPManager;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.alarm.AlarmBleReceiver;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.menu.trigger.api.IBleTriggering;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.IO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity is its own ServiceConnection for TriggeringService and its own
 * BleScanServiceCallBack, so scan start results come back to onSuccessStartScan and
 * onErrorStartScan here. Subclasses only decide what happens once asset downloading ends.
 */
public abstract class BaseLoadingActivity extends Activity implements ServiceConnection, BleScanServiceCallBack {

    /**
     * Request code passed by checkAndStartNextActivity to requestNeededPermissions;
     * onRequestPermissionsResult acts only on this value.
     */
    private final static int PERMISSIONS_REQUEST = 1;

    protected Logger LOG = LoggerFactory.getLogger(BaseLoadingActivity.class);

    /**
     * A single persistence object serves the whole flow: it supplies saved server URIs, answers
     * whether the application is saved, loads it, and is handed to both the application and asset
     * downloads.
     */
    protected IDataPersistence dataPersistence = new DataFilesPersistence(null);
    protected TourMLDownload dataDownload;

    /**
     * Set in loadData from AppId; used both to build the download URL and to look up the locally
     * saved application.
     */
    private String applicationID = null;
    /**
     * Guards loadData in onResume. Only the "yes" button of the Bluetooth-disabled popup resets it
     * to false, so coming back from the Bluetooth settings reruns the whole sync.
     */
    private boolean dataLoadStarted = false;
    private ProgressBar progressBar;
    private BrateriaTextView txtInfo;

    protected LottieAnimationView lottieViewIntro;
    protected LottieAnimationView lottieViewLoop;
    protected LottieAnimationView lottieViewOutro;
    protected boolean hasIntroAnim = false;
    protected boolean hasLoopAnim = false;
    protected boolean hasOutroAnim = false;
    /**
     * Becomes true on the first repeat of the loop animation, or at once when there is no loop
     * asset; the thread in startNextActivity polls it every 100 ms.
     */
    protected boolean lottieAnimationLoopFinished;
    /**
     * Becomes true when the outro ends, or at once when there is no outro asset; this is the last
     * wait before the next activity opens.
     */
    protected boolean lottieAnimationOutroFinished;

    /**
     * Stays null until onServiceConnected runs, which happens asynchronously after bindService, so
     * every use must check for null.
     */
    protected TriggeringService.TriggeringBinder triggeringServiceBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide smartphone navigation bar
        if (ApplicationIntentFeatures.instance.hideNavigationBar) {
            LOG.info("Hide navigation bar");
            View decorView = getWindow().getDecorView();
            int uiOptions =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }

        setContentView(R.layout.loading);

        // Default UI
        txtInfo = findViewById(R.id.loading_infos);
        txtInfo.setTextSize(FontSize.body1);

        progressBar = findViewById(R.id.loading_progress_circle);
        // SRC_IN keeps the spinner's shape and alpha but replaces its colour with the loading text
        // colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.loading_text), PorterDuff.Mode.SRC_IN);

        // Lottie UI
        lottieViewIntro = findViewById(R.id.loading_lottie_view_intro);
        lottieViewLoop = findViewById(R.id.loading_lottie_view_loop);
        lottieViewOutro = findViewById(R.id.loading_lottie_view_outro);
        // Must run after the three animation views are found, because it configures them and
        // switches which layout is visible.
        startAnimationIfNeeded();

        // Bind triggering service
        Intent intent = new Intent(this, TriggeringService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later in
        // onServiceConnected, not by the end of onCreate.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sync runs on the first resume, and again only after the Bluetooth settings were opened.
        if (!dataLoadStarted) {
            // The flag is set before the load starts, so another resume during the asynchronous
            // server check does not start a second load.
            dataLoadStarted = true;
            loadData();
        }

        // Sent on every resume, including returns from the permission dialog or the Bluetooth
        // settings.
        AnalyticsManager.sendScreenView(this, getResources().getString(R.string.analytics_screen_loading), this.getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        try {
            // unbindService throws if the connection is not registered; any exception here is
            // ignored so that destruction always completes.
            unbindService(this);
        } catch (Exception e) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // grantResults is never read; permissions are checked again through checkBlePermissions,
        // so a partial grant counts as denied.
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // notify service permission is granted
                if (triggeringServiceBinder != null) {
                    // Skipped when the service has not connected yet, in which case the service
                    // gets no notice.
                    triggeringServiceBinder.onPermissionGranted();
                }

                // retry to init ble
                if (checkBlePermissions()) {
                    initBleSDKScan();
                } else {
                    // When permissions are still missing, the app moves on without BLE scanning
                    // instead of asking again.
                    startNextActivity();
                }
            }
        }
    }

    /**
     * Called from downloadAssetsApplication with true after all assets are downloaded, or false
     * when the asset handler reports a failed task. It gets the server used and the application.
     * It is not called when no server was available. checkAndStartNextActivity is there to
     * continue with BLE and navigation.
     */
    protected abstract void onApplicationAssetsDownloaded(boolean downloadSuccess, Server server, Application application);

    private boolean useLottie() {
        // True if any of the three animation assets exists; this also decides whether
        // startNextActivity waits for the animations.
        return hasIntroAnim || hasLoopAnim || hasOutroAnim;
    }

    private String getDownloadProcess() {
        // Precedence: the resource flag forces "Custom"; otherwise the theme property is used, and
        // a null or empty value falls back to "Complete". This runs from
        // downloadAssetsApplication, after ThemeManager.init, so the theme property is available
        // by then.
        boolean useCustomDownloadProcess = getResources().getBoolean(R.bool.loading_use_custom_download_process);
        if (useCustomDownloadProcess) {
            return "Custom";
        } else {
            String downloadProcess = ThemeManager.getInstance().getPropertyString("theme_download_process");
            if (TextUtils.isEmpty(downloadProcess)) {
                return "Complete";
            } else {
                return downloadProcess;
            }
        }
    }

    private void startAnimationIfNeeded() {
        // Check if animation files exist (Ex : loading_animation_intro.json)
        hasIntroAnim = IO.isAssetExists(this, "loading_animation_intro.json");
        hasLoopAnim = IO.isAssetExists(this, "loading_animation_loop.json");
        hasOutroAnim = IO.isAssetExists(this, "loading_animation_outro.json");

        if (!useLottie()) {
            return;
        }

        // INVISIBLE rather than GONE keeps the default layout's space while the animation layout
        // is shown.
        findViewById(R.id.loading_default_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.loading_lottie_layout).setVisibility(View.VISIBLE);

        if (hasIntroAnim) {
            lottieViewIntro.setAnimation("loading_animation_intro.json");
            // A repeat count of zero plays the intro once so that onAnimationEnd fires and passes
            // control to the loop.
            lottieViewIntro.setRepeatCount(0);
            lottieViewIntro.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onIntroAnimationFinished();
                }
            });
        }

        if (hasLoopAnim) {
            lottieViewLoop.setAnimation("loading_animation_loop.json");
            // An infinite loop never ends, so its first repeat marks one full cycle as done. Later
            // repeats set the same flag again, which changes nothing.
            lottieViewLoop.setRepeatCount(LottieDrawable.INFINITE);
            lottieViewLoop.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Visibility swaps when the loop starts, so the intro's last frame stays on
                    // screen until then.
                    lottieViewLoop.setVisibility(View.VISIBLE);
                    lottieViewIntro.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    onLoopAnimationFinished();
                }
            });
        }

        if (hasOutroAnim) {
            lottieViewOutro.setAnimation("loading_animation_outro.json");
            // The outro plays once; its end sets the flag that releases the waiting thread in
            // startNextActivity.
            lottieViewOutro.setRepeatCount(0);
            lottieViewOutro.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Same swap as for the loop: the loop view is hidden only once the outro has
                    // started.
                    lottieViewOutro.setVisibility(View.VISIBLE);
                    lottieViewLoop.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    onOutroAnimationFinished();
                }
            });
        }

        if (hasIntroAnim) {
            lottieViewIntro.playAnimation();
        } else {
            // With no intro, the chain moves straight on, which either starts the loop or marks it
            // finished.
            onIntroAnimationFinished();
        }
    }

    private void onIntroAnimationFinished() {
        if (hasLoopAnim) {
            lottieViewLoop.playAnimation();
        } else {
            onLoopAnimationFinished();
        }
    }

    private void onLoopAnimationFinished() {
        // Because this is set only after a full loop cycle, the outro never starts before the loop
        // has played at least once.
        lottieAnimationLoopFinished = true;
    }

    private void onOutroAnimationFinished() {
        lottieAnimationOutroFinished = true;
    }

    private void loadData() {
        // Synchroniser les données.
        txtInfo.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_data_synchro"));

        // A new downloader is created on each load, so a rerun after the Bluetooth settings does
        // not reuse the earlier instance.
        dataDownload = new TourMLDownload();
        applicationID = AppId.getApplicationID(this);

        // Added the servers from the local storage to the server manager.
        String[] LocalServerUris = dataPersistence.getServerURIs();
        // Every saved URI is registered under the same fixed name; an empty array adds nothing
        // here.
        for(String strUri : LocalServerUris){
            Server dlServer = new Server();
            dlServer.setName("AldeNor");
            dlServer.setUri(strUri);
            ServerManager.getInstance().addServer(dlServer);
        }

        // add local server
        String localServerUri = getResources().getString(R.string.server_uri_local);
        // An empty resource string turns off the extra local server.
        if (!localServerUri.isEmpty()) {
            Server dlServer = new Server();
            dlServer.setName("Local");
            dlServer.setUri(localServerUri);
            ServerManager.getInstance().addServer(dlServer);
        }

        // Check all servers to known the one that can be used.
        ServerManager.getInstance().checkServers(this, new ServerHandler() {
            @Override
            public void onCheckedServers(Server checkedServer) {

                // Check server params
                if (ApplicationIntentFeatures.instance.shouldNotLoadApplicationData){
                    loadApplication(); //get the application that is in local storage
                    return;
                }

                // Launch download.
                if (checkedServer != null) {
                    downloadApplication();
                } else {
                    LOG.debug("NO SERVER AVAILABLE FOUND !");
                    // The toast appears only while the device reports an internet connection;
                    // offline, the flow goes on to the local copy or the error dialog without it.
                    if (Connection.isInternetConnected(getApplicationContext())) {
                        String message = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_no_server_found");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }

                    // check if application is already save in local storage.
                    if (dataPersistence.isApplicationSaved(applicationID)) {
                        loadApplication(); //get the application that is in local storage
                    } else {
                        // Error
                        String errDlApp = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                        // The spinner is hidden before the dialog; closing the dialog in onError
                        // goes on to the next activity with no application loaded.
                        progressBar.setVisibility(View.GONE);
                        String errProblemInternet = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_internet_problem");
                        onError(errDlApp, errProblemInternet);
                    }
                }
            }
        });
    }

    private void downloadApplication() {
        /** Download the Tourml Server.*/
        Server checkedServer = ServerManager.getInstance().getCheckedServer();
        // The server is read again from the manager rather than taken from the check callback;
        // with no checked server this returns and does nothing.
        if(checkedServer==null) return;

        // The server URI is joined directly to the path, so it has to end with a slash. For
        // example, URI X/ with ID 42 gives X/app/42, and a CMS publication ID 7 then adds
        // ?versionID=7.
        String appUrl = checkedServer.getUri() +"app/" + applicationID;
        // Append the CMS publication version if one is set.
        if(!TextUtils.isEmpty(ThemeManager.getInstance().getCmsPublicationId())){
            appUrl = appUrl +"?versionID="+ ThemeManager.getInstance().getCmsPublicationId();
        }

        LOG.debug("computeApplicationAssetsInfos ***" + appUrl + "***");

        //Download App tourML
        dataDownload.downloadApplication(
                this,
                appUrl,
                dataPersistence,
        new DownloadHandler() {

            @Override
            public void onFailure(Throwable error) {
                // A failed download is not fatal when a saved copy exists; only when both fail
                // does the user see the internet error.
                if(dataPersistence.isApplicationSaved(applicationID)){
                    loadApplication(); //get the application that is in local storage
                }else{
                    String errDlApp = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                    LOG.debug(errDlApp + error.getMessage());
                    progressBar.setVisibility(View.GONE);
                    // Afficher un popup d'erreur pour indiquer à l'utilisateur d'allumer sa connection internet.
                    String errProblemInternet = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_internet_problem");
                    onError(errDlApp, errProblemInternet);
                }
            }

            @Override
            public void onDownloadedApplication(Application application) {
                //d) Download application
                LOG.debug("download application success");
                // Downloaded and locally loaded applications go through the same
                // processApplication path.
                processApplication(application);
            }
        });
    }


    private void loadApplication(){
        // Loading is asynchronous. On success, processing continues only for a non-null
        // application; on failure, the same internet error dialog as a failed download is shown.
        dataPersistence.getApplicationById(applicationID, new PersistenceHandler() {
            @Override
            public void onFailure(Throwable error) {
                String errDlApp = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                LOG.debug(errDlApp + error.getMessage());
                progressBar.setVisibility(View.GONE);
                String errProblemInternet = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_internet_problem");
                onError(errDlApp, errProblemInternet);
            }

            @Override
            public void onSuccessLoadApplication(Application application) {
                if(application!=null){
                    processApplication(application);
                }
            }
        });
    }


    private void processApplication(Application application){
        LOG.debug("application id : " + application.getId());

        //e) Download assets application
        LOG.debug("download assets");

        // Application metadata
        TourMLManager.getInstance().setCurrentApplication(application);

        //Add other servers local connection
        boolean otherServersFound = false;
        // Each config whose property set has both server_local_ip and server_local_uri adds a
        // server. Names are matched ignoring case, so SERVER_LOCAL_IP also counts, and when a name
        // repeats the last value wins.
        if(application.getApplicationMetadata() != null && application.getApplicationMetadata().getConfigList() != null){
            for(Config config : application.getApplicationMetadata().getConfigList()){
                if(config.getPropertySet()!=null && config.getPropertySet().getList() != null){
                    Server tempLocalServer = new Server();
                    for(Property propertyItem : config.getPropertySet().getList()){
                        if(propertyItem.getName().equalsIgnoreCase("server_local_ip")){
                            tempLocalServer.setIp(propertyItem.getProperty());
                        }
                        if(propertyItem.getName().equalsIgnoreCase("server_local_uri")){
                            tempLocalServer.setUri(propertyItem.getProperty());
                        }
                    }
                    //If a server that has all properties then we add it otherwise we don't.
                    if(tempLocalServer.getUri()!=null && tempLocalServer.getIp()!=null){
                        ServerManager.getInstance().addServer(tempLocalServer);
                        otherServersFound = true;
                    }
                }
            }
        }

        // Initialize theme manager
        ThemeManager.getInstance().init(application);

        // Initialize font and color for BrateriaTextView
        FontSize.initWithTheme(this);

        // Initialise the BLE alarm receiver
        String jsonAlarmBle = ThemeManager.getInstance().getPropertyString("alarm_ble_json");
        // The alarm receiver gets its configuration from the theme property string.
        AlarmBleReceiver.getInstance().initFromJson(this, jsonAlarmBle);

        // Initialize translation manager
        TranslationManager.getInstance().init(application);


        /** Set the default volume*/
        Integer defaultVolume = ThemeManager.getInstance().getProperty("theme_sound_default_volume");
        if (defaultVolume != null) {
            try {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int musicStreamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The theme value is a percentage of the music stream's maximum. Multiplying
                // before dividing keeps precision: with max 15 and default 60, 900/100 gives 9;
                // with 50, 750/100 gives 7 after integer truncation. Flag 0 shows no volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (musicStreamMaxVolume * defaultVolume) / 100, 0);
            } catch (Exception e) {
                // A failure here is only printed, and processing continues without changing the
                // volume.
                e.printStackTrace();
            }
        }

        //f) check additional servers if needed
        if (otherServersFound) {
            ServerManager.getInstance().checkServers(this, new ServerHandler(){
                @Override
                public void onCheckedServers(Server checkedServer) {
                    downloadAssetsApplication(checkedServer, application);
                }
            });
        } else {
            // This can be null, for instance after a local load when no server answered;
            // downloadAssetsApplication then skips the assets.
            downloadAssetsApplication(ServerManager.getInstance().getCheckedServer(), application);
        }

        // Init the billing manager
        IAPManager.INSTANCE.init(this);
    }

    private void downloadAssetsApplication(Server checkedServer, Application application) {
        // With no server, the asset download and onApplicationAssetsDownloaded are skipped, and
        // the flow goes straight on to BLE and navigation.
        if (checkedServer==null) {
            LOG.error("NO SERVER AVAILABLE FOUND !");
            if (Connection.isInternetConnected(getApplicationContext())) {
                String message = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_no_server_found");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            checkAndStartNextActivity(application);
            return;
        }

        String downloadProcess = getDownloadProcess();
        // The download process has to be set on the manager before downloadApplicationAssets
        // starts.
        DownloadManager.getInstance().setDownloadProcess(this, downloadProcess);

        DownloadManager.getInstance().downloadApplicationAssets(
                getApplicationContext(),
                application,
                dataPersistence,
                new DownloadAssetHandler() {
                    @Override
                    public void onDownloadedAllAssets() {
                        onApplicationAssetsDownloaded(true, checkedServer, application);
                    }

                    @Override
                    public void onFailureDownloadTask(String jsonTitle, Throwable error) {
                        // The failed task's title and error are not passed on; the subclass sees
                        // only false.
                        onApplicationAssetsDownloaded(false, checkedServer, application);
                    }
                });
    }

    /**
     * Callers may be on callback threads, so the dialog is built on the UI thread. Titles can be
     * null, as in the BLE paths. Whether the user taps OK or closes the dialog some other way, the
     * dismiss listener goes on to the next activity.
     */
    protected void onError(String title, String message){
        LOG.error(message);

        // A finishing activity cannot show a dialog, so navigation continues at once after
        // logging.
        if(isFinishing()){
            startNextActivity();
        }else{
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ui_ok), null)
                    .setOnDismissListener(dialog -> {
                        startNextActivity();
                    })
                    .show());
        }
    }


    protected void startNextActivity() {
        String jsonLottie = ThemeManager.getInstance().getPropertyString("theme_loading_animation");
        // A non-empty theme animation bypasses the local animations. It opens LottieActivity in a
        // new task with the JSON as an extra, clears activities above it, and finishes this one at
        // once.
        if (jsonLottie != null && jsonLottie.length() > 0) {
            Intent intent = new Intent(BaseLoadingActivity.this, LottieActivity.class);
            // Activity to be focused must be open in a new stack in a new thread
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("LOTTIE_JSON", jsonLottie);
            startActivity(intent);
            finish();
        } else {
            // The waiting is done on a separate thread because it blocks in 100 ms sleeps; the UI
            // thread stays free to run the animations that set the flags.
            new Thread(() -> {
                if (useLottie()) {

                    // Attendre la fin de l'animation en boucle
                    while (!lottieAnimationLoopFinished) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Jouer l'animation de fin
                    if (hasOutroAnim) {
                        // Playback has to start on the UI thread; the outro's end listener then
                        // sets the flag the next loop waits on.
                        runOnUiThread(() -> {
                            lottieViewOutro.playAnimation();
                        });
                    } else {
                        onOutroAnimationFinished();
                    }

                    // Attendre la fin de l'animation de fin
                    while (!lottieAnimationOutroFinished) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Poursuivre vers l'activité suivante
                String activityId = getResources().getString(R.string.intent_loading_next_activity);
                Class<?> activityClass = ClassUtils.getClassFromClassName(activityId);
                if (activityClass == null) {
                    return;
                }

                // Both startActivity and finish are called from this background thread, after all
                // animation waits.
                Intent intent = new Intent(BaseLoadingActivity.this, activityClass);
                startActivity(intent);

                finish();
            }).start();
        }
    }



    //----------------------------------------------------------------------------------------------
    // BLE SCAN
    //----------------------------------------------------------------------------------------------
    private boolean checkBlePermissions(){
        // From Android 12 (S), scanning needs BLUETOOTH_SCAN; older versions need both BLUETOOTH
        // and BLUETOOTH_ADMIN. Fine location is required on every version.
        // requestNeededPermissions asks for the same set, so the two must change together.
        boolean havePermissionAccessFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean havePermissionBluetooth = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            havePermissionBluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else {
            havePermissionBluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            havePermissionBluetooth &= ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        }

        return havePermissionAccessFineLocation && havePermissionBluetooth;
    }
        /**
         * Runs only when ble_use_sdk is true; otherwise it goes straight to the next activity,
         * even if the plain ble flag is set. Online, the triggering implementation is created from
         * its class name, and its recovery errors fall back to offline recovery. Offline, it goes
         * directly to offline recovery.
         */
        private void initBleSDKScan() {
        LOG.debug("initBleSDKScan");

        if (getResources().getBoolean(R.bool.ble_use_sdk)) {
            // Check Internet
            if (Connection.isInternetConnected(this)) {
                IBleTriggering bleTriggeringV2 = (IBleTriggering) ClassUtils.newInstanceFromClassName("com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringV2");
                if (bleTriggeringV2 != null) {
                    bleTriggeringV2.recoverConfig(this, new IBleTriggering.RecoverBleTriggeringConfigHandler() {
                        @Override
                        public void onRecoverError() {
                            recoverBLEConfigOffline();
                        }

                        @Override
                        public void onRecoverSuccess(String zonesJsonArray, String triggersJsonArray, String beaconsJsonArray) {
                            startBleScan(zonesJsonArray, triggersJsonArray, beaconsJsonArray);
                        }
                    });
                }
            } else {
                recoverBLEConfigOffline();
            }
        } else {
            startNextActivity();
        }
    }

    private void recoverBLEConfigOffline() {
        LOG.debug("Try to recover ble config offline...");
        // The offline config is used only when all three JSON arrays are non-null. Any other
        // result shows an error dialog, and closing it moves on without scanning.
        BleTriggeringManager.getInstance().recoverConfigOffline(this, new IBleTriggering.RecoverBleTriggeringConfigHandler() {
            @Override
            public void onRecoverError() {
                onError(null, "Unable to recover bluetooth triggering config");
            }

            @Override
            public void onRecoverSuccess(String zonesJsonArray, String triggersJsonArray, String beaconsJsonArray) {
                if (zonesJsonArray != null && beaconsJsonArray != null && triggersJsonArray != null) {
                    startBleScan(zonesJsonArray, triggersJsonArray, beaconsJsonArray);
                } else {
                    onError(null, "Unable to recover bluetooth triggering config");
                }
            }
        });
    }

    private void startBleScan(String zonesJsonArray, String triggersJsonArray, String beaconsJsonArray) {
        // A missing manager, a missing adapter or a disabled adapter all lead to the popup, and no
        // scan starts.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null ||
                bluetoothManager.getAdapter() == null ||
                !bluetoothManager.getAdapter().isEnabled()) {
            displayPopupBleDisabled();
            return;
        }

        LOG.debug("startBleScan");

        // Start v2
        if (BleTriggeringManager.getInstance().getBleScan() != null) {
            // The manager keeps a single scan, so an existing one is stopped before it is
            // replaced.
            BleTriggeringManager.getInstance().getBleScan().stopScan();
        }

        // Each timing below comes from a theme property, with a resource integer as fallback when
        // the property is missing.
        Integer notifDelay = ThemeManager.getInstance().getProperty("exit_museum_notif_delay");
        if(notifDelay==null){
            notifDelay = getResources().getInteger(R.integer.ble_triggering_timeout_ble_recently_scanned);
        }

        Integer timeAvoidPingPong = ThemeManager.getInstance().getProperty("ble_triggering_time_avoid_ping_pong");
        if(timeAvoidPingPong==null){
            timeAvoidPingPong = getResources().getInteger(R.integer.ble_triggering_time_avoid_ping_pong);
        }

        Integer timeoutRestartScan = ThemeManager.getInstance().getProperty("ble_triggering_timeout_restart_scan");
        if(timeoutRestartScan==null){
            timeoutRestartScan = getResources().getInteger(R.integer.ble_triggering_timeout_restart_scan);
        }

        Integer periodSendBatteryLevel = ThemeManager.getInstance().getProperty("ble_triggering_period_send_battery_levels");
        if(periodSendBatteryLevel==null){
            periodSendBatteryLevel = getResources().getInteger(R.integer.ble_triggering_period_send_battery_levels);
        }

        Integer periodSendSerialNumbers = ThemeManager.getInstance().getProperty("ble_triggering_period_send_serial_numbers");
        if(periodSendSerialNumbers==null){
            periodSendSerialNumbers = getResources().getInteger(R.integer.ble_triggering_period_send_serial_numbers);
        }

        // Each array is parsed with Gson into the BLE SDK model lists that the scan is built from.
        List<Zone> zones = new Gson().fromJson(zonesJsonArray, new TypeToken<ArrayList<Zone>>(){}.getType());
        List<Beacon> beacons = new Gson().fromJson(beaconsJsonArray, new TypeToken<ArrayList<Beacon>>(){}.getType());
        List<Trigger> triggers = new Gson().fromJson(triggersJsonArray, new TypeToken<ArrayList<Trigger>>(){}.getType());

        boolean bleLowPower = getResources().getBoolean(R.bool.ble_low_power);

        BleScan bleScan = new BleScan(
                getApplicationContext(),
                zones,
                triggers,
                beacons,
                notifDelay * 60 * 1000, // notifDelaySentForZoneInMS,
                timeAvoidPingPong * 1000, //timeAvoidPingPong,
                timeoutRestartScan * 1000, // in milli second
                periodSendBatteryLevel * 60 * 1000, // periodSendBatteryLevelsInMS,
                periodSendSerialNumbers * 60 * 1000, //periodSendSerialNumbersInMS,
                bleLowPower ? 0 : 2); // scan mode: low power or default
        BleTriggeringManager.getInstance().setBleScan(bleScan);
        // The result comes back through this activity's callbacks: success opens the next
        // activity, and an error shows a dialog that then does the same.
        bleScan.startScan(this);
    }

    protected void displayPopupBleDisabled() {
        String yes = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_yes");
        String no = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_no");
        String bleEnable = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_ble_disabled");

        // The dialog listeners reach the activity through a WeakReference and do nothing once it
        // has been collected.
        WeakReference<Context> context = new WeakReference<>(this);

        new AlertDialog.Builder(this)
                .setMessage(bleEnable)
                .setPositiveButton(yes, (dialog, which) -> {
                    Context currentContext = context.get();
                    if(currentContext != null){
                        if(currentContext instanceof BaseLoadingActivity) {
                            ((BaseLoadingActivity)currentContext).dataLoadStarted = false;
                        }
                        currentContext.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                })
                .setNegativeButton(no, (dialog, which) -> {
                    Context currentContext = context.get();
                    if(currentContext != null){
                        if(currentContext instanceof BaseLoadingActivity) {
                            ((BaseLoadingActivity)currentContext).startNextActivity();
                        }
                    }
                })
                .setOnCancelListener(dialog -> {
                    Context currentContext = context.get();
                    if(currentContext != null) {
                        if(currentContext instanceof BaseLoadingActivity) {
                            ((BaseLoadingActivity)currentContext).startNextActivity();
                        }
                    }
                })
                .show();
    }

    protected void checkAndStartNextActivity(Application application) {
        // BLE handling applies if either resource flag is set. With only ble set, initBleSDKScan
        // ends in startNextActivity once permissions are granted.
        boolean useBLE = getResources().getBoolean(R.bool.ble) || getResources().getBoolean(R.bool.ble_use_sdk);
        if (useBLE) {
            if (checkBlePermissions()) {
                // Starting the bluetooth detection
                this.runOnUiThread(this::initBleSDKScan);
            } else {
                // Request needed permissions
                requestNeededPermissions(PERMISSIONS_REQUEST);
            }
        } else {
            startNextActivity();
        }
    }

    protected void requestNeededPermissions(int requestCode) {
        // Only permissions not yet granted are added, following the same version split as
        // checkBlePermissions.
        List<String> neededPermissions = new ArrayList<>();

        // Add location permission if needed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // Add bluetooth permissions if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(Manifest.permission.BLUETOOTH);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
        }

        // Request only the required permissions
        ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[]{}), requestCode);
    }

    /**
     * Service-level scan events need no action on the loading screen.
     */
    @Override
    public void onScanServiceDestroyed() {

    }

    @Override
    public void onScanServiceTimedOut() {

    }

    @Override
    public void onSuccessStartScan() {
        // A successful scan start is what lets the loading screen finish when BLE is used.
        startNextActivity();
    }

    @Override
    public void onErrorStartScan(String errorMessage) {
        // The SDK's message is prefixed; with a null title, the dialog shows only this text.
        onError(null, "Unable to start scan : " + errorMessage);
    }

    //--------------------------------------------------------------------------
    // ServiceConnection
    //--------------------------------------------------------------------------
    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Kept so that onRequestPermissionsResult can tell the service that permission was
        // granted.
        triggeringServiceBinder = (TriggeringService.TriggeringBinder) service;
    }
}
