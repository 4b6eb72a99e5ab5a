/*
 * Attachment kinds, each with the string written as attachmentType. Both attachment events write
 * DOWNLOADABLE.
 */
package com.pelmetia.mobile.analytics.events;

public enum AttachmentType {
    DOWNLOADABLE("downloadable"),
    WATERMARKED("watermarked");

    final String metricValue;

    AttachmentType(String metricValue) {
        this.metricValue = metricValue;
    }
}
