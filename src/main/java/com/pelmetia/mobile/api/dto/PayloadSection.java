/*
 * Jackson bean for a pair of URL strings; unlike most of its sibling beans it has no inclusion
 * rule and is not Serializable.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Upload and download URLs of one stored object. Either may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayloadSection {
	private String upload;
	private String download;

	public String getUpload() {
		return upload;
	}

	public void setUpload(String upload) {
		this.upload = upload;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}
}
