/*
 * Immutable outcome of autodiscovery: whether a server was found, whether it needs OAuth, the host
 * and credentials to use, and whether provisioning is forced. Instances come only from the static
 * factories. Found results pass each string through Validation.sanitize, while the not-found
 * result has null host and credentials and every flag false.
 */
package com.pelmetia.mobile.setup.eas;

import com.pelmetia.mobile.common.Validation;

public class AutoDiscoverResult {
    private final boolean found;
    private final boolean oauth;
    private final String serverHost;
    private final String userName;
    private final String password;
    private final boolean forceProvisionCommand;

    private AutoDiscoverResult(boolean found, boolean oauth,
                               String host, String userName, String password, boolean forceProvisionCommand) {
        this.found = found;
        // The host parameter is stored as serverHost.
        this.serverHost = host;
        this.oauth = oauth;
        this.userName = userName;
        this.password = password;
        this.forceProvisionCommand = forceProvisionCommand;
    }

    /**
     * The only factory that can set forceProvisionCommand. The other found results never force it.
     */
    public static AutoDiscoverResult createFoundWithProvisionFlag(String host, String userName,
                                                       String password, boolean forceProvisionCommand) {
        return new AutoDiscoverResult(true, false,
                Validation.sanitize(host), Validation.sanitize(userName),
                Validation.sanitize(password), forceProvisionCommand);
    }

    public static AutoDiscoverResult createFound(String host, String userName,
            String password) {
        return new AutoDiscoverResult(true, false,
                Validation.sanitize(host), Validation.sanitize(userName),
                Validation.sanitize(password), false);
    }

    /**
     * Marks the result as both found and OAuth; provisioning is never forced here.
     */
    public static AutoDiscoverResult createOAuth(String host, String userName,
            String password) {
        return new AutoDiscoverResult(true, true, Validation.sanitize(host),
                Validation.sanitize(userName), Validation.sanitize(password), false);
    }

    /**
     * Host, user name and password are null here, so callers check isFound before reading them.
     */
    public static AutoDiscoverResult createNotFound() {
        return new AutoDiscoverResult(false, false, null, null, null, false);
    }

    public boolean isFound() {
        return found;
    }

    public boolean isOAuth() {
        return oauth;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isForceProvisionCommand() {
        return forceProvisionCommand;
    }
}
