/*
 * Analytics event for opening a secure email. It reports the policy id, tdfVersion, attachment
 * count, thread position, reader-link flag and elapsed time, all set once in the constructor.
 */
package com.pelmetia.mobile.analytics.events;

import com.pelmetia.mobile.analytics.EventProperties;

public final class ViewSecureEmailEvent extends AnalyticsEvent {

	private final String policyId;
	private final String tdfVersion;
	private final int    attachmentCount;
	private final boolean isRootOfThread;
	private boolean isSecureReaderMobileLink;
	private long elapsedTime;

	public ViewSecureEmailEvent(String policyId, String tdfVersion, int attachmentCount,
								boolean isRootOfThread, boolean isSecureReaderMobileLink,
								long elapsedTime) {
		super("View Secure Email", "4.0.0");
		this.policyId = policyId;
		this.tdfVersion = tdfVersion;
		this.attachmentCount = attachmentCount;
		this.isRootOfThread = isRootOfThread;
		this.isSecureReaderMobileLink = isSecureReaderMobileLink;
		this.elapsedTime = elapsedTime;
	}

	@Override
	protected void populate(EventProperties properties) {
		// policy.Id and tdfVersion are put without a null check.
		properties.putProperty("policy.Id", policyId);
		properties.putProperty("tdfVersion", tdfVersion);
		properties.putProperty("attachments.count", attachmentCount);

		// attachment.origin is sent only when there is at least one attachment, and then always as
		// "regular".
		if(attachmentCount > 0) {
			properties.putProperty("attachment.origin", "regular");
		}

		properties.putProperty("isRootOfThread", isRootOfThread);
		properties.putProperty("isSecureReaderMobileLink", isSecureReaderMobileLink);
		properties.putProperty("elapsedTime", elapsedTime);
	}
}
