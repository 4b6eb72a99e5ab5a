/*
 * The WrappedKey choice of the KeyBase union in KeyAccess, holding a key value as text together
 * with its own nested EncryptionInformation. Both elements are required and are written with
 * EncryptionInformation before KeyValue. Because the nested information can hold another
 * KeyAccess, wrapped keys can chain to any depth.
 */
package com.pelmetia.tdf.core.model.keyinfo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;

/**
 * Key Wrapper, stores the actual encrypted key needed to decrypt the payload.
 */
@Order(elements = { "EncryptionInformation", "KeyValue" })
public class WrappedKey  extends KeyBase {

    // Required: a WrappedKey element without nested EncryptionInformation fails to parse.
    @Element(name= "EncryptionInformation")
    @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
    protected EncryptionInformation encryptionInformation;

    @Element(name= "KeyValue")
    @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
    private String keyValue;

    // No-argument constructor for instances built empty and then filled by setters or by
    // deserialization.
    public WrappedKey() {
	}

	public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(final String keyValue) {
        this.keyValue = keyValue;
    }

	public EncryptionInformation getEncryptionInformation() {
		return encryptionInformation;
	}

	public void setEncryptionInformation(EncryptionInformation encryptionInformation) {
		this.encryptionInformation = encryptionInformation;
	}
}
