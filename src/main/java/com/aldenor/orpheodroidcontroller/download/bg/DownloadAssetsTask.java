/*
 * Runs a background loop that empties a shared queue of assets. Each source is fetched over HTTP
 * into the assets folder, archives are unzipped into the zips folder, and each finished source is
 * recorded through the persistence layer. onPreExecute creates the folders, doInBackground calls
 * downloadNextAsset until the queue is empty or a cancel flag is set, and onPostExecute reports
 * the last stored I/O error. An asset leaves the queue only after all its sources succeed. Every
 * progress, completion, cancel or failure event goes to both the per-task handler and the global
 * handler, so setGlobalHandler must be called before the task runs.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.tourml.ThreadControl;
import com.aldenor.orpheodroidcontroller.managers.ZipManager;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidutils.Connection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AsyncTask used to download assets. It downloads all assets and signals thanks to
 * {@link DownloadAssetHandler} when an asset has been downloaded. Assets are kept in a queue. The
 * first element of the queue is removed after the download. This way, assets can be added or
 * removed while downloading without corrupting the task.
 */
@SuppressLint("StaticFieldLeak")
public class DownloadAssetsTask extends AsyncTask<String, Integer, Object> {
  private static final String TAG = "DownloadAssetsTask";
  /**
   * Minimum gap between progress callbacks: a file read in many 1024-byte chunks reports at most
   * once a second.
   */
  private static final int MILLISECONDS_BETWEEN_PROGRESS_UPDATE = 1000;

  /**
   * Pause and cancel flag checked by the main loop, before each source and after each read chunk;
   * pause, resume, stop and cancelDownload act only through it.
   */
  private final ThreadControl tControl;

  /**
   * Time of the last progress callback, shared by every source and asset of this task, so the
   * one-second throttle spans them all.
   */
  private long lastProgressUpdateTimeMillis = System.currentTimeMillis();

  /**
   * Held weakly; onInternetConnectionIssue skips reporting and sleeping when the context has been
   * collected.
   */
  private final WeakReference<Context> applicationContext;
  private final IDataPersistence dataPersistence;

  private DownloadAssetHandler handler;
  private DownloadAssetHandler globalHandler;

  /**
   * Last IOException from downloadSource; it is reported only in onPostExecute, after the loop
   * ends, not when it happens.
   */
  private Exception error;

  /**
   * Makes the no-internet error fire once per run, while the loop keeps retrying every five
   * seconds.
   */
  private boolean internetConnectionProblemAnnouncedOnce = false;

  /**
   * Shared queue that the loop peeks at and removes from; the manager's global handler reads and
   * updates its counters.
   */
  private final InfoDownload infoDownload;

  private final String taskId;
  private final String destinationAssetsPath;
  private final String destinationZipsPath;

  /**
   * Default constructor of {@link DownloadAssetsTask}.
   *
   * @param context The application context.
   * @param destinationAssetPath The destination path of the assets files.
   * @param destinationZipsPath The destination path of the unzipped archives.
   * @param dataPersistence The implementation of user data saving.
   * @param assetDownloadHandler The {@link DownloadAssetHandler} to signal progress.
   * @param taskId The String of the task id. Used to retrieve a task.
   * @param info The download information holding the queue of assets to download.
   */
  public DownloadAssetsTask(final Context context, final String destinationAssetPath,
                     final String destinationZipsPath, final IDataPersistence dataPersistence,
                     final DownloadAssetHandler assetDownloadHandler, final String taskId,
                     final InfoDownload info) {
    super();
    Log.d(TAG, "Create DownloadAssetsTask");
    tControl = new ThreadControl();
    // Stores the application-level context rather than the passed one, wrapped in a weak
    // reference.
    this.applicationContext = new WeakReference<>(context.getApplicationContext());
    this.dataPersistence = dataPersistence;
    handler = assetDownloadHandler;
    this.destinationAssetsPath = destinationAssetPath;
    this.destinationZipsPath = destinationZipsPath;
    this.taskId = taskId;
    infoDownload = info;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    Log.d(TAG, "onPreExecute: " + taskId);
    // The folders are created on the calling thread before doInBackground writes any file into
    // them.
    createAssetsDirectories();
    internetConnectionProblemAnnouncedOnce = false;
  }

  @Override
  protected Object doInBackground(final String... params) {
    Log.d(TAG, "doInBackground: " + taskId);
    final long startMilliSec = System.currentTimeMillis();
    // An asset that stays queued, such as one skipped while offline, is peeked again on the next
    // pass.
    while (hasAssetToDownload() && isNotCancelled()) {
      try {
        downloadNextAsset();
      } catch (InterruptedException e) {
        // An interrupted pause wait is only logged, and the loop goes on to its next pass.
        e.printStackTrace();
      }
    }
    final long endMilliSec = System.currentTimeMillis();
    if (isNotCancelled()) {
      Log.d(TAG, "Time to DL all assets : "
          + (endMilliSec - startMilliSec) + " ms"
          + " for task " + taskId);
    } else {
      Log.d(TAG, "Task canceled after " + (endMilliSec - startMilliSec) + " ms"
          + " for task " + taskId);
    }
    // No result is returned; onPostExecute reads the error field instead.
    return null;
  }

