/*
 * Fixes the status at 12 so callers can catch this case by type instead of comparing codes.
 */
package com.melletix.k9.protocol.eas;

/**
 * Sync status 12: the folder hierarchy changed, so a FolderSync must run before this folder can
 * be synced again.
 */
public class FolderSyncRequiredException extends CommandStatusException {
    public FolderSyncRequiredException() {
        super(12);
    }
}
