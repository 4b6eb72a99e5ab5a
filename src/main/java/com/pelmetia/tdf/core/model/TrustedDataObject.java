/*
 * Root of the Simple XML mapping for a trusted data object: the class holds parsed or
 * to-be-written values and does no validation. Reading a document fills the fields through the
 * annotations, and writing emits them back. Attributes and child elements are all optional, so a
 * document with none of them still parses and leaves every field null. The encryption information
 * and the payloads come from the keyinfo and payload model classes, which carry their own
 * mappings. The class itself does not check which payload is present or whether the payload's
 * encrypted flag matches the presence of encryption information.
 */
package com.pelmetia.tdf.core.model;

import com.pelmetia.tdf.core.model.keyinfo.EncryptionInformation;
import com.pelmetia.tdf.core.model.payload.Base64Payload;
import com.pelmetia.tdf.core.model.payload.ReferencePayload;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "TrustedDataObject")
@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
@NamespaceList({
		// Declares both prefixes on the root element so that tdf-qualified children and the
		// xsi-qualified attribute reuse them instead of redeclaring namespaces.
		@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf"),
		@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi")
})
@Order(elements = {"EncryptionInformation", "ReferenceValuePayload", "Base64BinaryPayload"})
public class TrustedDataObject {

	// Attributes are namespace-qualified, written as tdf:version and tdf:identifier; when absent
	// they stay null.
	@Attribute(name = "version", required = false)
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	protected String version;
	@Attribute(name = "identifier", required = false)
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	protected String identifier;
	// No name is given, so Simple uses the field name and the attribute appears as
	// xsi:schemaLocation.
	@Attribute(required = false)
	@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi")
	protected String schemaLocation;
	// Optional, so a document without EncryptionInformation parses and this stays null.
	@Element(name = "EncryptionInformation", required = false)
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	protected EncryptionInformation encryptionInformation;
	// The XML element name ReferenceValuePayload differs from the class name ReferencePayload;
	// renaming either side of this mapping changes what documents parse.
	@Element(name = "ReferenceValuePayload", required = false)
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	protected ReferencePayload referenceValuePayload;
	@Element(name = "Base64BinaryPayload", required = false)
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	protected Base64Payload base64Payload;

	public String getVersion() {
		return version;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public Base64Payload getBase64Payload() {
		return base64Payload;
	}

	public void setBase64Payload(Base64Payload base64Payload) {
		this.base64Payload = base64Payload;
	}

	public ReferencePayload getReferenceValuePayload() {
		return referenceValuePayload;
	}

	public void setReferenceValuePayload(final ReferencePayload referenceValuePayload) {
		this.referenceValuePayload = referenceValuePayload;
	}

	public EncryptionInformation getEncryptionInformation() {
		return encryptionInformation;
	}

	public void setEncryptionInformation(final EncryptionInformation encryptionInformation) {
		this.encryptionInformation = encryptionInformation;
	}

}
