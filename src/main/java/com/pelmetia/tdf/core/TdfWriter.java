/*
 * Builds TDF XML that carries the encrypted payload inline as Base64, with a remote stored key
 * reference telling readers where the payload key is kept. The factories create fresh AES params
 * and fix the cipher, version and algorithm. Callers read the key back with getAesParams, set the
 * payload and key URI, then call toXml. toXml encrypts the payload with those params and places
 * the result beside an encryption method and key access in a trusted data object, which TdfReader
 * parses back.
 */
package com.pelmetia.tdf.core;

import static com.pelmetia.tdf.core.Preconditions.checkNotNull;

import com.pelmetia.tdf.core.exception.CryptoException;
import com.pelmetia.tdf.core.model.TrustedDataObject;
import com.pelmetia.tdf.core.model.keyinfo.EncryptionInformation;
import com.pelmetia.tdf.core.model.keyinfo.EncryptionMethod;
import com.pelmetia.tdf.core.model.keyinfo.KeyAccess;
import com.pelmetia.tdf.core.model.keyinfo.RemoteStoredKey;
import com.pelmetia.tdf.core.model.payload.Base64Payload;

import okio.ByteString;

/**
 * Builder to create TrustedDataObject XML with an embedded encrypted payload.
 */
@SuppressWarnings("UnusedDeclaration")
public final class TdfWriter {
  private final String identifier;
  private final TdfCipher cipher;
  /**
   * One set of params per writer; the XML written here never contains its key, and getAesParams
   * exposes it.
   */
  private final CipherParams aesParams;

  private final String algorithm;
  /**
   * CBC writers use "1.1" and GCM writers use "2.0"; TdfReader excuses a missing CBC IV only under
   * "1.0".
   */
  private final String version;

  private String mediaType;
  private String filename;
  private String remoteStoredKeyUri;
  private ByteString payload;

  /**
   * Package-private; the factories supply a matching cipher, params, version and algorithm.
   */
  TdfWriter(TdfCipher cipher, String identifier, CipherParams aesParams, String version, String algorithm) {
    this.cipher = cipher;
    this.identifier = identifier;
    this.aesParams = aesParams;
    this.version = version;
    this.algorithm = algorithm;
  }

  public static TdfWriter createGcm() {
    CipherParams aesParams = CipherParams.newGcmParams();
    AesGcmCipher cipher = new AesGcmCipher();
    String identifier = UuidGenerator.randomUuid();
    return new TdfWriter(cipher, identifier, aesParams, "2.0", "http://www.w3.org/2009/xmlenc11#aes256-gcm");
  }

  public static TdfWriter createCbc() {
    CipherParams aesParams = CipherParams.newCbcParams();
    AesCbcCipher cipher = new AesCbcCipher();
    String identifier = UuidGenerator.randomUuid();
    return new TdfWriter(cipher, identifier, aesParams, "1.1", "http://www.w3.org/2001/04/xmlenc#aes256-cbc");
  }

  /**
   * Return the AES params.
   */
  public CipherParams getAesParams() {
    return aesParams;
  }

  /**
   * Set the MIME media type of the payload.
   */
  public TdfWriter setMediaType(String mediaType) {
    this.mediaType = checkNotNull(mediaType, "mediaType == null");
    return this;
  }

  /**
   * Set the filename of the payload.
   */
  public TdfWriter setFilename(String filename) {
    this.filename = checkNotNull(filename, "filename == null");
    return this;
  }

  /**
   * Set the remote stored key URI.
   */
  public TdfWriter setRemoteStoredKeyUri(String remoteStoredKeyUri) {
    this.remoteStoredKeyUri = checkNotNull(remoteStoredKeyUri, "remoteStoredKeyUri == null");
    return this;
  }

  public TdfWriter setPayload(ByteString payload) {
    this.payload = checkNotNull(payload, "payload == null");
    return this;
  }

  /**
   * Generate the XML for the current state.
   */
  public String toXml() throws CryptoException {
    // Only the key URI and the payload are required; a null media type or filename is passed to
    // the payload element as it is.
    checkNotNull(remoteStoredKeyUri, "remoteStoredKeyUri == null");
    checkNotNull(payload, "payload == null");

    TrustedDataObject trustedDataObject = new TrustedDataObject();
    trustedDataObject.setVersion(version);
    trustedDataObject.setIdentifier(identifier);
    trustedDataObject.setEncryptionInformation(buildEncryptionInformation());
    trustedDataObject.setBase64Payload(buildBinaryPayload());

    return TdoXml.toXml(trustedDataObject);
  }

  private EncryptionInformation buildEncryptionInformation() {
    EncryptionInformation encryptionInformation = new EncryptionInformation();
    encryptionInformation.setEncryptionMethod(buildEncryptionMethod());
    encryptionInformation.setKeyAccess(buildKeyAccess());
    return encryptionInformation;
  }

  private EncryptionMethod buildEncryptionMethod() {
    EncryptionMethod method = new EncryptionMethod();
    method.setAlgorithm(algorithm);
    // With no IV on the params, no IV attribute is written, which TdfReader accepts only for GCM
    // or for version "1.0" CBC.
    ByteString iv = aesParams.getIvByteString();
    if (iv != null) {
      method.setIV(iv.base64());
    }
    return method;
  }

  private KeyAccess buildKeyAccess() {
    KeyAccess keyAccess = new KeyAccess();
    keyAccess.setKey(buildRemoteStoredKey());
    return keyAccess;
  }

  private RemoteStoredKey buildRemoteStoredKey() {
    RemoteStoredKey remoteStoredKey = new RemoteStoredKey();
    // TdfReader rejects any other protocol value.
    remoteStoredKey.setProtocol("pelmetia-protocol");
    remoteStoredKey.setUri(remoteStoredKeyUri);
    return remoteStoredKey;
  }

  private Base64Payload buildBinaryPayload() throws CryptoException {
    Base64Payload binaryPayload = new Base64Payload();
    // TdfReader refuses payloads that are not flagged as encrypted.
    binaryPayload.setEncrypted(true);
    binaryPayload.setMediaType(mediaType);
    binaryPayload.setFilename(filename);
    // The payload is encrypted at this point, so each toXml call costs one encryption.
    binaryPayload.setBinaryPayload(encryptPayload());
    return binaryPayload;
  }

  /**
   * Runs on every toXml call with the same params. The GCM cipher draws a fresh IV for each call;
   * CBC uses the params' IV, which the document names.
   */
  private String encryptPayload() throws CryptoException {
    // Returns Base64 text that TdfReader decodes back to the ciphertext before decrypting.
    ByteString encrypted = cipher.encryptBytes(aesParams, payload);
    return encrypted.base64();
  }
}
