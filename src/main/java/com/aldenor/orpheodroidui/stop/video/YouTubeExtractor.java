/*
 * Runs a YouTube lookup on its own thread and reports the result on the main thread through the
 * listener. extract downloads the watch page and cuts out the JSON text after the player-response
 * marker, up to the closing script tag. It then walks streamingData.formats and returns the first
 * entry that has a non-empty url. Any failure along the way reaches the listener as a single
 * Error.
 */
package com.aldenor.orpheodroidui.stop.video;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Finds a direct stream of a YouTube video: it reads the video's watch page and takes the first
 * format with a plain url from the player response the page carries. The answer comes on the main
 * thread.
 */
public class YouTubeExtractor {

    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";
    private static final String PLAYER_RESPONSE = "ytInitialPlayerResponse = ";
    private static final int TIMEOUT_MS = 15000;

    private final String videoId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public YouTubeExtractor(String videoId) {
        this.videoId = videoId;
    }

    public void startExtracting(YouTubeExtractorListener listener) {
        // Each call starts a new thread, so the network read never blocks the caller; two calls
        // run two separate downloads.
        new Thread(() -> {
            try {
                Uri uri = extract();
                // Both outcomes are posted through the main-looper handler, so listener code may
                // touch views.
                mainHandler.post(() -> listener.onSuccess(new YouTubeExtractorResult(uri)));
            } catch (Exception e) {
                // Whatever the step that failed (network, missing marker, JSON), the cause is kept
                // inside an Error that names the video id.
                Error error = new Error("No stream for YouTube video " + videoId, e);
                mainHandler.post(() -> listener.onFailure(error));
            }
        }).start();
    }

    private Uri extract() throws Exception {
        // Uri.encode escapes the id so that characters like & or spaces cannot change the query.
        String page = download(WATCH_URL + Uri.encode(videoId));
        int start = page.indexOf(PLAYER_RESPONSE);
        if (start < 0) {
            throw new IllegalStateException("no player response in the page");
        }
        start += PLAYER_RESPONSE.length();
        // The search starts after the marker, so an earlier script end is not taken. If no end is
        // found, the rest of the page is passed to the parser.
        int end = page.indexOf(";</script>", start);
        JSONObject playerResponse = new JSONObject(page.substring(start, end < 0 ? page.length() : end));
        // getJSONObject and getJSONArray throw when a key is absent, and that failure is reported
        // through onFailure.
        JSONArray formats = playerResponse.getJSONObject("streamingData").getJSONArray("formats");
        for (int i = 0; i < formats.length(); i++) {
            // optString yields an empty string for a format without a url key, so such formats are
            // skipped rather than failing.
            String url = formats.getJSONObject(i).optString("url");
            if (!url.isEmpty()) {
                return Uri.parse(url);
            }
        }
        throw new IllegalStateException("no format with a plain url");
    }

    private static String download(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // try-with-resources closes the stream, and finally disconnects even when reading throws.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    public interface YouTubeExtractorListener {
        void onSuccess(YouTubeExtractorResult result);

        void onFailure(Error error);
    }

    public static class YouTubeExtractorResult {

        private final Uri videoUri;

        YouTubeExtractorResult(Uri videoUri) {
            this.videoUri = videoUri;
        }

        public Uri getVideoUri() {
            return videoUri;
        }
    }
}
