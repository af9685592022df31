/*
 * A list row that shows one tour's title, thumbnail, point count and duration, plus a state button
 * that reflects whether the tour must be bought, loaded, downloaded or updated. updateView must be
 * called first: it stores the TourRef, fills the texts and either marks the tour as needing
 * purchase or starts downloadOrLoadTour, which loads a saved copy or fetches the TourML from the
 * checked server and then derives the tour's download state. Clicks on the state area drive
 * purchase, retry and asset download. Asset progress arrives through the shared
 * tourAssetsDownloadHandler, and purchase results through a local broadcast receiver that is
 * registered only while the view is attached.
 */
package com.aldenor.orpheodroidui.tours;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetsTask;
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
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.utils.NumberUtils;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.StringFormat;

import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-row state in fields, so every callback reads tourRef, tour and currentTourState as
 * they stand when it fires, not as they were when the work was started.
 */
public class TourItemView extends RelativeLayout {

	/**
	 * Theme flag read once in init to choose between the centered and the regular row layout.
	 */
	protected final static String THEME_KEY_CENTER_TEXT = "theme_tours_center_text";

	protected static final Logger LOG = LoggerFactory.getLogger(TourItemView.class);

	protected BrateriaTextView txtState;
	protected ImageView imgThumbnail;
	protected ImageView imgState;
	protected ViewGroup layoutState;
	protected ViewGroup layoutInfos;
	/**
	 * Set by updateView; most methods dereference it without a null check, so clicks and callbacks
	 * assume updateView has already run.
	 */
	protected TourRef tourRef;
	/**
	 * Stays null until onTourLoaded accepts a tour whose id matches tourRef; downloadAssets and
	 * the byte count in updateTourState depend on it.
	 */
	protected Tour tour;
	/**
	 * Drives onLayoutStateClicked and the purchase receiver; it is null only before the first
	 * updateView.
	 */
	protected TourState currentTourState;
	protected String tourInAppPurchaseSku;

	protected TourMLDownload dataDownload;
	protected IDataPersistence dataPersistence;
	protected TourPresenter tourPresenter;

	/**
	 * Written by downloadAssets or its server check callback, then read by
	 * launchDownloadAssetsTour to decide whether a download can start.
	 */
	protected Server mServer;

	public TourItemView(Context context) {
		super(context);
		init();
	}

