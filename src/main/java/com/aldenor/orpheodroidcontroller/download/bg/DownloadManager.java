/*
 * A process-wide singleton that turns an application, tour, stop or single asset into a queue of
 * assets still to download. It asks the current DownloadProcess to compute totals and starts one
 * DownloadAssetsTask per task id on the AsyncTask thread pool. Running tasks live in a concurrent
 * map keyed by task id; asking again for an id still in the map only moves the new caller's
 * handler onto the running task. Every task also reports to the single global handler here, which
 * updates byte and asset counters in the task's InfoDownload, forwards overall progress to the
 * task's current handler, and removes map entries.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.R;
import com.aldenor.orpheodroidcontroller.download.process.CompleteDownloadProcess;
import com.aldenor.orpheodroidcontroller.download.process.DownloadProcess;
import com.aldenor.orpheodroidcontroller.download.process.ProgressiveDownloadProcess;
import com.aldenor.orpheodroidcontroller.download.process.SpecificRequiredAssetsDownloadProcess;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidutils.ClassUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class handles the list of files that must be downloaded. It then builds a task based on the
 * list of files. The task is an {@link AsyncTask} so the UI thread is not blocked. The class call
 * the {@link DownloadAssetHandler} methods to signal all the progress during the process. It is
 * able to manage multiple tasks according to the tour parts the user goes through. Each instance of
 * a DownloadAssetsTask is associated to a key (a string id)
 */
public class DownloadManager {

  private final String TAG = "DownloadManager";

  /**
   * Task id is the application id, the tour id, tour id plus stop id, or the asset id. An entry
   * exists from task start until completion of the required assets, a cancel or a failure removes
   * it.
   */
  private final ConcurrentHashMap<String, DownloadAssetsTask> downloadAssetsTaskByTaskId = new ConcurrentHashMap<>();

  /**
   * Set on every task by startDownloadAssetsTask; progress and per-asset events arrive from task
   * background threads, so every map access goes through the concurrent map.
   */
  private final DownloadAssetHandler globalDownloadAssetHandler =
      new DownloadAssetHandler() {
        @Override
        public void onDownloadedAsset(final DownloadAsset downloadAsset) {
          Log.d(TAG, "onAssetDownloaded for task " + downloadAsset.getDownloadTaskId());
          // Only the entry whose key equals the asset's task id is handled; keys are unique, so at
          // most one matches.
          for (ConcurrentHashMap.Entry<String, DownloadAssetsTask> entry : downloadAssetsTaskByTaskId
              .entrySet()) {
            if (downloadAsset.getDownloadTaskId().equals(entry.getKey())) {
              DownloadAssetsTask downloadAssetsTask = entry.getValue();
              InfoDownload infoDownload = downloadAssetsTask.getInfoDownload();
              downloadAssetsTask.getDownloadAssetHandler().onDownloadedAsset(downloadAsset);
              // The finished asset's bytes join the running total, so later progress counts
              // finished assets plus the current one.
              infoDownload.setTotalDownloadedBytes(infoDownload.getTotalDownloadedBytes()
                                                       + downloadAsset.getDownloadedBytes());

              infoDownload.setNbAssetsDownloaded(infoDownload.getNbAssetsDownloaded() + 1);
              if (infoDownload.getNbRequiredAssetsToDownload() == 0) {
                // Completion was already reported when the task started, so only the entry leaves.
                downloadAssetsTaskByTaskId.remove(downloadAsset.getDownloadTaskId());
              } else if (infoDownload.getNbAssetsDownloaded() == infoDownload
                  .getNbRequiredAssetsToDownload()) {
                // Equality ends the task: with 3 required assets, the third completion reports
                // done and removes the entry, so later assets of the same task find no entry and
                // are not counted.
                Log.d(TAG, "All assets downloaded for task: " + downloadAsset.getDownloadTaskId());
                downloadAssetsTask.getDownloadAssetHandler().onDownloadedAllAssets();
                downloadAssetsTaskByTaskId.remove(downloadAsset.getDownloadTaskId());
              }
            }
          }
        }

        @Override
        public void onDownloadingAsset(final DownloadAsset downloadAsset) {
          for (ConcurrentHashMap.Entry<String, DownloadAssetsTask> entry : downloadAssetsTaskByTaskId
              .entrySet()) {
            if (downloadAsset.getDownloadTaskId().equals(entry.getKey())) {
              DownloadAssetsTask downloadAssetsTask = entry.getValue();
              InfoDownload infoDownload = downloadAssetsTask.getInfoDownload();
              // Overall percent is finished bytes plus current-asset bytes over the total size: 3
              // MB done, 1 MB of the current asset and 8 MB total give 50.
              long downloadedBytesCurrentAsset = downloadAsset.getDownloadedBytes();
              long totalDownloadedBytes =
                  infoDownload.getTotalDownloadedBytes() + downloadedBytesCurrentAsset;
              double totalSizeToDownload = infoDownload.getTotalSizeToDownload();
              infoDownload.setTotalProgress(
                  (int) ((double) totalDownloadedBytes / totalSizeToDownload * 100));
              // Forwards to the task's current handler, which may have been swapped by a repeat
              // request.
              downloadAssetsTask.getDownloadAssetHandler()
                  .onDownloadingAllAssets(infoDownload.getTotalProgress(),
                                          totalDownloadedBytes, totalSizeToDownload);
            }
          }
        }

        @Override
        public void onCancelDownloadTask(String taskId) {
          // A null id is ignored without touching the map.
          if (taskId == null) {
            return;
          }
          for (ConcurrentHashMap.Entry<String, DownloadAssetsTask> entry : downloadAssetsTaskByTaskId
              .entrySet()) {
            if (taskId.equals(entry.getKey())) {
              DownloadAssetHandler downloadAssetHandler = entry.getValue().getDownloadAssetHandler();
              downloadAssetHandler.onCancelDownloadTask(taskId);
            }
          }
          // The entry is removed after the task's handler is told, even if no entry matched.
          downloadAssetsTaskByTaskId.remove(taskId);
        }

        @Override
        public void onFailureDownloadTask(String taskId, Throwable error) {
          if (taskId == null) {
            return;
          }
          for (ConcurrentHashMap.Entry<String, DownloadAssetsTask> entry : downloadAssetsTaskByTaskId
              .entrySet()) {
            // A failure drops the entry, so a later request for the same id builds a new task.
            DownloadAssetHandler downloadAssetHandler = entry.getValue().getDownloadAssetHandler();
            if (taskId.equals(entry.getKey())) {
              downloadAssetHandler.onFailureDownloadTask(taskId, error);
            }
          }
          downloadAssetsTaskByTaskId.remove(taskId);
        }

      };

