/*
 * Pairs a KeyAccess with an EncryptionMethod. Both elements default to required, so parsing fails
 * when either is missing. The structure can nest: a WrappedKey inside KeyAccess carries its own
 * EncryptionInformation, which holds another KeyAccess and EncryptionMethod.
 */
package com.pelmetia.tdf.core.model.keyinfo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

/**
 * Container to store encryption information and key material
 * needed for payload decryption
 */
public class EncryptionInformation {

	  @Element(name= "KeyAccess")
	  @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	  private KeyAccess keyAccess;
	  @Element(name= "EncryptionMethod")
	  @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	  private EncryptionMethod encryptionMethod;
	
	  
	public KeyAccess getKeyAccess() {
		return keyAccess;
	}
	
	public void setKeyAccess(KeyAccess keyAccess) {
		this.keyAccess = keyAccess;
	}

	public EncryptionMethod getEncryptionMethod() {
		return encryptionMethod;
	}

	public void setEncryptionMethod(EncryptionMethod encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}
	
	
}
