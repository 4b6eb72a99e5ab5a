/*
 * Builds the XML for a trusted data object whose payload lives elsewhere, addressed by a URI, and
 * whose payload key travels inside the document, wrapped by a second key. Callers get an instance
 * from createCbc or createGcm, which fix the cipher, the algorithm URI and the wrapping params,
 * then chain the setters and call toXml. toXml assembles a nested tree: the payload encryption
 * method; a wrapped key holding its own encryption method and a remote stored key that points to
 * the wrapping key; and the reference payload. The same cipher and algorithm serve both the
 * payload description and the key wrap.
 */
package com.pelmetia.tdf.core;

import static com.pelmetia.tdf.core.Preconditions.checkNotNull;

import com.pelmetia.tdf.core.exception.CryptoException;
import com.pelmetia.tdf.core.model.TrustedDataObject;
import com.pelmetia.tdf.core.model.keyinfo.EncryptionInformation;
import com.pelmetia.tdf.core.model.keyinfo.EncryptionMethod;
import com.pelmetia.tdf.core.model.keyinfo.KeyAccess;
import com.pelmetia.tdf.core.model.keyinfo.RemoteStoredKey;
import com.pelmetia.tdf.core.model.keyinfo.WrappedKey;
import com.pelmetia.tdf.core.model.payload.ReferencePayload;

import okio.ByteString;

/**
 * Builder to create TrustedDataObject XML with a reference payload and a wrapped payload key.
 */
@SuppressWarnings("UnusedDeclaration")
public final class ReferenceTdfWriter {
  /**
   * Random UUID string chosen by the factories; repeated toXml calls on one writer reuse it.
   */
  private final String identifier;
  private final TdfCipher cipher;
  private final String algorithm;
  /**
   * Params whose key encrypts the payload key; their IV, if present, is written into the wrapping
   * encryption method.
   */
  private final CipherParams wrappingAesParams;

  private String mediaType;
  private String filename;
  private String remoteStoredKeyUri;
  /**
   * Supplies the IV written for the payload and the key that wrapKey encrypts; this class never
   * reads or encrypts the payload bytes themselves.
   */
  private CipherParams payloadAesParams;
  private String payloadUri;

  /**
   * Package-private, so outside the package instances come only from the factories, each of which
   * pairs a cipher with its algorithm URI.
   */
  ReferenceTdfWriter(TdfCipher cipher, String identifier, String algorithm, CipherParams wrappingAesParams) {
    this.cipher = cipher;
    this.identifier = identifier;
    this.algorithm = algorithm;
    this.wrappingAesParams = wrappingAesParams;
  }

  /**
   * Uses freshly generated CBC params as the wrapping params; getWrappingAesParams returns them so
   * the wrapping key can be kept.
   */
  public static ReferenceTdfWriter createCbc() {
    return createCbc(CipherParams.newCbcParams());
  }

  public static ReferenceTdfWriter createCbc(CipherParams wrappingAesParams) {
    checkNotNull(wrappingAesParams, "wrappingAesParams == null");
    AesCbcCipher cipher = new AesCbcCipher();
    String identifier = UuidGenerator.randomUuid();
    // Readers turn this URI back into a mode through EncryptionMode.fromAlgorithm.
    return new ReferenceTdfWriter(cipher, identifier, "http://www.w3.org/2001/04/xmlenc#aes256-cbc", wrappingAesParams);
  }

  public static ReferenceTdfWriter createGcm() {
    return createGcm(CipherParams.newGcmParams());
  }

  public static ReferenceTdfWriter createGcm(CipherParams wrappingAesParams) {
    checkNotNull(wrappingAesParams, "wrappingAesParams == null");
    AesGcmCipher cipher = new AesGcmCipher();
    String identifier = UuidGenerator.randomUuid();
    return new ReferenceTdfWriter(cipher, identifier, "http://www.w3.org/2009/xmlenc11#aes256-gcm", wrappingAesParams);
  }

  /**
   * Return the AES params used for wrapping/unwrapping the payload encryption key.
   */
  public CipherParams getWrappingAesParams() {
    return wrappingAesParams;
  }

  public String getIdentifier() {
    return identifier;
  }

  /**
   * Set the MIME media type of the payload.
   */
  public ReferenceTdfWriter setMediaType(String mediaType) {
    this.mediaType = checkNotNull(mediaType, "mediaType == null");
    return this;
  }

  /**
   * Set the filename of the payload.
   */
  public ReferenceTdfWriter setFilename(String filename) {
    this.filename = checkNotNull(filename, "filename == null");
    return this;
  }

  /**
   * Set the remote stored key URI.
   */
  public ReferenceTdfWriter setRemoteStoredKeyUri(String remoteStoredKeyUri) {
    this.remoteStoredKeyUri = checkNotNull(remoteStoredKeyUri, "remoteStoredKeyUri == null");
    return this;
  }

