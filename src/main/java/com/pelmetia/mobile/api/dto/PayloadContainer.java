/*
 * Pairs a payload section with a metadata section, both of type PayloadSection, through plain
 * getters and setters.
 */
package com.pelmetia.mobile.api.dto;

public class PayloadContainer {
	private PayloadSection payload;
	private PayloadSection metadata;

	public PayloadSection getPayload() {
		return payload;
	}

	public void setPayload(PayloadSection payload) {
		this.payload = payload;
	}

	public PayloadSection getMetadata() {
		return metadata;
	}

	public void setMetadata(PayloadSection metadata) {
		this.metadata = metadata;
	}
}