  @Override
  protected void onPostExecute(Object value) {
    super.onPostExecute(value);
    Log.d(TAG, "onPostExecute: " + taskId);
    // Only IOExceptions stored by downloadSource reach this point; connection problems were
    // already reported from the background thread.
    if (error != null) {
      callErrorCallbacks(error);
    }
  }

  private void downloadNextAsset() throws InterruptedException {
    final long startMilliSec = System.currentTimeMillis();

    final Context context = applicationContext.get();

    // Peeks instead of polling, so the asset stays at the head of the queue until
    // onAssetDownloaded removes it.
    DownloadAsset assetToDownload = infoDownload.getAssetsToDownload().peek();
    // An asset without sources counts as downloaded at once and needs no network access.
    if (!assetToDownload.hasSources()) {
      onAssetDownloaded(assetToDownload);
      return;
    }

    // While offline the asset stays queued, and the sleep in onInternetConnectionIssue paces how
    // often the outer loop retries.
    if (!Connection.isInternetConnected(context)) {
      onInternetConnectionIssue();
      return;
    }

    boolean success = true;
    Asset asset = assetToDownload.getAsset();
    // Every source is tried even after one fails, because &= still evaluates the call; results
    // true, false, true give false.
    for (Source source : asset.getSourceList()) {
      if (!isNotCancelled()) {
        return;
      }

      // Blocks here while paused, before the next source starts.
      tControl.waitIfPaused();
      success &= downloadSource(source, assetToDownload);
    }

    // A failed source, or a cancel during the sources, cancels the whole task instead of removing
    // the asset, so the main loop stops with the asset still at the head of the queue.
    if (success && isNotCancelled()) {
      onAssetDownloaded(assetToDownload);
    } else {
      tControl.cancel();
    }

    final long endMilliSec = System.currentTimeMillis();
    Log.d(TAG, "Time to DL one asset : "
        + (endMilliSec - startMilliSec) + " ms"
        + " for task " + taskId);
  }

