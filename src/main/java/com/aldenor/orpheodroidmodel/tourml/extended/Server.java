package com.aldenor.orpheodroidmodel.tourml.extended;

/**
 * A content server: its uri (ending with '/' once checked) and, for a local one, its ip.
 */
public class Server {

    private String name;
    private String uri;
    /**
     * Null unless set; only a local server has one.
     */
    private String ip;

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
