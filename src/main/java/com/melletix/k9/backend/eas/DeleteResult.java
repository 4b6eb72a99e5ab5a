package com.melletix.k9.backend.eas;

/**
 * Result of deleting messages on the server.
 */
public interface DeleteResult {
}