  public ReferenceTdfWriter setPayloadAesParams(CipherParams payloadAesParams) {
    this.payloadAesParams = checkNotNull(payloadAesParams, "payloadAesParams == null");
    return this;
  }

  public ReferenceTdfWriter setPayloadUri(String payloadUri) {
    this.payloadUri = checkNotNull(payloadUri, "payloadUri == null");
    return this;
  }

  /**
   * Generate the XML for the current state.
   */
  public String toXml() throws CryptoException {
    // Filename, remote key URI and payload URI must be set before this call; mediaType may stay
    // null and is then passed through as null.
    checkNotNull(filename, "filename == null");
    checkNotNull(remoteStoredKeyUri, "remoteStoredKeyUri == null");
    checkNotNull(wrappingAesParams, "wrappingAesParams == null");
    checkNotNull(payloadUri, "payloadUri == null");

    TrustedDataObject tdo = new TrustedDataObject();
    // Version is fixed at "2.0" for every reference TDF, whichever cipher was chosen.
    tdo.setVersion("2.0");
    tdo.setIdentifier(identifier);
    // Building the encryption information runs wrapKey, so each toXml call encrypts the payload
    // key again, and a CryptoException can arise here.
    tdo.setEncryptionInformation(buildEncryptionInformation());
    tdo.setReferenceValuePayload(buildReferenceValuePayload());

    return TdoXml.toXml(tdo);
  }

  private EncryptionInformation buildEncryptionInformation() throws CryptoException {
    EncryptionInformation encryptionInformation = new EncryptionInformation();
    encryptionInformation.setEncryptionMethod(buildEncryptionMethod());
    encryptionInformation.setKeyAccess(buildWrappedKeyAccess());
    return encryptionInformation;
  }

  private EncryptionMethod buildEncryptionMethod() {
    EncryptionMethod method = new EncryptionMethod();
    method.setAlgorithm(algorithm);
    // The IV comes from the payload params, not the wrapping params; with no IV the attribute is
    // left out rather than written empty.
    ByteString iv = payloadAesParams.getIvByteString();
    if (iv != null) {
      method.setIV(iv.base64());
    }
    return method;
  }

  private KeyAccess buildWrappedKeyAccess() throws CryptoException {
    KeyAccess keyAccess = new KeyAccess();
    keyAccess.setKey(buildWrappedKey());
    return keyAccess;
  }

  private WrappedKey buildWrappedKey() throws CryptoException {
    WrappedKey wrappedKey = new WrappedKey();
    // Nests a second encryption information block that describes how the key value below was
    // wrapped and where the wrapping key lives.
    wrappedKey.setEncryptionInformation(buildWrappingEncryptionInformation());
    wrappedKey.setKeyValue(wrapKey());
    return wrappedKey;
  }

  private EncryptionInformation buildWrappingEncryptionInformation() {
    EncryptionInformation encryptionInformation = new EncryptionInformation();
    encryptionInformation.setEncryptionMethod(buildWrappingEncryptionMethod());
    encryptionInformation.setKeyAccess(buildWrappingKeyAccess());
    return encryptionInformation;
  }

  private EncryptionMethod buildWrappingEncryptionMethod() {
    EncryptionMethod method = new EncryptionMethod();
    method.setAlgorithm(algorithm);
    ByteString iv = wrappingAesParams.getIvByteString();
    if (iv != null) {
      method.setIV(iv.base64());
    }
    return method;
  }

  private KeyAccess buildWrappingKeyAccess() {
    KeyAccess keyAccess = new KeyAccess();
    keyAccess.setKey(buildRemoteStoredKey());
    return keyAccess;
  }

  private RemoteStoredKey buildRemoteStoredKey() {
    RemoteStoredKey remoteStoredKey = new RemoteStoredKey();
    // WrappedTdfReader rejects any protocol other than this exact string.
    remoteStoredKey.setProtocol("pelmetia-protocol");
    remoteStoredKey.setUri(remoteStoredKeyUri);
    return remoteStoredKey;
  }

  private String wrapKey() throws CryptoException {
    // Encrypts the raw payload key bytes with the wrapping params; WrappedTdfReader.unwrapKey
    // reverses this with the wrapping key and the IV recorded alongside.
    ByteString encrypted = cipher.encryptBytes(wrappingAesParams, payloadAesParams.getKeyByteString());
    return encrypted.base64();
  }

  private ReferencePayload buildReferenceValuePayload() {
    ReferencePayload payload = new ReferencePayload();
    // Always marked encrypted, because WrappedTdfReader refuses payloads that are not marked so.
    payload.setEncrypted(true);
    payload.setMediaType(mediaType);
    payload.setFilename(filename);
    payload.setPayloadUri(payloadUri);
    return payload;
  }
}