  private DownloadProcess downloadProcess;

  /**
   * The instance is created when getInstance is first called, and JVM class initialisation makes
   * that a one-time, thread-safe step.
   */
  private static final class DownloadManagerHolder {

    static final DownloadManager instance = new DownloadManager();
  }

  public static DownloadManager getInstance() {
    return DownloadManagerHolder.instance;
  }

  private DownloadManager() {
    // Every request uses the complete strategy until setDownloadProcess picks another.
    downloadProcess = new CompleteDownloadProcess();
  }

  /**
   * Download the required assets of the Application.
   *
   * @param context The application context.
   * @param application The application to download.
   * @param dataPersistence The implementation of user data saving.
   * @param downloadAssetHandler The {@link DownloadAssetHandler} to signal progress.
   */
  public synchronized void downloadApplicationAssets(final Context context,
                                                     final Application application,
                                                     final IDataPersistence dataPersistence,
                                                     final DownloadAssetHandler downloadAssetHandler) {
    // Missing data counts as nothing to download: the handler is told all is done and no task is
    // created.
    if (application == null || application.getAssetList() == null || application.getId() == null) {
      downloadAssetHandler.onDownloadedAllAssets();
      // stop process when there is nothing to download
      return;
    }

    final String taskId = application.getId();
    DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskByTaskId.get(taskId);
    // A running task is reused: only its handler changes, and onStartDownload is not called again.
    if (downloadAssetsTask != null) {
      Log.d(TAG, "Re-using existing task " + taskId);
      downloadAssetsTask.setDownloadAssetHandler(downloadAssetHandler);
      // stop process in this current state
      return;
    }

    downloadAssetHandler.onStartDownload();

    // Assets already saved are reported to this handler while the list is built, before any totals
    // exist.
    final List<DownloadAsset> assetsToDownload =
        createDefaultDownloadAssetsList(dataPersistence, application.getAssetList(), null, taskId,
                                        downloadAssetHandler);

    // The strategy turns the list into the queue and the counts that the task and the global
    // handler use.
    final InfoDownload infoDownload = downloadProcess.computeApplicationAssetsInfos(
        assetsToDownload);
    // With zero required assets, completion is reported now, yet a task can still start for the
    // queued assets; the global handler then only removes its entry after the first finished
    // asset.
    if (infoDownload.getNbRequiredAssetsToDownload() == 0) {
      downloadAssetHandler.onDownloadedAllAssets();
    }

    startDownloadAssetsTask(context, dataPersistence, taskId, infoDownload, downloadAssetHandler);
  }

