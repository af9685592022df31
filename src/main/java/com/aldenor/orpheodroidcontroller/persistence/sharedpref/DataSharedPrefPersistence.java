/*
 * Stores and loads the application, tours, tour set, media sources, server URIs and BLE triggering
 * config as JSON strings in one private SharedPreferences file, using Gson to convert model
 * objects. Objects are keyed by their own id or URI, so application ids, tour ids, source URIs and
 * the fixed keys below all share one key space. Loaders answer through PersistenceHandler
 * callbacks before returning, while the is...Saved checks and plain getters return directly.
 * Writes use apply(), which updates the in-memory preferences at once and writes to disk in the
 * background, so a read right after a save already sees the new value.
 */
package com.aldenor.orpheodroidcontroller.persistence.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.ArrayList;
import java.util.List;

public class DataSharedPrefPersistence implements IDataPersistence {


  /**
   * Fixed keys for the single-valued entries; they sit beside the id-keyed entries, so an object
   * whose id equals one of these strings would overwrite that entry.
   */
  private static String PREFS_SERVER_URI = "server_uris";
  private static String PREFS_TOURSET = "tourset";
  private static String PREFS_APPLICATION_ID = "application_id";
  private static String PREFS_VERSION_ID = "version_id";
  private static String PREFS_ZONES = "ble_triggering_zones";
  private static String PREFS_BEACONS = "ble_triggering_beacons";
  private static String PREFS_TRIGGERS = "ble_triggering_triggers";

  /*
   * Storage :
   *
   * Application : application id (as key) = application
   * Tour : tour id (as key) = tour
   * Sources : source uri (as key) = source
   *
   */
  private Context mContext;
  /**
   * Name of the preferences file that every method opens in MODE_PRIVATE.
   */
  private String mySharedPrefFile = "sharedPref.db";
  /**
   * getSimpleName runs on the runtime class, so a subclass logs under its own name.
   */
  private String TAG = getClass().getSimpleName();

  public DataSharedPrefPersistence(Context context){
    this.mContext = context;
  }


  /**
   * Returns null when nothing was saved, since Gson maps a null input to null; otherwise decodes
   * the JSON array written by saveServerURIs.
   */
  @Override
  public String[] getServerURIs() {
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    String serverUrisJson = prefs.getString(PREFS_SERVER_URI, null);

    Gson gson = new Gson();
    return gson.fromJson(serverUrisJson, String[].class);
  }

  @Override
  public String getApplicationId() {
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);

