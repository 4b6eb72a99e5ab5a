/*
 * Wraps ServerGuesser.create in an instance method for GuessDiscovery to call.
 */
package com.pelmetia.mobile.setup.imap.discover;

class ServerGuesserFactory {
    public ServerGuesser create(String username, String password) {
        return ServerGuesser.create(username, password);
    }
}
