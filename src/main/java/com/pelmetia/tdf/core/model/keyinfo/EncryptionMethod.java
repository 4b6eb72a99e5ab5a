/*
 * Describes an algorithm through a required tdf:algorithm attribute plus optional KeySize,
 * OaepParams and IV child elements, which are written in that order. Absent children stay null.
 */
package com.pelmetia.tdf.core.model.keyinfo;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;

@Order(elements = { "KeySize", "OaepParams", "IV" })
public class EncryptionMethod {

	@Element(name = "KeySize", required = false)
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	private Integer KeySize;

	@Element(name = "OaepParams", required = false)
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	private byte[] OaepParams;

	@Element(name = "IV", required = false)
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	private String IV;

	// Required: a document whose EncryptionMethod lacks this attribute fails to parse.
	@Attribute(name = "algorithm")
	@Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
	private String algorithm;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	// May return null when KeySize was absent; unboxing it to int at a caller then throws
	// NullPointerException.
	public Integer getKeySize() {
		return KeySize;
	}

	// Takes a primitive, so once set, KeySize cannot be cleared back to null through this setter.
	public void setKeySize(int keySize) {
		KeySize = keySize;
	}

	public byte[] getOaepParams() {
		return OaepParams;
	}

	public void setOaepParams(byte[] oaepParams) {
		OaepParams = oaepParams;
	}

	public String getIV() {
		return IV;
	}

	public void setIV(String iv) {
		this.IV = iv;
	}

}
