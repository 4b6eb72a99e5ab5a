package com.pelmetia.tdf.core.model.payload;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Text;

/**
 * Base64Payload stores generic binary data in a b64 encoded string.
 */
public class Base64Payload extends PayloadBase {

	/* Sample Values in comments:
	*
	* Example Base64BinaryPayload
	* <Base64BinaryPayload encrypted="true" encoding="base64" filename="filename.ext" mediaType="application/pdf;">
	*
	*   Media-Type: [RFC2045] Internet Media Type.    Example: application/pdf;version="1.3";charset=utf-8
	*   encrypted="true"
	*
	*   encoding="base64"
	*   Encoding used for the payload
	*
	*   filename="filename.ext" Filename returned to the caller
	*
	*   mediaType="application/pdf;"
	*   Media type of the payload.
	*
	* </Base64BinaryPayload>
	*
	*/

	 @Attribute(name = "encoding", required = false)
	 @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	 private String encoding;

	 /**
	  * This is the same filename attribute as in ReferencePayload, declared separately here rather
	  * than in PayloadBase.
	  */
	 @Attribute(name = "filename", required = false)
	 @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	 private String filename;

	 public Base64Payload(){ }

	 public String getEncoding() {
		return encoding;
	 }

	 public void setEncoding(String encoding) {
		this.encoding = encoding;
	 }

	 @Text
	 private String binaryPayload;

	 public String getBinaryPayload() {
		return binaryPayload;
	 }

	 public void setBinaryPayload(String binaryPayload) {
		this.binaryPayload = binaryPayload;
	 }

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
