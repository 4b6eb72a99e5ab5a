/*
 * Plain result holder that AutoDiscover fills when it finds a MobileSync server, read back through
 * getResult.
 */
package com.melletix.k9.protocol.eas;

/**
 * EAS server found by Autodiscover, with the credentials that were accepted there.
 */
public class DiscoveredServer {
    /** Host name (with ":port" when not the default). */
    public String server;
    public String username;
    public String password;
}
