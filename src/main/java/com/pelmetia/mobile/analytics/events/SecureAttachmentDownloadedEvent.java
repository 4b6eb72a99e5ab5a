/*
 * Analytics event for a downloaded secure attachment, always tagged with the downloadable
 * attachment type.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public class SecureAttachmentDownloadedEvent extends AnalyticsEvent {

    private final String fileType;
    private final long  fileSize;

    public SecureAttachmentDownloadedEvent(String fileType, long fileSize) {
        super("Secure Attachment Downloaded", "1.0.0");
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("attachmentType", AttachmentType.DOWNLOADABLE.metricValue);

        if(fileType != null) {
            properties.putProperty("fileType", fileType);
        }

        // A size of 0 is treated as unknown and left out, as a null file type is above. Any other
        // size, including a negative one, is sent.
        if(fileSize != 0) {
            properties.putProperty("fileSize", fileSize);
        }
    }
}