  private void onInternetConnectionIssue() {
    final Context context = applicationContext.get();
    if (context == null) {
      return;
    }
    // Only the first connection problem of a run triggers the error callbacks; later passes only
    // sleep.
    if (!internetConnectionProblemAnnouncedOnce) {
      String translationForDefaultLocale = TranslationManager.getInstance()
          .getTranslationForDefaultLocale(context, "loading_internet_problem");
      callErrorCallbacks(new Throwable(translationForDefaultLocale));
      internetConnectionProblemAnnouncedOnce = true;
    }
    try {
      // wait before the next connection attempt
      Thread.sleep(5000L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  private void onAssetDownloaded(final DownloadAsset downloadAsset) {
    // Both handlers are told before the asset leaves the queue; the global handler updates the
    // counters and may report that all assets are done.
    handler.onDownloadedAsset(downloadAsset);
    globalHandler.onDownloadedAsset(downloadAsset);
    // Removes this exact asset, not the head, so assets added to or removed from the queue
    // meanwhile are left alone.
    infoDownload.getAssetsToDownload().remove(downloadAsset);
  }

  private boolean downloadSource(final Source source, final DownloadAsset downloadAsset) {
    boolean allGood = true;
    // A source already recorded as saved is skipped and counts as success.
    boolean alreadySaved = dataPersistence.isSourceSaved(source.getUri());
    if (!alreadySaved) {
      // The SourceDB gives the local file path under the assets folder; it is stored in
      // persistence only after the whole source succeeds.
      final SourceDB sourceDB = new SourceDB(source, destinationAssetsPath);

      String uri = source.getUri();
      // When a server has been checked, the first known server URI found inside the source URI is
      // swapped for the checked server's URI; a URI that starts with server A then points to
      // server B with the same path.
      if (ServerManager.getInstance().getCheckedServer() != null && uri != null) {
        for (String serverURI : dataPersistence.getServerURIs()) {
          String updatedUri = uri.replace(serverURI,
                                          ServerManager.getInstance().getCheckedServer().getUri());
          if (!updatedUri.equals(uri)) {
            uri = updatedUri;
            break;
          }
        }
      }

      // The asset is marked as downloading for each source that is not yet saved.
      downloadAsset.setState(DLState.DOWNLOADING);

      InputStream input = null;
      OutputStream output = null;
      HttpURLConnection connection;
      try {
        // downloading the file
        URL url = new URL(uri);
        connection = (HttpURLConnection) url.openConnection();

        // this will be useful so that you can show a tipical 0-100% progress bar
        long lenghtOfFile = source.getFilesize();

        // download the file
        input = new BufferedInputStream(connection.getInputStream());
        output = new FileOutputStream(sourceDB.getFilePath());

        byte data[] = new byte[1024];

        long total = 0;

        int count;
        do {
          count = input.read(data);
          // At end of stream the connection is closed and the loop exits with count at -1, which
          // marks a complete file.
          if (count == -1) {
            connection.disconnect();
            break;
          }
          // Percent is the bytes read so far over the size declared by the source, not by the
          // response: 512000 of 1024000 gives 50.
          total += count;
          // writing data to file
          output.write(data, 0, count);

          // update progression
          downloadAsset.setProgress((int) ((float) total / lenghtOfFile * 100));
          downloadAsset.setDownloadedBytes(total);
          final long currentTimeMillis = System.currentTimeMillis();
          // Progress is sent only if at least MILLISECONDS_BETWEEN_PROGRESS_UPDATE has passed
          // since the last callback from this task.
          if (currentTimeMillis >= lastProgressUpdateTimeMillis
              + MILLISECONDS_BETWEEN_PROGRESS_UPDATE) {
            handler.onDownloadingAsset(downloadAsset);
            globalHandler.onDownloadingAsset(downloadAsset);
            lastProgressUpdateTimeMillis = currentTimeMillis;
          }
          // Pausing takes effect here, between chunks, with the connection left open.
          tControl.waitIfPaused();
        } while (isNotCancelled());
        // The loop ended on a cancel before end of stream, so the asset becomes PAUSED and this
        // source fails without being recorded as saved.
        if (count != -1) {
          // the download was cancelled before the end of the file
          downloadAsset.setState(DLState.PAUSED);
          allGood = false;
        }
      } catch (IOException e) {
        e.printStackTrace();
        // The error is kept for onPostExecute, and the source counts as failed.
        error = e;
        allGood = false;
      } catch (InterruptedException e) {
        e.printStackTrace();
        allGood = false;
      } finally {
        // closing streams
        try {
          // The streams are closed even after a failure; errors while closing are ignored.
          if (output != null) {
            output.close();
          }
          if (input != null) {
            input.close();
          }
        } catch (IOException e) {
        }
      }

      // Only a fully read archive is unzipped, and an unzip failure fails the source.
      if (allGood && source.isAnArchive()) {
        // unzip
        allGood = unzipSource(sourceDB);
      }

      // A source is saved only after its download and unzip succeed and no cancel happened, so a
      // partial file is never marked as saved.
      if (allGood && isNotCancelled()) {
        // save source after downloading and unzipping.
        dataPersistence.saveSource(sourceDB, null);
      } else {
        allGood = false;
      }

    }

    return allGood;
  }

  private boolean unzipSource(final SourceDB sourceDB) {
    // The archive is read from the assets folder, where downloadSource wrote it.
    File zipFile = new File(destinationAssetsPath, sourceDB.getFileName());
    // Each archive unzips into a folder named after its file name less ".zip" under the zips path.
    File destinationFolder = new File(destinationZipsPath, sourceDB.getFileName().replace(".zip", "") + "/");

    // The unzip runs on this background thread, and its boolean result becomes the source's
    // result.
    ZipManager zipManager = new ZipManager(zipFile, destinationFolder);
    return zipManager.unzipSync();
  }

  /**
   * Create the directories to save zips and assets.
   *
   * @throws SecurityException when we don't have the access right to create directories.
   */
  private void createAssetsDirectories() throws SecurityException {
    // Existing folders are fine; the result of mkdirs is not checked.
    File pathDownloadAssets = new File(destinationAssetsPath + "/");
    File pathDownloadZips = new File(destinationZipsPath + "/");
    pathDownloadAssets.mkdirs();
    pathDownloadZips.mkdirs();
  }

  private void callErrorCallbacks(Throwable error) {
    handler.onFailureDownloadTask(taskId, error);
    globalHandler.onFailureDownloadTask(taskId, error);
  }

  private boolean isNotCancelled() {
    // The task stops for either kind of cancel: the ThreadControl flag or AsyncTask.cancel.
    return !tControl.isCancelled() && !isCancelled();
  }

  private boolean hasAssetToDownload() {
    return !infoDownload.getAssetsToDownload().isEmpty();
  }

  /**
   * Unlike stop, this also tells both handlers; the global one removes the task from the manager's
   * map.
   */
  public void cancelDownload() {
    Log.d(TAG, "cancelDownload: " + taskId);
    tControl.cancel();
    handler.onCancelDownloadTask(taskId);
    globalHandler.onCancelDownloadTask(taskId);
  }

  public boolean isPaused() {
    return tControl.isPaused();
  }

  /**
   * Takes effect only at the next waitIfPaused check, between read chunks or before a source.
   */
  public void pause() {
    Log.d(TAG, "pause download: " + taskId);
    tControl.pause();
  }

  public void stop() {
    Log.d(TAG, "stop download: " + taskId);
    tControl.cancel();
  }

  public void resume() {
    Log.d(TAG, "resume download: " + taskId);
    tControl.resume();
  }

  public InfoDownload getInfoDownload() {
    return infoDownload;
  }

  public DownloadAssetHandler getDownloadAssetHandler() {
    return this.handler;
  }

  /**
   * Lets the manager attach a new caller's handler to a task that is already running.
   */
  public void setDownloadAssetHandler(final DownloadAssetHandler assetDownloadHandler) {
    handler = assetDownloadHandler;
  }

  public void setGlobalHandler(final DownloadAssetHandler assetDownloadHandler) {
    globalHandler = assetDownloadHandler;
  }


}