  /**
   * Download the required assets of the Tour.
   *
   * @param context The application context.
   * @param tour The tour to download.
   * @param dataPersistence The implementation of user data saving.
   * @param downloadAssetHandler The {@link DownloadAssetHandler} to signal progress.
   */
  public synchronized void downloadTourAssets(final Context context, final Tour tour,
                                              final IDataPersistence dataPersistence,
                                              final DownloadAssetHandler downloadAssetHandler) {
    if (tour == null || tour.getAssetList() == null || tour.getId() == null) {
      downloadAssetHandler.onDownloadedAllAssets();
      // stop process on error
      return;
    }

    final String taskId = tour.getId();
    DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskByTaskId.get(taskId);
    if (downloadAssetsTask != null) {
      Log.d(TAG, "Re-using existing task " + taskId);
      downloadAssetsTask.setDownloadAssetHandler(downloadAssetHandler);
      // stop process in this current state
      return;
    }

    downloadAssetHandler.onStartDownload();

    // The tour's asset refs let each asset be paired with the ref that matches its id and usage.
    final List<DownloadAsset> assetsToDownload =
        createDefaultDownloadAssetsList(dataPersistence, tour.getAssetList(),
                                        tour.getTourMetaData().getAssetRefList(), taskId,
                                        downloadAssetHandler);

    final InfoDownload infoDownload = downloadProcess.computeTourAssetsInfos(assetsToDownload, tour);
    if (infoDownload.getNbRequiredAssetsToDownload() == 0) {
      downloadAssetHandler.onDownloadedAllAssets();
    }

    startDownloadAssetsTask(context, dataPersistence, taskId, infoDownload, downloadAssetHandler);
  }

  /**
   * Download the required assets of the Stop.
   *
   * @param context The application context.
   * @param tour The tour of the stop.
   * @param stop The stop to download.
   * @param dataPersistence The implementation of user data saving.
   * @param downloadAssetHandler The {@link DownloadAssetHandler} to signal progress.
   */
  public synchronized void downloadStopAssets(final Context context, final Tour tour,
                                              final Stop stop,
                                              final IDataPersistence dataPersistence,
                                              final DownloadAssetHandler downloadAssetHandler) {
    // Only the tour's id is checked, so tour itself must not be null.
    if (stop == null || stop.getId() == null || tour.getId() == null) {
      downloadAssetHandler.onDownloadedAllAssets();
      // stop process on error
      return;
    }

    // The id joins tour id and stop id, so tour t1 with stop s2 gives t1s2, and the same stop in
    // two tours gets two tasks.
    final String taskId = tour.getId() + stop.getId();
    DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskByTaskId.get(taskId);
    if (downloadAssetsTask != null) {
      Log.d(TAG, "Re-using existing task " + taskId);
      downloadAssetsTask.setDownloadAssetHandler(downloadAssetHandler);
      // stop process in this current state
      return;
    }

    downloadAssetHandler.onStartDownload();

    final List<DownloadAsset> assetsToDownload =
        createDefaultDownloadAssetsList(dataPersistence,
                                        TourMLManager.getInstance().getAssets(tour, stop),
                                        stop.getAssetRefList(), taskId, downloadAssetHandler);

    final InfoDownload infoDownload = downloadProcess.computeStopAssetsInfos(assetsToDownload);
    if (infoDownload.getNbRequiredAssetsToDownload() == 0) {
      downloadAssetHandler.onDownloadedAllAssets();
    }

    startDownloadAssetsTask(context, dataPersistence, taskId, infoDownload, downloadAssetHandler);
  }

  /**
   * Download an asset.
   *
   * @param context The application context.
   * @param asset The asset to download.
   * @param dataPersistence The implementation of user data saving.
   * @param downloadAssetHandler The {@link DownloadAssetHandler} to signal progress.
   */
  public synchronized void downloadAsset(final Context context, final Asset asset,
                                         final IDataPersistence dataPersistence,
                                         final DownloadAssetHandler downloadAssetHandler) {
    if (asset == null || asset.getId() == null) {
      downloadAssetHandler.onDownloadedAllAssets();
      // stop process on error
      return;
    }

    // The asset id is the key, sharing the map with application and tour ids.
    final String taskId = asset.getId();
    DownloadAssetsTask downloadAssetsTask = downloadAssetsTaskByTaskId.get(taskId);
    if (downloadAssetsTask != null) {
      Log.d(TAG, "Re-using existing task " + taskId);
      downloadAssetsTask.setDownloadAssetHandler(downloadAssetHandler);
      // stop process in this current state
      return;
    }

    downloadAssetHandler.onStartDownload();

    // Wraps the asset in a one-item list with no asset refs, so the shared list builder can be
    // reused.
    List<Asset> assetList = new ArrayList<>();
    assetList.add(asset);
    final List<DownloadAsset> assetsToDownload =
        createDefaultDownloadAssetsList(dataPersistence, assetList, null, taskId,
                                        downloadAssetHandler);

    final InfoDownload infoDownload = downloadProcess.computeAssetsInfos(assetsToDownload);
    if (infoDownload.getNbRequiredAssetsToDownload() == 0) {
      downloadAssetHandler.onDownloadedAllAssets();
    }

    startDownloadAssetsTask(context, dataPersistence, taskId, infoDownload, downloadAssetHandler);
  }

