package com.aldenor.orpheodroidui.loading;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;

/**
 * The plain loading screen: once the application and its own assets are there, it goes on to the
 * next screen; the tours are downloaded later, when the user opens them.
 */
public class LoadingActivity extends BaseLoadingActivity {

    @Override
    protected void onApplicationAssetsDownloaded(boolean downloadSuccess, Server server, Application application) {
        // Tours are not needed here. On failure the user sees the download error and an internet
        // hint, both in the default locale.
        if (downloadSuccess) {
            checkAndStartNextActivity(application);
        } else {
            onError(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "loading_download_app_failed"),
                    TranslationManager.getInstance().getTranslationForDefaultLocale(this, "loading_internet_problem"));
        }
    }
}
