/*
 * Payload located by reference: a required tdf:uri attribute plus an optional filename, with
 * mediaType and encrypted inherited from PayloadBase. The payload bytes are not inline here.
 */
package com.pelmetia.tdf.core.model.payload;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Payload stored by reference, pointed to by its uri.
 */
public class ReferencePayload extends PayloadBase {

	 /**
	  * Required: a ReferenceValuePayload without uri fails to parse. The field name differs from
	  * the XML attribute name uri.
	  */
	 @Attribute(name = "uri")
	 @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	 private String payloadUri;

	 @Attribute(name = "filename", required = false)
	 @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	 private String filename;

	 public ReferencePayload(){ }

	 public String getPayloadUri() {
		return payloadUri;
	 }

	 public void setPayloadUri(final String payloadUri) {
		this.payloadUri = payloadUri;
	 }

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