  private void startDownloadAssetsTask(final Context context,
                                       final IDataPersistence dataPersistence,
                                       final String taskId, final InfoDownload infoDownload,
                                       final DownloadAssetHandler downloadAssetHandler) {
    // With nothing queued, no task is created and any entry for the id is dropped.
    if (infoDownload.getAssetsToDownload().isEmpty()) {
      downloadAssetsTaskByTaskId.remove(taskId);
      return;
    }

    final DownloadAssetsTask downloadAssetsTask =
        new DownloadAssetsTask(context,
                               getPathDownloadAssets(), getPathDownloadZips(), dataPersistence,
            downloadAssetHandler,
            taskId, infoDownload);

    // Must come before execution, because the task calls the global handler on every event.
    downloadAssetsTask.setGlobalHandler(globalDownloadAssetHandler);

    // Stored before execution, so callbacks from the new task can already find its entry.
    downloadAssetsTaskByTaskId.put(taskId, downloadAssetsTask);
    // The thread pool executor lets tasks for different ids run at the same time instead of one
    // after another.
    downloadAssetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public DownloadAssetsTask getDownloadTask(final String taskId) {
    if (taskId == null) {
      return null;
    }
    return downloadAssetsTaskByTaskId.get(taskId);
  }

  public String getPathDownloadAssets() {
    // Built from the data directory on each call, with a trailing slash.
    return ApplicationIntentFeatures.instance.getDataDir() + "/assets/";
  }

  public String getPathDownloadZips() {
    return ApplicationIntentFeatures.instance.getDataDir() + "/zips/";
  }

  public void setDownloadProcess(final Context context, final String downloadProcessName) {
    // Names are matched exactly; any other name falls back to the complete strategy.
    switch (downloadProcessName) {
      case "Specific":
        downloadProcess = new SpecificRequiredAssetsDownloadProcess();
        break;
      case "Progressive":
        downloadProcess = new ProgressiveDownloadProcess();
        break;
      case "Custom":
        // The class name comes from a string resource, is instantiated by reflection and cast, so
        // it must implement DownloadProcess.
        downloadProcess = (DownloadProcess) ClassUtils.newInstanceFromClassName(context.getResources().getString(R.string.custom_download_process));
        break;
      default:
        downloadProcess = new CompleteDownloadProcess();
        break;
    }
  }

  private List<DownloadAsset> createDefaultDownloadAssetsList(final IDataPersistence dataPersistence,
                                                      final List<Asset> assets,
                                                      final List<AssetRef> assetRefs,
                                                      final String taskId,
                                                      final DownloadAssetHandler downloadAssetHandler) {
    final List<DownloadAsset> assetsToDownload = new ArrayList<>();
    // A null asset list yields an empty list, which later means no task is started.
    if (assets == null) {
      return assetsToDownload;
    }
    for (Asset asset : assets) {
      Log.d(TAG, "Asset " + asset.getId());
      AssetRef assetRef = null;
      if (assetRefs != null) {
        // A ref matches when its id equals the asset id and its usage equals the asset type; if
        // several match, the last one wins.
        for (AssetRef assetRefTmp : assetRefs) {
          if (asset.getId().equals(assetRefTmp.getId()) && asset.getType()
              .equals(assetRefTmp.getUsage())) {
            assetRef = assetRefTmp;
          }
        }
      }
      DownloadAsset downloadAsset = new DownloadAsset(asset, assetRef, taskId);
      // A saved asset is marked DOWNLOADED at 100 percent with its full size and reported only to
      // the caller's handler, so it adds nothing to the task totals.
      boolean areSourceSaved = dataPersistence.areSourcesSaved(asset);
      if (areSourceSaved) {
        Log.d(TAG, "Source is already saved");
        downloadAsset.setState(DLState.DOWNLOADED);
        downloadAsset.setProgress(100);
        downloadAsset.setDownloadedBytes(downloadAsset.getTotalFileSize());
        downloadAssetHandler.onDownloadedAsset(downloadAsset);
      } else {
        Log.d(TAG, "Source not saved");
        // Unsaved assets are queued as waiting, in the order of the asset list.
        downloadAsset.setState(DLState.WAITING_IN_QUEUE);
        assetsToDownload.add(downloadAsset);
      }
    }
    return assetsToDownload;
  }

}
