package com.aldenor.orpheodroidcontroller.managers.server;

import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Walks the servers newest first and returns the first https one whose "test" endpoint responds;
 * null if none does.
 */
class CheckServersTask extends AsyncTask<String,Integer,Server> {

    private static final int CHECK_SERVER_TIMEOUT_MS = 6000;

    private ServerHandler handler;
    private List<Server> servers;

    CheckServersTask(ServerHandler handler, List<Server> servers){
        this.handler = handler;
        this.servers = servers;
    }

    @Override
    protected Server doInBackground(String... params) {

        // An empty list ends the check at once, and onPostExecute still reports null to the
        // handler.
        if(servers.size() == 0){
            Log.d(getClass().getSimpleName(),"NO SERVER TO CHECK...");
            return null;
        }

        //ServerManager is a singleton, that's why we recreate a new list (to not have side effect with Collections.reverse method)
        List<Server> newListOfServer = new ArrayList<>(servers);

        // reverse the list to check the latest server inserted in the list first
        Collections.reverse(newListOfServer);

        for(Server server : newListOfServer) {

            String uri = server.getUri();

            // skip null and non-https uris
            if (uri == null || !uri.toLowerCase().startsWith("https://")) {
                continue;
            }

            // fix ending slash to avoid double slash in the end of uri
            if(!uri.endsWith("/")){
                uri += "/";
            }

            // Writes the slash-ended uri back to the shared Server object, so callers see the
            // normalized form too.
            server.setUri(uri);

            Log.d(getClass().getSimpleName(),"check server : " + uri);

            try {
                final URL url = new URL(server.getUri() + "test");
                HttpURLConnection urlc =  (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(CHECK_SERVER_TIMEOUT_MS);
                urlc.setReadTimeout(CHECK_SERVER_TIMEOUT_MS);

                // read the output from the server
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                urlc.getInputStream()
                        )
                );

                // The whole body is read so that only a complete response counts as valid; its
                // content is ignored.
                while (reader.readLine() != null) {}

                reader.close();

                Log.d(getClass().getSimpleName(),"URL " + url + " is valid");

                // no error during all the execution of this method, we have found a valid server
                return server;

            } catch (IOException e) {
                // Any IO failure, including a timeout, just moves on to the next server.
                e.printStackTrace();
            }
        }

        // did not find a valid server
        return null;
    }

    @Override
    protected void onPostExecute(Server checkedServer){
        handler.onCheckedServers(checkedServer);
    }
}
