/*
 * Stores the app's data as files under a database folder in the app data directory. Applications
 * and tours are Gson JSON named by their id, and source metadata is named by the last segment of
 * its URI. The three triggering strings, the server URI list and the application id each have a
 * file of their own. Read methods report through the PersistenceHandler passed in, calling it on
 * the caller's thread before they return. Write methods create a missing file first and then write
 * its content, and the constructor must run first because it creates the folders every path
 * depends on.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidutils.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataFilesPersistence implements IDataPersistence {

    /**
     * Read from ApplicationIntentFeatures once per instance, when the object is built; every path
     * below is this prefix plus a subfolder and file name.
     */
    private final String DATABASE_PATH = ApplicationIntentFeatures.instance.getDataDir() + "/database/";

    private final static String DIR_APPLICATIONS = "applications/";
    private final static String DIR_TOURS = "tours/";
    private final static String DIR_SOURCES = "sources/";
    private final static String DIR_TRIGGERING = "triggering/";

    private final static String FILE_SERVER_URI = "server_uris";
    private final static String FILE_TRIGGERING_ZONES = "zones.json";
    private final static String FILE_TRIGGERING_BEACONS = "balises.json";
    private final static String FILE_TRIGGERING_TRIGGERS = "triggers.json";

    private final static String FILE_APPLICATION_ID = "application_id";

    /**
     * Creates the root folder and its four subfolders if absent; mkdirs also creates missing
     * parents, so the first call builds the whole tree.
     */
    public DataFilesPersistence(Context ctx) {
        File dir = new File(DATABASE_PATH);
        if (!dir.exists())
            dir.mkdirs();

        dir = new File(DATABASE_PATH + DIR_APPLICATIONS);
        if (!dir.exists())
            dir.mkdirs();

        dir = new File(DATABASE_PATH + DIR_TOURS);
        if (!dir.exists())
            dir.mkdirs();

        dir = new File(DATABASE_PATH + DIR_SOURCES);
        if (!dir.exists())
            dir.mkdirs();

        dir = new File(DATABASE_PATH + DIR_TRIGGERING);
        if (!dir.exists())
            dir.mkdirs();
    }

    @Override
    public String[] getServerURIs() {

        File file = new File(DATABASE_PATH + FILE_SERVER_URI);

        if (!file.exists())
            return new String[0];

        String content = IO.readFromFile(file.getAbsolutePath());

        // Expects a JSON array of strings, as written by saveServerURIs; Gson gives null for empty
        // content, which becomes an empty array just like a missing file.
        String[] serverURIs = new Gson().fromJson(content, String[].class);

        return serverURIs != null ? serverURIs : new String[0];
    }

    @Override
    public String getApplicationId() {

        File file = new File(DATABASE_PATH + FILE_APPLICATION_ID);

        // Returns the raw file content as written by saveApplicationID, with no parsing.
        if (file.exists())
            return IO.readFromFile(file.getAbsolutePath());

        return null;
    }

    @Override
    public void getApplicationById(String id, PersistenceHandler handler) {
        // The file name is the id itself with no extension, matching what saveApplication writes.
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + id);

        if (file.exists()) {
            String content = IO.readFromFile(file.getAbsolutePath());

            Application application = new Gson().fromJson(content, Application.class);

            handler.onSuccessLoadApplication(application);
        } else
            handler.onFailure(new Throwable("APPLICATION NOT FOUND"));
    }

    @Override
    public void getTourById(String id, PersistenceHandler handler) {
        File file = new File(DATABASE_PATH + DIR_TOURS + id);

        if (file.exists()) {
            String content = IO.readFromFile(file.getAbsolutePath());

            Tour tour = new Gson().fromJson(content, Tour.class);

            handler.onSuccessLoadTour(tour);
        } else
            handler.onFailure(new Throwable("TOUR NOT FOUND"));
    }

    @Override
    public void getTours(List<TourRef> tourRefs, PersistenceHandler handler) {

        List<Tour> tours = new ArrayList<>();

        // Stops at the first tour whose file is missing: onFailure is called and the tours loaded
        // so far are discarded, so onSuccessLoadTours only fires when every file exists. An empty
        // list succeeds with an empty result.
        for (TourRef tourRef : tourRefs) {
            File file = new File(DATABASE_PATH + DIR_TOURS + tourRef.getId());

            if (file.exists()) {
                String content = IO.readFromFile(file.getAbsolutePath());

                Tour tour = new Gson().fromJson(content, Tour.class);

                tours.add(tour);
            } else {
                handler.onFailure(new Throwable("TOUR NOT FOUND"));
                return;
            }
        }
        handler.onSuccessLoadTours(tours);
    }

    @Override
    public void getTourSet(PersistenceHandler handler) {
    }

    @Override
    public void getSourceByUri(String url, PersistenceHandler handler) {

        // Uses only the last path segment, so "media/audio/a.mp3" is looked up as sources/a.mp3,
        // the same name saveSource writes.
        String fileName = lastPathComponent(url);

        if (fileName == null) {
            handler.onFailure(new Throwable("SOURCE URI IS NULL"));
            return;
        }

        File file = new File(DATABASE_PATH + DIR_SOURCES + fileName);

        if (!file.exists()) {
            handler.onFailure(new Throwable("SOURCE NOT FOUND"));
            return;
        }

        String content = IO.readFromFile(file.getAbsolutePath());
        Gson gson = new Gson();
        SourceDB source = null;
        try {
            source = gson.fromJson(content, SourceDB.class);
        } catch (JsonSyntaxException e) {
            Log.e("DataFilesPersistence", "Unable to parse invalid SourceDB json", e);
            handler.onFailure(new Throwable("SOURCE NOT FOUND"));
            return;
        }
        String dataDir = ApplicationIntentFeatures.instance.getDataDir();

        // Gson returns null for empty content, so an empty file is reported the same way as a
        // missing one.
        if (source == null || dataDir == null) {
            handler.onFailure(new Throwable("SOURCE NOT FOUND"));
            return;
        }

        // The stored JSON holds metadata; the loaded source's file path is pointed at
        // assets/<fileName> in the data directory, not at the metadata file.
        source.setFilePath(dataDir + "/assets/" + fileName);

        handler.onSuccessLoadSource(source);
    }

    @Override
    public void getTriggeringConfig(PersistenceHandler handler) {

        File fileZones = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_ZONES);
        File fileBalises = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_BEACONS);
        File fileTriggers = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_TRIGGERS);

        // All three files must exist; they are handed over as raw strings, unparsed.
        if (fileZones.exists() && fileBalises.exists() && fileTriggers.exists()) {
            String zones = IO.readFromFile(fileZones.getAbsolutePath());
            String balises = IO.readFromFile(fileBalises.getAbsolutePath());
            String triggers = IO.readFromFile(fileTriggers.getAbsolutePath());

            handler.onSuccessLoadTriggeringConfig(zones, balises, triggers);
        } else
            handler.onFailure(new Throwable("TRIGGERING FILES NOT FOUND"));
    }

    @Override
    public boolean isTourSetSaved() {
        return false;
    }

    @Override
    public void saveTriggeringConfig(String zones, String balises, String triggers) {

        File fileZones = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_ZONES);
        File fileBalises = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_BEACONS);
        File fileTriggers = new File(DATABASE_PATH + DIR_TRIGGERING + FILE_TRIGGERING_TRIGGERS);

        // The three files are created in order; if one creation throws, the method returns before
        // writing anything, so none of the files gets new content.
        try {
            if (!fileZones.exists())
                fileZones.createNewFile();

            if (!fileBalises.exists())
                fileBalises.createNewFile();

            if (!fileTriggers.exists())
                fileTriggers.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        IO.writeToFile(fileZones.getAbsolutePath(), zones);
        IO.writeToFile(fileBalises.getAbsolutePath(), balises);
        IO.writeToFile(fileTriggers.getAbsolutePath(), triggers);

    }

    @Override
    public void saveServerURIs(String[] serverURIs) {

        File file = new File(DATABASE_PATH + FILE_SERVER_URI);

        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        // Serialized as a JSON array, the format getServerURIs reads back.
        String json = new Gson().toJson(serverURIs);

        IO.writeToFile(file.getAbsolutePath(), json);

    }

    @Override
    public void saveApplicationID(String applicationID) {

        File file = new File(DATABASE_PATH + FILE_APPLICATION_ID);

        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        IO.writeToFile(file.getAbsolutePath(), applicationID);
    }

    @Override
    public void saveApplication(Application application, PersistenceHandler handler) {

        // Named by the application id, so saving again with the same id overwrites the previous
        // JSON.
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + application.getId());

        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        String json = new Gson().toJson(application);

        IO.writeToFile(file.getAbsolutePath(), json);
    }

    @Override
    public void saveTour(Tour tour, PersistenceHandler handler) {

        // Any exception while building the path or writing, such as one from a null tour, goes to
        // handler.onFailure; a successful save makes no callback.
        try {
            File file = new File(DATABASE_PATH + DIR_TOURS + tour.getId());

            if (!file.exists())
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            String json = new Gson().toJson(tour);

            IO.writeToFile(file.getAbsolutePath(), json);

        } catch (Exception e) {
            e.printStackTrace();
            handler.onFailure(e);
        }
    }

    @Override
    public void saveTourSet(TourSet tourSet, PersistenceHandler handler) {
    }

    @Override
    public void saveSource(SourceDB source, PersistenceHandler handler) {

        // Keyed by the last segment of the source URI, the same name getSourceByUri and
        // isSourceSaved derive, so two URIs ending in the same name share one file.
        String fileName = lastPathComponent(source.getUri());

        if (fileName == null) {
            handler.onFailure(new Throwable("SOURCE URI IS NULL"));
            return;
        }

        File file = new File(DATABASE_PATH + DIR_SOURCES + fileName);

        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        String json = new Gson().toJson(source);

        IO.writeToFile(file.getAbsolutePath(), json);
    }

    @Override
    public boolean isApplicationSaved(String id) {
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + id);

        return file.exists();
    }

    @Override
    public boolean isTourSaved(String id) {
        File file = new File(DATABASE_PATH + DIR_TOURS + id);

        return file.exists();
    }

    @Override
    public boolean isSourceSaved(String filePath) {

        // A null path counts as not saved.
        filePath = lastPathComponent(filePath);

        if (filePath == null)
            return false;

        File file = new File(DATABASE_PATH + DIR_SOURCES + filePath);

        return file.exists();
    }

    @Override
    public boolean areSourcesSaved(Asset asset) {
        // A null or empty source list counts as all saved; otherwise the first source without a
        // stored file ends the check with false.
        if (asset.getSourceList() != null)
            for (Source source : asset.getSourceList()) {
                if (!isSourceSaved(source.getUri()))
                    return false;
            }
        return true;
    }

    @Override
    public void saveTourLastModified(String tourId, String date) {
        // Kept beside the tour's own file as <tourId>_last_modified, and the date string is stored
        // as given, without parsing.
        File file = new File(DATABASE_PATH + DIR_TOURS + tourId + "_last_modified");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        IO.writeToFile(file.getAbsolutePath(), date);
    }

    @Override
    public String getTourLastModified(String tourId) {
        File file = new File(DATABASE_PATH + DIR_TOURS + tourId + "_last_modified");

        if (file.exists()) {
            return IO.readFromFile(file.getAbsolutePath());
        } else {
            return null;
        }
    }


    @Override
    public void getSourcesByUris(PersistenceHandler handler, String... filePaths) {
        // Wraps the varargs array as a list and delegates, so both overloads behave the same.
        List<String> filePathList =  Arrays.asList(filePaths);

        getSourcesByUris(handler, filePathList);
    }

    @Override
    public void getSourcesByUris(PersistenceHandler handler, List<String> filePaths) {

        List<SourceDB> sources = new ArrayList<>();

        if (filePaths != null) {
            // Each entry is handled on its own: a null entry is skipped silently, and a missing or
            // unparsable file triggers onFailure while the loop goes on with the next entry.
            for (String filePath : filePaths) {

                filePath = lastPathComponent(filePath);

                if (filePath == null)
                    continue;

                File file = new File(DATABASE_PATH + DIR_SOURCES + filePath);

                if (file.exists()) {
                    String content = IO.readFromFile(file.getAbsolutePath());

                    // An empty or unparsable file is reported like a missing one, as in
                    // getSourceByUri.
                    SourceDB source = null;
                    try {
                        source = new Gson().fromJson(content, SourceDB.class);
                    } catch (JsonSyntaxException e) {
                        Log.e("DataFilesPersistence", "Unable to parse invalid SourceDB json", e);
                    }

                    if (source == null) {
                        handler.onFailure(new Throwable("SOURCE NOT FOUND"));
                        continue;
                    }

                    // As in getSourceByUri, the file path points at assets/<name> in the data
                    // directory rather than at the metadata file.
                    source.setFilePath(ApplicationIntentFeatures.instance.getDataDir() + "/assets/" + filePath);

                    sources.add(source);
                } else {
                    handler.onFailure(new Throwable("SOURCE NOT FOUND"));
                }
            }
        } else {
            handler.onFailure(new Throwable("SOURCE URI IS NULL"));
        }
        // Reached in every case, so onSuccessLoadSources follows any onFailure calls with only the
        // sources that loaded, possibly none; a null list gives onFailure and then an empty
        // success.
        handler.onSuccessLoadSources(sources);
    }

    private String lastPathComponent(String url) {
        if (url == null)
            return null;

        // With no slash, lastIndexOf gives -1 and the whole string is kept; "a/b/c.json" gives
        // "c.json".
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
