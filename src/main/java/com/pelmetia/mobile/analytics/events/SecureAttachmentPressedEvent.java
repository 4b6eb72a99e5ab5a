/*
 * Analytics event for tapping a secure attachment. The constructor is private, so instances come
 * only from the two factories, which fix the attachment type to downloadable or watermarked.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public class SecureAttachmentPressedEvent extends AnalyticsEvent {

	private final AttachmentType attachmentType;
	private final String 		 fileType;

	public static SecureAttachmentPressedEvent forDownloadable(String fileType) {
		return new SecureAttachmentPressedEvent(AttachmentType.DOWNLOADABLE, fileType);
	}

	public static SecureAttachmentPressedEvent forWatermarked(String fileType) {
		return new SecureAttachmentPressedEvent(AttachmentType.WATERMARKED, fileType);
	}

	private SecureAttachmentPressedEvent(AttachmentType attachmentType, String fileType) {
        super("Secure Attachment Pressed", "1.0.0");
        this.attachmentType = attachmentType;
        this.fileType = fileType;
	}

	@Override
	protected void populate(EventProperties properties) {
		properties.putProperty("attachmentType", attachmentType.metricValue);
        // A null file type is left out of the properties rather than sent.
        if(fileType != null) {
        	properties.putProperty("fileType", fileType);
        }
	}

}
