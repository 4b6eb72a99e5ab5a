/*
 * Shared optional attributes for both payload kinds: a media type string and an encrypted flag,
 * both tdf-qualified. Subclasses add where the payload data itself comes from.
 */
package com.pelmetia.tdf.core.model.payload;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

public class PayloadBase {
	@Attribute(name = "mediaType", required = false)
    @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	private String mediaType;

	/**
	 * Media-Type: [RFC2045] Internet Media Type.
	 *
	 * Example: application/pdf;version="1.3"; charset=utf-8
	 */
	public String getMediaType() {
		return mediaType;
	}
	public void setMediaType(final String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Stored as a nullable Boolean so that an absent attribute stays null and is not written back.
	 */
	@Attribute(name = "encrypted", required = false)
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	private Boolean encrypted;
	/**
	 * Encryption status of payload.
	 */
	public boolean getEncrypted() {
		// Maps an absent attribute to false, so callers cannot distinguish encrypted="false" from
		// a missing attribute.
		return this.encrypted != null && this.encrypted.booleanValue();
	}

	/**
	 * Update encryption status of payload.
	 */
	public void setEncrypted(boolean encrypted) {
		// Always stores a non-null value, so after any call the attribute is written on output.
		this.encrypted = Boolean.valueOf(encrypted);
	}
}
