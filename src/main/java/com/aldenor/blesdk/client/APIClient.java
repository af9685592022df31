/*
 * Wraps one Volley request queue to call a REST backend for projects, tours, sites, map images,
 * beacons, photos, triggers, zones, and beacon battery and serial-number readings. A caller gets
 * the shared client through getInstance and then sets the project and site ids that most URLs
 * embed. Each request method builds its URL from apiBaseUrl plus those ids, wraps it in a Volley
 * request and adds it to the queue, so results arrive later through the listener passed in.
 * Overloads without an error listener fall back to displayError, which only logs. Several requests
 * override response parsing so that an empty body yields a null result instead of a parse error,
 * and model objects are turned into JSON with Gson and then into org.json values before they are
 * sent.
 */
package com.aldenor.blesdk.client;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconBattery;
import com.aldenor.blesdk.model.BeaconSerialNumber;
import com.aldenor.blesdk.model.Trigger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIClient {


    /**
     * An instance field, but getInstance hands out one object, so in practice there is one logger
     * for all requests.
     */
    private Logger LOG = LoggerFactory.getLogger(APIClient.class);

    /**
     * Set on the first getInstance call and reused by every later call.
     */
    private static APIClient instance;
    /**
     * Static, and assigned only in the constructor, which runs only while instance is null, so one
     * queue is created and started and then shared by every request method.
     */
    private static RequestQueue mRequestQueue;

    /**
     * Default prefix for every request URL. Paths are appended with no separator, so a replacement
     * value must end with a slash.
     */
    private String apiBaseUrl = "http://integration.triggering.example:8080/triggering-rs2/2/";
    /**
     * Goes into project-scoped URLs. It stays null until setProjectId is called, and string
     * concatenation then puts the text "null" into the path.
     */
    private String projectId;
    /**
     * Goes into site-scoped URLs. It has the same null behaviour as projectId until setSiteId is
     * called.
     */
    private String siteId;


    /**
     * Private, so the only way to get a client is getInstance. Builds the queue with a 4 MB disk
     * cache in the app cache directory and an HttpURLConnection network, then starts its
     * dispatcher threads so that added requests begin executing.
     */
    private APIClient(Context context) {

        // Instantiate the cache
        Cache cache = new DiskBasedCache(context.getCacheDir(), 4 * 1024 * 1024); // 4MB cap

        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        mRequestQueue = new RequestQueue(cache, network);

        // Start the queue
        mRequestQueue.start();
    }

    /**
     * Creates the client from the context given on the first call. Later calls ignore their
     * context argument and return the same object.
     */
    public static APIClient getInstance(Context context) {
        if (instance == null) {
            instance = new APIClient(context);
        }
        return instance;
    }

    /**
     * Affects only requests built after this call. Requests already queued keep the URL they were
     * built with.
     */
    public void setApiBaseUrl(String url) {
        apiBaseUrl = url;
    }

    /**
     * Must be called before any project-scoped request: tours, sites, map, triggers, zones or
     * config removal.
     */
    public void setProjectId(String projetId) {
        this.projectId = projetId;
    }

    /**
     * Must be called before any site-scoped request: map, beacons, photos, triggers, batteries or
     * serial numbers.
     */
    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    /**
     * GET /2/projets
     *
     * @param listener
     */
    public void getProjects(Response.Listener<JSONArray> listener) {
        // Uses neither id, so it works straight after getInstance, for example to let the user
        // pick a project first.
        String url = apiBaseUrl + "projets";
        LOG.debug("getProjects -> " + url);

        // Uses default JsonArrayRequest parsing, so an empty or non-array body reaches the error
        // handler as a ParseError. Failures are only logged through displayError.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getProjects ERROR");
            }
        });

        // add returns at once. The listener is called later through the queue's delivery, which by
        // default posts to the Android main thread.
        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * GET /2/projets/{projetId}/tours
     *
     * @param listener
     */
    public void getTours(Response.Listener<JSONArray> listener) {
        // Needs projectId to be set. Otherwise the path contains "projets/null/tours".
        String url = apiBaseUrl + "projets/" + projectId + "/tours";
        LOG.debug("getTours -> " + url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getTours ERROR");
            }
        });

        mRequestQueue.add(jsonArrayRequest);
    }


    /**
     * GET /2/projets/{projet}/sites
     */
    public void getSites(Response.Listener<JSONArray> listener) {
        // Same pattern as getTours, scoped by projectId only.
        String url = apiBaseUrl + "projets/" + projectId + "/sites";
        LOG.debug("getSites -> " + url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getSites ERROR");
            }
        });

        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     *  GET /2/sites/{site}/projets/{projet}/cartes
     */
    public void getMap(final Response.Listener<byte[]> listener) {
        // Convenience overload that routes failures to displayError instead of a caller-supplied
        // handler.
        getMap(listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getMap ERROR");
            }
        });
    }

    public void getMap(final Response.Listener<byte[]> listener, final Response.ErrorListener errorListener) {

        // Needs both siteId and projectId, in that order in the path.
        String url = apiBaseUrl + "sites/" + siteId + "/projets/" + projectId + "/cartes";

        LOG.debug("getMap -> " + url);

        // The listener is typed to receive the map as a byte array. The given errorListener is
        // passed through unchanged.
        InputStreamRequest inputStreamRequest = new InputStreamRequest(Request.Method.GET, url, listener, errorListener);

        mRequestQueue.add(inputStreamRequest);
    }


    /**
     *  GET /2/sites/{site}/balises
     */
    public void getBeacons(Response.Listener<JSONArray> listener) {
        // Convenience overload that only logs failures.
        getBeacons(listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getBeacons ERROR");
            }
        });
    }

    public void getBeacons(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        String url = apiBaseUrl + "sites/" + siteId + "/balises";

        LOG.debug("getBeacons -> " + url);

        // Overrides parsing so that an empty body counts as success with a null array instead of a
        // ParseError. Listeners must therefore handle null.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, listener, errorListener) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Decodes using the charset named in the Content-Type header, or
                    // PROTOCOL_CHARSET when the header names none.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                    // A body of "" is delivered as null, "[]" as an empty JSONArray, and "{}"
                    // throws JSONException and becomes a ParseError below.
                    JSONArray jsonArray = jsonString.length() > 0 ? new JSONArray(jsonString) : null;

                    // Builds the cache entry from the response headers, so the disk cache can
                    // answer repeated GETs when the headers allow it.
                    return Response.success(jsonArray, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        // Sets a 15000 ms first timeout and one retry. With multiplier 1.0 the retry timeout grows
        // by 15000 × 1.0 to 30000 ms, so a silent server can take about 45 s before the error
        // listener fires.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));

        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * GET /2/sites/{siteId}/balises/{balId}/photos
     *
     * @param beaconId
     * @param listener
     */
    public void getPhotos(String beaconId, Response.Listener<JSONArray> listener) {

        // beaconId is inserted as given, so it must already be safe to use as a path segment.
        String url = apiBaseUrl + "sites/" + siteId + "/balises/" + beaconId + "/photos";

        LOG.debug("getPhotos -> " + url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getPhotos ERROR");
            }
        });

        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * DELETE /2/sites/{site}/balises/{beaconId}/photos/{photoId}
     *
     * @param beaconId
     * @param photoId
     * @param listener
     */
    public void deletePhoto(String beaconId, String photoId, Response.Listener<JSONObject> listener) {

        // Both beaconId and photoId are inserted as given, so each must already be a valid path
        // segment.
        String url = apiBaseUrl + "sites/" + siteId + "/balises/" + beaconId + "/photos/" + photoId;

        LOG.debug("deletePhoto -> " + url);

        // The null JSON body is replaced by the getBody override below, which supplies the body
        // that is actually sent.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "deletePhoto ERROR");
            }
        }) {
            // DELETE responses may have no body, so an empty body becomes a null success rather
            // than a ParseError.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                    JSONObject jsonObject = jsonString.length() > 0 ? new JSONObject(jsonString) : null;

                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            // Returning a fresh map means this Content-Type entry is the only extra header sent
            // with the request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");

                return params;
            }

            @Override
            public byte[] getBody() {
                // The same fixed JSON body is sent whatever ids are deleted. getBytes uses the
                // platform default charset, which yields the same bytes as UTF-8 for this ASCII
                // text.
                String body = "{\"del\":\"ok\"}";
                return body.getBytes();
            }

            @Override
            public String getBodyContentType() {
                // Declares the fixed body as UTF-8 JSON, matching the header above.
                return "application/json; charset=utf-8";
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }


    /**
     *  GET /2/sites/{site}/projets/{projet}/triggers
     */
    public void getTriggers(Response.Listener<JSONArray> listener) {

        // The unfiltered variant uses default parsing, so an empty body reaches displayError as a
        // ParseError, unlike the filtered overload below.
        String url = apiBaseUrl + "sites/" + siteId + "/projets/" + projectId + "/triggers";

        LOG.debug("getTriggers -> " + url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getTriggers ERROR");
            }
        });

        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * Delegates to the three-argument overload with a logging error handler.
     */
    public void getTriggers(String beaconId, Response.Listener<JSONArray> listener) {
        getTriggers(beaconId, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getTriggers ERROR");
            }
        });
    }

    /**
     * GET /2/sites/{site}/projets/{projet}/triggers?target={id}
     * @param beaconId
     */
    public void getTriggers(String beaconId, Response.Listener<JSONArray> listener, Response.ErrorListener errorlistener
    ) {

        String url = apiBaseUrl + "sites/" + siteId + "/projets/" + projectId + "/triggers";

        // A null beaconId gives the unfiltered URL. For example, "B7" produces
        // ".../triggers?target=B7". The id is appended without encoding.
        if (null != beaconId) {
            url += "?target=" + beaconId;
        }

        LOG.debug("getTriggers -> " + url);

        // Uses the same empty-body-to-null parsing as getBeacons, so the listener can receive
        // null.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, listener, errorlistener) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                    JSONArray jsonArray = jsonString.length() > 0 ? new JSONArray(jsonString) : null;

                    return Response.success(jsonArray, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * POST /2/sites/{site}/balises
     */
    public void updateBeacon(final Beacon beacon, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The whole beacon is sent as the POST body; the URL names only the site.
        String url = apiBaseUrl + "sites/" + siteId + "/balises";

        LOG.debug("updateBeacon -> " + url);

        JSONObject jsonObject;
        try {
            // Gson serialises the beacon, and the JSONObject round trip is needed because
            // JsonObjectRequest takes a JSONObject. A null beacon becomes "null", which JSONObject
            // rejects, so nothing is queued and no listener is ever called.
            Gson gson = new Gson();
            String json = gson.toJson(beacon);
            jsonObject = new JSONObject(json);

            // Uses default JsonObjectRequest parsing, so an empty success body reaches
            // errorListener as a ParseError.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, listener, errorListener) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            mRequestQueue.add(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience overload that logs failures through displayError.
     */
    public void updateBeacon(final Beacon beacon, Response.Listener<JSONObject> listener) {
        updateBeacon(beacon, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "udpateBeacon ERROR");
            }
        });
    }


    /**
     * PATCH /2/sites/{site}/balises/{beaconId}/batterie
     *
     * set battery date raw
     *
     * @param beaconId
     * @param date
     * @param listener
     */
    public void updateDateBatteryBeacon(String beaconId, Date date, Response.Listener<String> listener) {
        // beaconId is inserted as given. Only the site id scopes this path.
        String url = apiBaseUrl + "sites/" + siteId + "/balises/" + beaconId + "/batterie";

        LOG.debug("updateDateBatteryBeacon -> " + url);

        // The pattern is all numeric, with 24-hour time and minute precision, so the French locale
        // changes no text. It uses the device default time zone, and seconds are dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("fr"));

        // Formatted once, before the request is built, and final so the anonymous request can read
        // it. A null date throws here, before anything is queued.
        final String dateS = sdf.format(date);

        // The response is delivered as a plain string. The request body is the raw date text, not
        // JSON.
        StringRequest sr = new StringRequest(Request.Method.PATCH, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "updateDateBatteryBeacon ERROR");
            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Sends the formatted date encoded as UTF-8.
                    return dateS == null ? null : dateS.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    LOG.error("Unsupported Encoding while trying to get the bytes of %s using %s", dateS, "utf-8");
                    return null;
                }
            }
        };

        mRequestQueue.add(sr);
    }

    /**
     * DELETE /2/sites/{site}/projets/{projet}/balises/{id}/configs
     */
    public void removeConfigTriggersBeacon(String beaconId, Response.Listener<JSONObject> listener) {
        // beaconId is URL-encoded with the platform default charset using form encoding, so a
        // space becomes "+". A null beaconId throws from encode before anything is queued.
        String url = apiBaseUrl + "sites/" + siteId + "/projets/" + projectId + "/balises/" + URLEncoder.encode(beaconId) + "/configs";

        LOG.debug("removeConfigTriggersBeacon -> " + url);

        // Same DELETE shape as deletePhoto: a fixed body, a single Content-Type header, and an
        // empty response treated as null success.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "removeConfigTriggersBeacon ERROR");
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                    JSONObject jsonObject = jsonString.length() > 0 ? new JSONObject(jsonString) : null;

                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");

                return params;
            }

            @Override
            public byte[] getBody() {
                String body = "{\"del\":\"ok\"}";
                return body.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * DELETE /2/sites/{site}/projets/{projet}/balises/{id}/configs/triggers/{id}
     */
    public void removeConfigTriggersBeacon(String beaconId, String idTrigger, Response.Listener<JSONObject> listener) {
        // Only beaconId is encoded. idTrigger is appended as given.
        String url = apiBaseUrl + "sites/" + siteId + "/projets/" + projectId + "/balises/" + URLEncoder.encode(beaconId) + "/configs/triggers/" + idTrigger;

        LOG.debug("removeConfigTriggersBeacon -> " + url);

        // Same DELETE handling as the single-argument overload above.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "removeConfigTriggersBeacon ERROR");
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                    JSONObject jsonObject = jsonString.length() > 0 ? new JSONObject(jsonString) : null;

                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");

                return params;
            }

            @Override
            public byte[] getBody() {
                String body = "{\"del\":\"ok\"}";
                return body.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }


    /**
     * POST /2/sites/{site}/projets/{projet}/triggers
     */
    public void updateTrigger(final Trigger trigger, Response.Listener<JSONObject> listener) {
        // Needs both siteId and projectId. The trigger itself goes in the body.
        String url = apiBaseUrl + "sites/" + siteId + "/projets/" + projectId + "/triggers";

        LOG.debug("updateTrigger -> " + url);

        JSONObject jsonObject;
        try {
            // Uses the same Gson-to-JSONObject conversion as updateBeacon. A JSONException drops
            // the request without calling the listener.
            Gson gson = new Gson();
            String json = gson.toJson(trigger);
            jsonObject = new JSONObject(json);

            // Uses default parsing, so an empty success body is logged as a ParseError and the
            // listener is not called.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    displayError(error, "updateTrigger ERROR");
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            mRequestQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * PUT /2/sites/{site}/balises/{id}/replace
     */
    public void replaceBeacon(String replaceBeaconId, final Beacon newBeacon, Response.Listener<JSONObject> listener) {
        // The id of the beacon being replaced is encoded into the path, and the replacement beacon
        // travels in the PUT body.
        String url = apiBaseUrl + "sites/" + siteId + "/balises/" + URLEncoder.encode(replaceBeaconId) + "/replace";

        LOG.debug("replaceBeacon -> " + url);

        JSONObject jsonObject;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(newBeacon);
            // A null newBeacon makes this throw, so nothing is queued.
            jsonObject = new JSONObject(json);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonObject, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    displayError(error, "replaceBeacon ERROR");
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            mRequestQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    /******************** ZONES **********************/

    /**
     * GET /2/projets/{projet}/zones
     */
    public void getZones(Response.Listener<JSONArray> listener) {

        // Convenience overload that only logs failures.
        getZones(listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getZones ERROR");
            }
        });

    }

    public void getZones(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // Project-scoped only, so siteId does not need to be set.
        String url = apiBaseUrl + "projets/" + projectId + "/zones";

        LOG.debug("getZones -> " + url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, listener, errorListener) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                    // Same empty-body rule as the other custom parsers; isEmpty is equivalent to
                    // the length check used elsewhere.
                    JSONArray jsonArray = !jsonString.isEmpty() ? new JSONArray(jsonString) : null;

                    return Response.success(jsonArray, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        mRequestQueue.add(jsonArrayRequest);
    }

    /********************** DELETE ***************************/

    /**
     * DELETE /2/sites/{site}/balises/{id}
     */
    public void deleteBeacon(String removeBeaconId, Response.Listener<JSONObject> listener) {
        // The encoded id is the last path segment, with no trailing path.
        String url = apiBaseUrl + "sites/" + siteId + "/balises/" + URLEncoder.encode(removeBeaconId);

        LOG.debug("deleteBeacon -> " + url);

        // Same DELETE handling as the other delete methods: a fixed JSON body, and an empty
        // response treated as a null success.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "deleteBeacon ERROR");
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                    JSONObject jsonObject = jsonString.length() > 0 ? new JSONObject(jsonString) : null;

                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");

                return params;
            }

            @Override
            public byte[] getBody() {
                String body = "{\"del\":\"ok\"}";
                return body.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }


    /********************** TRIGGERS ***************************/

    /**
     * DELETE /2/sites/{site}/projets/{projet}/triggers/{id}
     * @param triggerId
     * @param listener
     */
    public void deleteTrigger(String triggerId, Response.Listener<JSONObject> listener) {
        // triggerId is appended as given, so it must already be safe as a path segment.
        String url = apiBaseUrl + "sites/" + siteId + "/projets/" + projectId + "/triggers/" + triggerId;

        LOG.debug("deleteTrigger -> " + url);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "deleteTrigger ERROR");
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                    JSONObject jsonObject = jsonString.length() > 0 ? new JSONObject(jsonString) : null;

                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");

                return params;
            }

            @Override
            public byte[] getBody() {
                String body = "{\"del\":\"ok\"}";
                return body.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Logs only errors that carry an HTTP response. Timeouts and connection failures have no
     * networkResponse and produce no output at all.
     */
    public void displayError(VolleyError error, String title) {
        if (error != null && error.networkResponse != null) {
            error.printStackTrace();

            String statusCode = null;
            String responseBody = null;

            try {
                // For example, a 404 with body "not found" logs the title, then "Error Code :
                // 404", then the body.
                statusCode = String.valueOf(error.networkResponse.statusCode);
                // Decodes the body as UTF-8 whatever the response headers say. UTF-8 is always
                // available in Java, so the catch below is not reached in practice.
                responseBody = new String(error.networkResponse.data, "UTF-8");

                LOG.debug(title + "\n\nError Code : " + statusCode + "\n\n" + responseBody);
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
        }
    }

    /******************** BATTERIES **********************/
    public void postBeaconBatteries(List<BeaconBattery> beaconBatteries,
                                    Response.Listener<JSONArray> listener,
                                    Response.ErrorListener errorListener) {

        // Same path as getBeaconBatteries. POST sends readings, GET reads them back.
        String url = apiBaseUrl + "sites/" + siteId + "/balises/batterie/releves/multi";

        LOG.debug("postBeaconBatteries -> " + url);

        JSONArray jsonArray;
        try {
            Gson gson = new Gson();
            // A list serialises to a JSON array. A null list becomes "null", which JSONArray
            // rejects, so nothing is sent.
            String json = gson.toJson(beaconBatteries);
            jsonArray = new JSONArray(json);

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, jsonArray, listener, errorListener) {
                @Override
                protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                    // The response body is ignored. Any 2xx status delivers null to the listener,
                    // so the listener learns only that the call succeeded.
                    if (response.statusCode >= 200 && response.statusCode < 300) {
                        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        // A status outside 200–299 is wrapped with its response, so errorListener
                        // can read the status code and body.
                        return Response.error(new VolleyError(response));
                    }
                }
            };

            mRequestQueue.add(jsonArrayRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /******************** SERIAL NUMBERS **********************/
    public void postBeaconSerialNumbers(List<BeaconSerialNumber> beaconSerialNumbers,
                                        Response.Listener<JSONArray> listener,
                                        Response.ErrorListener errorListener) {

        // Same shape as postBeaconBatteries, but on the serialnumbers path.
        String url = apiBaseUrl + "sites/" + siteId + "/balises/serialnumbers/releves/multi";

        LOG.debug("postBeaconSerialNumbers -> " + url);

        JSONArray jsonArray;
        try {
            Gson gson = new Gson();
            // A null list fails the same way as in postBeaconBatteries.
            String json = gson.toJson(beaconSerialNumbers);
            jsonArray = new JSONArray(json);

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, jsonArray, listener, errorListener) {
                @Override
                protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                    // As for batteries, a 2xx status gives a null success and the body is
                    // discarded.
                    if (response.statusCode >= 200 && response.statusCode < 300) {
                        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        return Response.error(new VolleyError(response));
                    }
                }
            };

            mRequestQueue.add(jsonArrayRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getBeaconBatteries(Response.Listener<JSONArray> listener) {
        // Uses default parsing, so an empty body reaches displayError as a ParseError rather than
        // the listener.
        String url = apiBaseUrl + "sites/" + siteId + "/balises/batterie/releves/multi";

        LOG.debug("getBeaconBatteries -> " + url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError(error, "getBeaconBatteries ERROR");
            }
        });

        mRequestQueue.add(jsonArrayRequest);
    }
}
