package com.pelmetia.mobile.config.mailprovider;

/**
 * Stores the EAS provider server information necessary to connect.
 */
class ServerAddress {

    /** The host name of the server. */
    public final String host;

    /** The port the server is listening on. */
    public final int port;

    /**
     * The port is 443 when the providers entry gives none.
     */
    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }
 }
