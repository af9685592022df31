package com.aldenor.orpheodroidcontroller.download.tourml;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.simpleframework.xml.core.Persister;

/**
 * Fetches a TourML document with Volley and reads it into the model with Simple XML (not strict:
 * unknown elements are skipped). Results and errors reach the handler on the main thread.
 */
class TourMLApi {

    /**
     * One queue for the process: each queue keeps its own network threads. No HTTP cache: the
     * documents are kept by the persistence.
     */
    private static RequestQueue requestQueue;

    private final RequestQueue queue;

    TourMLApi(Context context) {
        queue = getRequestQueue();
    }

    /**
     * Synchronized so two threads creating the first TourMLApi do not start two queues. The queue
     * is never stopped.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    void getApplication(String url, final TourMLApiHandler handler) {
        // The listener runs on Volley's delivery thread (the main thread by default), so parsing
        // happens there too.
        queue.add(new TourMLRequest(url, xml -> {
            Application application;
            try {
                // false selects non-strict reading: unknown elements are skipped instead of
                // failing the read.
                application = new Persister().read(Application.class, xml, false);
            } catch (Exception e) {
                handler.onFailure(e);
                return;
            }
            handler.onGetApplication(application);
        }, handler::onFailure));
    }

    void getTour(String url, final TourMLApiHandler handler) {
        queue.add(new TourMLRequest(url, xml -> {
            Tour tour;
            try {
                tour = new Persister().read(Tour.class, xml, false);
            } catch (Exception e) {
                handler.onFailure(e);
                return;
            }
            handler.onGetTour(tour);
        }, handler::onFailure));
    }
}
