/*
 * Event for an added attachment. It always writes attachmentType as downloadable and the isManaged
 * flag. fileType is left out when null.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public class AttachmentAddedEvent extends AnalyticsEvent {
    private final String fileType;
    private final long fileSize;
    private final boolean managed;

    public AttachmentAddedEvent(String fileType, long fileSize, boolean managed) {
        super("Attachment Added", "1.1.0");

        this.fileType = fileType;
        this.fileSize = fileSize;
        this.managed = managed;
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("attachmentType", AttachmentType.DOWNLOADABLE.metricValue);
        properties.putProperty("isManaged", managed);

        if (fileType != null) {
            properties.putProperty("fileType", fileType);
        }

        // A zero size is left out, so an empty file reports no fileSize at all.
        if (fileSize != 0) {
            properties.putProperty("fileSize", fileSize);
        }
    }
}
