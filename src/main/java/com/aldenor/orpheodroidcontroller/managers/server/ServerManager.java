/*
 * Keeps a single shared list of candidate servers, along with the server chosen by the last
 * background check. checkServers runs CheckServersTask over that list when the internet is
 * connected. It stores the task's result and then forwards it to the optional handler. When
 * offline, the handler gets null and the stored server is left unchanged. getCheckedServer returns
 * the stored server, which is null until a check finds one.
 */
package com.aldenor.orpheodroidcontroller.managers.server;

import android.content.Context;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidutils.Connection;

import java.util.ArrayList;
import java.util.List;

public class ServerManager {

    private static ServerManager instance;

    private List<Server> servers;
    private Server server;

    public static ServerManager getInstance() {
        if(ServerManager.instance == null) {
            ServerManager.instance = new ServerManager();
        }
        return ServerManager.instance;
    }

    private ServerManager() {
        servers = new ArrayList<>();
    }

    public void addServer(Server server) {
        this.servers.add(server);
    }

    public void checkServers(Context context, final ServerHandler handler){

        CheckServersTask checkServersTask = new CheckServersTask(new ServerHandler(){

            @Override
            public void onCheckedServers(Server server) {

                // The result is stored before the caller's handler runs, so getCheckedServer
                // already returns it inside that callback.
                ServerManager.this.server = server;

                if(handler != null){
                    handler.onCheckedServers(server);
                }
            }
        }, this.servers);

        if(Connection.isInternetConnected(context)) {
            checkServersTask.execute();

        } else {
            if(handler != null){
                handler.onCheckedServers(null);
            }
        }

    }

    public Server getCheckedServer() {
        return server;
    }

}
