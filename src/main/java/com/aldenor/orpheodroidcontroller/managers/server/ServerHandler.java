package com.aldenor.orpheodroidcontroller.managers.server;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;

/**
 * Result of a server check: the first server that answered, or null.
 */
public interface ServerHandler {

    /**
     * Implementations must accept null, which means no server answered.
     */
    void onCheckedServers(Server server);
}
