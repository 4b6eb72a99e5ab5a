/*
 * Thrown from a command's parseResponse when the server reports a failure status;
 * EasOperation.execute turns it into a result code.
 */
package com.melletix.k9.protocol.eas;

/**
 * The server answered a command with an error status of its own (not an HTTP error).
 */
public class CommandStatusException extends Exception {
    private final int status;

    public CommandStatusException(int status) {
        super("EAS command status " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Statuses 142-144 ask the client to provision (again) before anything else.
     */
    public boolean isProvisioningRequired() {
        // Example: 143 is in the range and gives true; 141 and 145 give false.
        return status >= 142 && status <= 144;
    }
}