    return prefs.getString(PREFS_APPLICATION_ID, null);
  }

  @Override
  public void saveApplicationID(String applicationGuid){
    Log.d(TAG, "saveApplicationID : " + applicationGuid);

    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    prefs.edit().putString(PREFS_APPLICATION_ID, applicationGuid).apply();
  }

  @Override
  public void getApplicationById(String appId, PersistenceHandler handler) {

    // Get applicationDB from SharedPrefs
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    Gson gson = new Gson();
    // A missing key yields "", which Gson reads as an empty document and turns into null, so the
    // handler gets onSuccessLoadApplication with a null Application rather than onFailure.
    Application app = gson.fromJson(prefs.getString(appId, ""), Application.class);
    handler.onSuccessLoadApplication(app);
  }

  @Override
  public void saveApplication(Application app, PersistenceHandler handler) {
    Log.d(TAG, "saveApplication");
    Gson gson = new Gson();
    String applicationJson = gson.toJson(app);
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    // Keyed by the application's own id, the same key that getApplicationById and
    // isApplicationSaved read.
    prefs.edit().putString(app.getId(), applicationJson).apply();
  }

  @Override
  public boolean isApplicationSaved(String id) {
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    // "null" is the absent marker: a missing key returns it, and so does a value Gson produced
    // from a null object, so both count as not saved.
    String app = prefs.getString(id, "null");
    return !app.equals("null");
  }

  @Override
  public boolean areSourcesSaved(Asset asset) {
    // Reports false without reading storage.
    return false;
  }

  @Override
  public void saveSource(SourceDB source, PersistenceHandler handler) {
    Log.d(TAG, "save asset : " + source.getUri());

    Gson gson = new Gson();
    String sourceJson = gson.toJson(source);
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);

    // Keyed by URI, the key that getSourceByUri and isSourceSaved look up.
    prefs.edit().putString(source.getUri(), sourceJson).apply();
  }

  @Override
  public void getSourceByUri(String uri, PersistenceHandler handler) {
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    Gson gson = new GsonBuilder()
        .create();
    // A URI with nothing stored gives "" and therefore a null SourceDB in the success callback.
    SourceDB src = gson.fromJson(prefs.getString(uri, ""), SourceDB.class);
    handler.onSuccessLoadSource(src);
  }

  @Override
  public void getSourcesByUris(PersistenceHandler handler, List<String> uris) {

  }

  @Override
  public void getSourcesByUris(PersistenceHandler handler, String... uris) {

  }

  @Override
  public boolean isSourceSaved(String uri) {
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);

    String stored = prefs.getString(uri, "null");
    return !stored.equals("null");
  }

  /*
  ** Tour
   */

  @Override
  public void getTourById(String id, PersistenceHandler handler) {

    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    Gson gson = new Gson();
    Tour tour = gson.fromJson(prefs.getString(id, ""), Tour.class);
    // Unlike the application and source loaders, a missing id ends in onFailure(null) instead of a
    // success call carrying null.
    if(tour != null){
      handler.onSuccessLoadTour(tour);
    } else {
      handler.onFailure(null);
    }
  }

  @Override
  public void getTours(List<TourRef> tourrefs, PersistenceHandler handler) {
    List<Tour> tours = new ArrayList<>();

    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    // Tours load in the order of tourrefs; the first ref with no stored tour fires a single
    // onFailure and skips onSuccessLoadTours, so the caller gets every tour or none. An empty list
    // gives onSuccessLoadTours with an empty list.
    for(TourRef tourRef : tourrefs){
      Tour tour = new Gson().fromJson(prefs.getString(tourRef.getId(),""), Tour.class);
      if(tour == null){
        handler.onFailure(null);
        // STOP HERE
        return;
      }
      tours.add(tour);
    }

    handler.onSuccessLoadTours(tours);
  }

  @Override
  public boolean isTourSaved(String id) {
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    // Same "null" marker rule as isApplicationSaved.
    String tour = prefs.getString(id, "null");

    Log.d(TAG, "isTourSaved " + id + " ?");
    if (tour.equals("null")) {
      Log.d(TAG, "false");
      return false;
    } else {
      Log.d(TAG, "true");
      return true;
    }
  }


  @Override
  public void saveServerURIs(String[] serverURIs){

    Gson gson = new Gson();
    // The whole array is written as one JSON value, so saving replaces any earlier list instead of
    // adding to it.
    String uris = gson.toJson(serverURIs);

    Log.d(TAG, "saveServerURI : " + uris);

    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    prefs.edit().putString(PREFS_SERVER_URI, uris).apply();
  }

  /*
  ** TOURSET
   */

  @Override
  public void getTourSet(PersistenceHandler handler) {
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    Gson gson = new Gson();
    // With no tour set saved the string is "", and the success callback receives a null TourSet.
    TourSet tourset = gson.fromJson(prefs.getString(PREFS_TOURSET, ""), TourSet.class);

    handler.onSuccessLoadTourSet(tourset);
  }

  @Override
  public boolean isTourSetSaved() {
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    String tourSet = prefs.getString(PREFS_TOURSET, "null");

    if (tourSet.equals("null")) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void saveTourSet(TourSet tourSet, PersistenceHandler handler) {
    Log.d(TAG, "saveTourSet");

    Gson gson = new Gson();
    String tourSetJson = gson.toJson(tourSet);
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    prefs.edit().putString(PREFS_TOURSET, tourSetJson).apply();
  }

  @Override
  public void getTriggeringConfig(PersistenceHandler handler) {
    SharedPreferences sharedPref = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    String zones = sharedPref.getString(PREFS_ZONES, null);
    String beacons = sharedPref.getString(PREFS_BEACONS, null);
    String triggers = sharedPref.getString(PREFS_TRIGGERS, null);

    // The config counts as found only when all three parts exist; with any one missing the handler
    // gets a failure, never a partial config.
    if(zones != null && beacons != null && triggers != null) {
      Log.d(TAG, "Success loading triggering config from shared preferences");
      // Triggering config found -> onSuccessLoadTriggeringConfig callback
      handler.onSuccessLoadTriggeringConfig(zones, beacons, triggers);
    } else {
      handler.onFailure(new Throwable("TRIGGERING CONFIG NOT FOUND"));
    }
  }

  @Override
  public void saveTriggeringConfig(String zonesJson, String beaconsJson, String triggersJson) {
    SharedPreferences sharedPref = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    // One editor and one apply, so the three values are applied together and getTriggeringConfig
    // sees all or none of a save.
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(PREFS_ZONES, zonesJson);
    editor.putString(PREFS_BEACONS, beaconsJson);
    editor.putString(PREFS_TRIGGERS, triggersJson);
    editor.apply();
  }

  @Override
  public void saveTour(Tour tour, PersistenceHandler handler) {
    Log.d(TAG, "save tour : " + tour.getId());

    // Only Error subclasses are caught and passed to onFailure; exceptions reach the caller.
    try {
      Gson gson = new Gson();
      String tourJson = gson.toJson(tour);
      SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
      prefs.edit().putString(tour.getId(), tourJson).apply();
      // With a null handler the success callback is skipped.
      if(handler != null){
        handler.onSuccessSaveTour(tour);
      }
    } catch (Error e){
      handler.onFailure(e);
    }
  }

  @Override
  public void saveTourLastModified(String tourId, String lastModified) {
    Log.d(TAG, "saveTourLastModified : " + tourId);
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    // The suffix keeps this value apart from the tour's JSON, which is stored under the bare id;
    // tour "t1" gives the key "t1_last_modified".
    prefs.edit().putString(tourId + "_last_modified", lastModified).apply();
  }

  @Override
  public String getTourLastModified(String tourId){
    SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, Context.MODE_PRIVATE);
    // Returns "" when no timestamp was saved for this tour.
    return prefs.getString(tourId+"_last_modified", "");
  }


}