	public TourItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TourItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Every constructor funnels here, so the layout and its child views exist before any other
	 * method runs.
	 */
	private void init() {
		if (ThemeManager.getInstance().isProperty(THEME_KEY_CENTER_TEXT)) {
			LayoutInflater.from(getContext()).inflate(R.layout.view_item_tour_centered, this, true);
		} else {
			LayoutInflater.from(getContext()).inflate(R.layout.view_item_tour, this, true);
		}

		// Each row owns its own persistence, downloader and presenter instances instead of sharing
		// them between rows.
		this.dataPersistence = new DataFilesPersistence(getContext());
		this.dataDownload = new TourMLDownload();
		this.tourPresenter = new TourPresenter();

		txtState = (BrateriaTextView) findViewById(R.id.tour_item_txt_state);
		txtState.setTextSize(FontSize.subtitle1);
		imgThumbnail = (ImageView) findViewById(R.id.tour_item_img_thumbnail);
		imgState = (ImageView) findViewById(R.id.tour_item_state_image);
		layoutInfos = (ViewGroup) findViewById(R.id.tour_item_action);
		layoutState = (ViewGroup) findViewById(R.id.tour_item_layout_state);
		// The state area and the rest of the row have separate listeners: the state area handles
		// purchase, retry or download, and the rest of the row opens the tour.
		layoutState.setOnClickListener(this::onLayoutStateClicked);
		setOnClickListener(v -> startNextActivity());

		// The background color is applied only when the theme defines it; otherwise the layout's
		// own background is kept.
		if (ThemeManager.getInstance().getProperty("theme_touritem_bg_color") != null) {
			setBackgroundColor(ThemeManager.getInstance().getProperty("theme_touritem_bg_color"));
		}
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered here and unregistered in onDetachedFromWindow, so purchase updates reach only
		// rows currently on screen.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(iapReceiver, new IntentFilter(IAPManager.INSTANCE.getACTION_UPDATE()));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(iapReceiver);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus && tourRef != null) {
			// Set the download handler if an download asset task for this tour is in progress
			DownloadAssetsTask task = DownloadManager.getInstance().getDownloadTask(tourRef.getId());
			if (task != null) {
				task.setDownloadAssetHandler(tourAssetsDownloadHandler);
			}
		}
	}

	/**
	 * Resets tour and currentTourState first, so results still arriving for a previously shown
	 * tour can be told apart by their id in onTourLoaded.
	 */
	public void updateView(TourRef tourRef) {
		this.tourRef = tourRef;
		tour = null;
		currentTourState = null;
		tourInAppPurchaseSku = TourMLManager.getInstance().getProperty(tourRef, "tour_in_app_purchase_sku", null);

		String tourPoiNumber = TourMLManager.getInstance().getProperty(tourRef, "tour_poi_number", null);
		ViewGroup layoutTourPoi = this.findViewById(R.id.tour_item_layout_poi);
		if (tourPoiNumber != null && !tourPoiNumber.isEmpty()) {
			BrateriaTextView txtTourPoi = (BrateriaTextView) findViewById(R.id.tour_item_txt_poi);
			txtTourPoi.setTextSize(FontSize.subtitle1);
			txtTourPoi.setText(tourPoiNumber);
			String voiceOverActivityContent = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "voiceover_pois").replace("%count%", tourPoiNumber);
			txtTourPoi.setContentDescription(voiceOverActivityContent);
		} else
			layoutTourPoi.setVisibility(GONE);

		// The default of "-1" hides the duration when the property is missing; a non-numeric value
		// makes Integer.valueOf throw NumberFormatException.
		int duration = Integer.valueOf(TourMLManager.getInstance().getProperty(tourRef, "tour_duration", "-1"));
		ViewGroup layoutDuration = this.findViewById(R.id.tour_item_layout_duration);
		if (duration > 0) {
			String min = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "unit_time_min");
			String hour = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "unit_time_hour");
			BrateriaTextView txtTourDuration = (BrateriaTextView) findViewById(R.id.tour_item_txt_duration);
			txtTourDuration.setTextSize(FontSize.subtitle1);
			// The duration is passed to StringFormat.getDurationString with the translated minute
			// and hour units, which builds the displayed text.
			txtTourDuration.setText(StringFormat.getDurationString(duration, min, hour));
		} else
			layoutDuration.setVisibility(GONE);

		// The info container is hidden only when both the point count and the duration rows are
		// gone.
		if (layoutTourPoi.getVisibility() == GONE && layoutDuration.getVisibility() == GONE) {
			layoutInfos.setVisibility(GONE);
		} else {
			layoutInfos.setVisibility(VISIBLE);
		}


		if (tourRef.getTitle() != null) {
			BrateriaTextView txtTitle = (BrateriaTextView) findViewById(R.id.tour_item_title);
			txtTitle.setTextSize(FontSize.H6);
			txtTitle.setText(tourRef.getTitle());
		}

		// Prefer the thumbnail localized for the device language, if any
		Asset localizedTourImage = getLocalizedTourImage();
		if (localizedTourImage != null) {
			AssetPresenter.INSTANCE.loadBitmapInto(getContext(), dataPersistence, localizedTourImage, imgThumbnail);
		} else {
			tourPresenter.updateTourImage(getContext(), dataPersistence, this.tourRef, this.imgThumbnail);
		}

		// Check if a in app product ID is set
		// If the tour is not already purchased, the state is updated to PURCHASE_NEEDED
		if (tourInAppPurchaseSku != null && !IAPManager.INSTANCE.isPurchased(tourInAppPurchaseSku)) {
			// A tour with a SKU that is not yet bought stops here and is not loaded; iapReceiver
			// resumes loading after the purchase.
			updateTourState(TourState.PURCHASE_NEEDED);
		} else {
			updateTourState(TourState.LOADING);
			downloadOrLoadTour();
		}

		// Set the download handler if an download asset task for this tour is in progress
		DownloadAssetsTask task = DownloadManager.getInstance().getDownloadTask(tourRef.getId());
		if (task != null) {
			task.setDownloadAssetHandler(tourAssetsDownloadHandler);
		}
	}

	/**
	 * Ignores clicks until a state exists, and does nothing in the LOADING, DOWNLOADING,
	 * DOWNLOADED and other unlisted states.
	 */
	protected void onLayoutStateClicked(View v) {
		if (currentTourState != null) {
			switch (currentTourState) {
				case PURCHASE_NEEDED:
					IAPManager.INSTANCE.purchase((Activity) getContext(), tourInAppPurchaseSku);
					break;
				case FAILURE:
					updateTourState(TourState.LOADING);
					downloadOrLoadTour();
					break;
				case UPDATE_NEEDED:
				case PARTIAL_UPDATE_NEEDED:
					// Without a connection the state is forced to PARTIAL_UPDATE_NEEDED, so an
					// UPDATE_NEEDED row is shown as partial after a failed attempt.
					if (Connection.isInternetConnected(getContext())) {
						downloadAssets();
					} else {
						displayError(TranslationManager.getInstance().getTranslationForDefaultLocale(v.getContext(), "ui_error"), TranslationManager.getInstance().getTranslationForDefaultLocale(v.getContext(), "loading_internet_problem"));
						updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Null is ignored, which lets callers pass a derived state straight through.
	 */
	public void updateTourState(TourState tourState) {
		if (tourState == null) {
			return;
		}
		currentTourState = tourState;
		LOG.debug("CurrentTourState updated : " + currentTourState);
		// When application data loading is switched off, the stored state becomes DOWNLOADED, but
		// the switch below still renders the requested state.
		if (ApplicationIntentFeatures.instance.shouldNotLoadApplicationData) {
			currentTourState = TourState.DOWNLOADED;
		}
		switch (tourState) {
			case PURCHASE_NEEDED:
				txtState.setText(IAPManager.INSTANCE.getPrice(tourInAppPurchaseSku));
				imgState.setImageResource(R.drawable.tour_item_buy);
				break;
			case LOADING:
				// Waiting for the download or load to finish
				imgState.setImageResource(R.drawable.tour_item_download);
				break;
			case QRCODE_LOCKED:
			case DOWNLOADED:
				/** Button useless **/
				layoutState.setVisibility(View.GONE);
				break;
			case DOWNLOADING:
				// Starts the label at 0%; later values come from onDownloadingAllAssets.
				txtState.setText("0%");
				imgState.setImageResource(R.drawable.tour_item_download);
				break;
			case FAILURE:
			case UPDATE_NEEDED:
			case PARTIAL_UPDATE_NEEDED:
			case PAUSED:
				// The remaining byte count is shown only once a tour has loaded and has bytes left
				// to fetch; with zero bytes the previous label text stays.
				long assetsBytesToDownload = 0;
				if (tour != null) {
					assetsBytesToDownload = TourMLManager.assetsBytesToDownload(tour, dataPersistence);
				}
				if (assetsBytesToDownload > 0) {
					txtState.setText(NumberUtils.bytesToString(assetsBytesToDownload, getContext()));
				}
				imgState.setImageResource(R.drawable.tour_item_download);
				break;
			default:
				break;
		}
	}

	@Nullable
	private Asset getLocalizedTourImage() {
		String adequateLocalizeImage = "tour_vignette_" + Locale.getDefault().getLanguage();
		AssetRef objectGet = null;
		if (tourRef != null && tourRef.getAssetRefList() != null)  {
			for (AssetRef currentObj : tourRef.getAssetRefList()) {
				if (currentObj.getUsage().equalsIgnoreCase(adequateLocalizeImage)) {
					objectGet = currentObj;
					break;
				}
			}
		}
		if (objectGet == null) {
			return null;
		}
		Application currentApplication = TourMLManager.getInstance().getCurrentApplication();
		return TourMLManager.getInstance().getAsset(currentApplication, objectGet.getId());
	}

	/**
	 * In forced offline mode only a saved copy is loaded, and a tour with no saved copy is simply
	 * shown as DOWNLOADED. Otherwise a saved copy is reused only when its stored last-modified
	 * value equals the reference's, and anything else triggers a server download.
	 */
	private void downloadOrLoadTour() {
		if (getResources().getBoolean(R.bool.force_offline)) {
			if (dataPersistence.isTourSaved(tourRef.getId())) {
				loadTourOffline();
			} else {
				updateTourState(TourState.DOWNLOADED);
			}
		} else {
			String savedLastModified = dataPersistence.getTourLastModified(tourRef.getId());
			if (tourRef.getLastModified().equals(savedLastModified) && dataPersistence.isTourSaved(tourRef.getId())) {
				/* Same version saved => Load tour offline */
				loadTourOffline();
			} else {
				/* Version exist on the server => Download it */
				Server mServer = ServerManager.getInstance().getCheckedServer();
				if (mServer != null) {
					// The tour address is the server URI with the reference path appended
					// directly, with no separator added.
					String tourUri = mServer.getUri() + tourRef.getPath();
					dataDownload.downloadTour(getContext(), tourUri, dataPersistence, new DownloadHandler() {
						@Override
						public void onDownloadedTour(Tour tour) {
							onTourLoaded(tour);
						}
						@Override
						public void onFailure(Throwable throwable) {
							// A failed download still succeeds from disk if an older copy was
							// saved, so a row shows FAILURE only when neither source works.
							if (dataPersistence.isTourSaved(tourRef.getId())) {
								loadTourOffline();
							} else {
								updateTourState(TourState.FAILURE);
							}
						}
					});
				} else {
					updateTourState(TourState.FAILURE);
				}
			}
		}
	}

	/**
	 * Both outcomes arrive through the persistence callback; a load error leaves the row in
	 * FAILURE, which a click on the state area retries.
	 */
	private void loadTourOffline() {
		LOG.debug("loadTourOffline " + tourRef.getId());
		dataPersistence.getTourById(tourRef.getId(), new PersistenceHandler() {
			@Override
			public void onSuccessLoadTour(Tour tour) {
				onTourLoaded(tour);
			}

			@Override
			public void onFailure(Throwable throwable) {
				updateTourState(TourState.FAILURE);
			}

		});
	}

	/**
	 * A null tour means failure. A tour whose id differs from the current tourRef is dropped
	 * without changing the state, which guards against a late result after the view was rebound to
	 * another tour.
	 */
	private void onTourLoaded(Tour tour) {
		if (tour == null) {
			updateTourState(TourState.FAILURE);
			return;
		}
		// CHECK LOADED TOUR ID SIMILAR TO SAVED TOURREF ID
		if (!tour.getId().equals(tourRef.getId())) return;

		this.tour = tour;
		// The presenter compares the loaded tour with the saved assets to choose a state such as
		// DOWNLOADED or UPDATE_NEEDED.
		TourState tourState = tourPresenter.getTourDownloadState(dataPersistence, tour);
		updateTourState(tourState);
	}

	///////////////// ASSET DOWNLOAD HANDLER /////////////////////

	/**
	 * Download assets from tour
	 */
	private void downloadAssets() {
		// Requires a loaded tour, because the asset list comes from it.
		if (this.tour == null) {
			return;
		}
		// Uses the already checked server when there is one; otherwise servers are checked
		// asynchronously and the download continues in the callback.
		mServer = ServerManager.getInstance().getCheckedServer();
		if (mServer != null) {
			launchDownloadAssetsTour(this.tour);
		} else {
			if (Connection.isInternetConnected(getContext())) {
				ServerManager.getInstance().checkServers(getContext(), new ServerHandler() {
					@Override
					public void onCheckedServers(Server checkedServer) {
						mServer = checkedServer;
						// The checked server may be null here, and launchDownloadAssetsTour
						// handles that case itself.
						launchDownloadAssetsTour(tour);
					}
				});
			}
		}
	}

	/**
	 * Without a server the row returns to PARTIAL_UPDATE_NEEDED, and an error dialog is shown only
	 * when there is also no internet connection.
	 */
	private void launchDownloadAssetsTour(Tour tour) {
		if (mServer == null) {
			LOG.debug("Server is null");
			if (!Connection.isInternetConnected(getContext())) {
				LOG.debug("No Internet Connection");
				displayError(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "ui_error"), TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "loading_internet_problem"));
			}
			updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
		} else {
			// Precedence runs from the default "Complete", to the theme's
			// "theme_download_process", to the tour's "tour_download_process", so a tour value set
			// to "X" wins over a theme value set to "Y".
			String process = "Complete";
			if (ThemeManager.getInstance().getPropertyString("theme_download_process") != null) {
				process = ThemeManager.getInstance().getPropertyString("theme_download_process");
			}

			if (TourMLManager.getInstance().getProperty(tour, "tour_download_process") != null) {
				process = TourMLManager.getInstance().getProperty(tour, "tour_download_process");
			}

			DownloadManager.getInstance().setDownloadProcess(getContext(), process);
			DownloadManager.getInstance().downloadTourAssets(getContext(), tour, dataPersistence, tourAssetsDownloadHandler);
		}
	}

	/**
	 * Most callbacks hop to the UI thread through the Activity before touching views, which
	 * requires the view's context to be an Activity. onCancelDownloadTask updates the state
	 * directly, without that hop.
	 */
	private final DownloadAssetHandler tourAssetsDownloadHandler = new DownloadAssetHandler() {
		@Override
		public void onStartDownload() {
			LOG.debug("Tour assets download started");
			((Activity) getContext()).runOnUiThread(() -> updateTourState(TourState.DOWNLOADING));
		}

		@Override
		public void onDownloadedAllAssets() {
			LOG.debug("Tour assets downloaded");
			((Activity) getContext()).runOnUiThread(() -> updateTourState(TourState.DOWNLOADED));
		}

		@Override
		public void onDownloadingAllAssets(int percent, double sizeDownloaded, double totalSizeNeeded) {
			LOG.debug("Tour assets downloading: " + percent + "%");
			((Activity) getContext()).runOnUiThread(() -> txtState.setText(percent + "%"));
		}

		@Override
		public void onCancelDownloadTask(String idObject) {
			LOG.debug("Tour assets download canceled");
			updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
		}

		@Override
		public void onFailureDownloadTask(String idObject, Throwable throwable) {
			LOG.error("Tour assets download failure ", throwable);
			((Activity) getContext()).runOnUiThread(() -> {
				displayError(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "ui_error"), throwable.getMessage());
				updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
			});
		}
	};

	/**
	 * Skips the dialog when the hosting Activity is finishing, because showing a dialog then would
	 * not reach the user.
	 */
	private void displayError(String title, String msg) {
		Activity activity = (Activity) getContext();
		if (activity == null || activity.isFinishing()) return;
		new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(getContext().getString(R.string.ui_ok), null)
				.show();
	}

	/**
	 * Opens the tour by id through the presenter regardless of the current state.
	 */
	private void startNextActivity() {
		tourPresenter.startTourActivity(getContext(), tourRef.getId());
	}

	/**
	 * Any update broadcast re-checks the purchase; loading starts only if this row is still
	 * waiting for purchase and its SKU is now owned.
	 */
	private final BroadcastReceiver iapReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If product is purchase, we proceed to download the tour
			if (tourInAppPurchaseSku != null && currentTourState == TourState.PURCHASE_NEEDED && IAPManager.INSTANCE.isPurchased(tourInAppPurchaseSku)) {
				downloadOrLoadTour();
			}
		}
	};
}
