/*
 * Immutable description of one item move, assembled through Builder. Nothing is validated, so any
 * part left unset is null in the built request.
 */
package com.melletix.k9.protocol.eas;

/**
 * Move of one message from one server folder to another.
 */
public class MoveItemRequest {
    private final String itemId;
    private final String sourceFolderId;
    private final String destinationFolderId;

    private MoveItemRequest(String itemId, String sourceFolderId, String destinationFolderId) {
        this.itemId = itemId;
        this.sourceFolderId = sourceFolderId;
        this.destinationFolderId = destinationFolderId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getItemId() {
        return itemId;
    }

    public String getSourceFolderId() {
        return sourceFolderId;
    }

    public String getDestinationFolderId() {
        return destinationFolderId;
    }

    /**
     * Setter names differ from the getters: serverId becomes itemId, sourceFolder becomes
     * sourceFolderId, and targetFolder becomes destinationFolderId.
     */
    public static class Builder {
        private String serverId;
        private String sourceFolder;
        private String targetFolder;

        public Builder serverId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder sourceFolder(String sourceFolder) {
            this.sourceFolder = sourceFolder;
            return this;
        }

        public Builder targetFolder(String targetFolder) {
            this.targetFolder = targetFolder;
            return this;
        }

        public MoveItemRequest build() {
            // Each build takes the builder's current values, so one builder can produce several
            // requests with changes in between.
            return new MoveItemRequest(serverId, sourceFolder, targetFolder);
        }
    }
}
