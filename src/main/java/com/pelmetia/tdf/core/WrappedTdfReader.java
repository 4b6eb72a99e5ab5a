/*
 * Parses TDF XML whose payload is held at a URI and whose payload key is wrapped inside the
 * document, in the shape ReferenceTdfWriter produces. load walks the tree once. It records the
 * payload metadata, the payload mode and IV, the wrapped key bytes, the wrapping mode and IV, and
 * the remote URI of the wrapping key, and throws InvalidTdfXmlException when a required element is
 * absent or unsupported. createDecryptor then unwraps the payload key with the caller's wrapping
 * key and returns a Decrypter built for the payload mode.
 */
package com.pelmetia.tdf.core;

import static com.pelmetia.tdf.core.Preconditions.checkNotNull;

import com.pelmetia.tdf.core.exception.CryptoException;
import com.pelmetia.tdf.core.exception.InvalidTdfXmlException;
import com.pelmetia.tdf.core.model.TrustedDataObject;
import com.pelmetia.tdf.core.model.keyinfo.EncryptionInformation;
import com.pelmetia.tdf.core.model.keyinfo.EncryptionMethod;
import com.pelmetia.tdf.core.model.keyinfo.KeyBase;
import com.pelmetia.tdf.core.model.keyinfo.RemoteStoredKey;
import com.pelmetia.tdf.core.model.keyinfo.WrappedKey;
import com.pelmetia.tdf.core.model.payload.ReferencePayload;

import okio.ByteString;

/**
 * Reader for a TDF with a reference payload and a wrapped payload key.
 */
@SuppressWarnings("UnusedDeclaration")
public final class WrappedTdfReader {
  private String version;
  private String identifier;
  private String mediaType;
  private String filename;

  private String payloadUri;
  /**
   * Payload IV, set only when the payload algorithm is CBC.
   */
  private ByteString iv;
  private EncryptionMode payloadEncryptionMode;
  /**
   * Wrapping IV, set only when the wrapping algorithm is CBC; it is read independently of the
   * payload mode, so the two layers may differ.
   */
  private ByteString wrappingIv;
  private EncryptionMode wrappingEncryptionMode;
  /**
   * Ciphertext of the payload key, decoded from the Base64 KeyValue.
   */
  private ByteString wrappedKey;
  private String remoteUri;

  public static WrappedTdfReader parse(String tdfXml) throws InvalidTdfXmlException {
    checkNotNull(tdfXml, "tdfXml == null");
    WrappedTdfReader tdo = new WrappedTdfReader();
    tdo.load(tdfXml);
    return tdo;
  }

  private WrappedTdfReader() {
  }

  private void load(String tdfXml) throws InvalidTdfXmlException {
    TrustedDataObject tdo = TdoXml.fromXml(tdfXml);

    version = tdo.getVersion();

    identifier = tdo.getIdentifier();
    // Unlike TdfReader, this reader requires an identifier attribute.
    if (identifier == null) {
      throw new InvalidTdfXmlException("TrustedDataObject doesn't contain 'identifier' attribute");
    }

    ReferencePayload referencePayload = tdo.getReferenceValuePayload();
    if (referencePayload == null) {
      throw new InvalidTdfXmlException("TDF doesn't contain a ReferenceValuePayload element");
    }

    if (!referencePayload.getEncrypted()) {
      throw new InvalidTdfXmlException("ReferenceValuePayload is not encrypted");
    }

    // Media type and filename are optional and may stay null; the payload URI is copied without a
    // check.
    mediaType = referencePayload.getMediaType();
    filename = referencePayload.getFilename();
    payloadUri = referencePayload.getPayloadUri();

    EncryptionInformation encryptionInformation = tdo.getEncryptionInformation();
    if (encryptionInformation == null) {
      throw new InvalidTdfXmlException("TDF doesn't contain a EncryptionInformation element");
    }

    // payload encryption information

    EncryptionMethod encryptionMethod = encryptionInformation.getEncryptionMethod();
    payloadEncryptionMode = EncryptionMode.fromAlgorithm(encryptionMethod.getAlgorithm());
    // Under CBC the IV must be present and valid Base64; under GCM iv stays null and any IV
    // attribute is ignored.
    if (payloadEncryptionMode == EncryptionMode.AES_CBC) {
      String ivBase64 = encryptionMethod.getIV();
      if (ivBase64 == null) {
        throw new InvalidTdfXmlException("EncryptionMethod doesn't contain IV when required by algorithm");
      }
      iv = ByteString.decodeBase64(ivBase64);
      if (iv == null) {
        throw new InvalidTdfXmlException("EncryptionMethod doesn't contain a valid IV");
      }
    }

    // key wrapping information

    KeyBase keyBase = encryptionInformation.getKeyAccess().getKey();
    if (!(keyBase instanceof WrappedKey)) {
      throw new InvalidTdfXmlException("KeyAccess doesn't contain WrappedKey element");
    }

    WrappedKey wrappedKey = (WrappedKey) keyBase;

    // decodeBase64 yields null for invalid Base64, which is reported as a parse error.
    this.wrappedKey = ByteString.decodeBase64(wrappedKey.getKeyValue());
    if (this.wrappedKey == null) {
      throw new InvalidTdfXmlException("WrappedKey doesn't contain a valid KeyValue");
    }

    EncryptionInformation keyWrappingInformation = wrappedKey.getEncryptionInformation();
    EncryptionMethod keyWrappingMethod = keyWrappingInformation.getEncryptionMethod();
    wrappingEncryptionMode = EncryptionMode.fromAlgorithm(keyWrappingMethod.getAlgorithm());
    // The wrapping layer repeats the CBC IV rule with no version exception, unlike TdfReader's
    // "1.0" fallback.
    if (wrappingEncryptionMode == EncryptionMode.AES_CBC) {
      String ivBase64 = keyWrappingMethod.getIV();
      if (ivBase64 == null) {
        throw new InvalidTdfXmlException("Wrapping EncryptionMethod doesn't contain IV when required by algorithm");
      }
      wrappingIv = ByteString.decodeBase64(ivBase64);
    }

    // The wrapping key itself is never in the document; only its remote location is, and
    // getRemoteUri exposes it.
    KeyBase wrappingKeyBase = keyWrappingInformation.getKeyAccess().getKey();
    if (!(wrappingKeyBase instanceof RemoteStoredKey)) {
      throw new InvalidTdfXmlException("Wrapping KeyAccess doesn't contain RemoteStoredKey element");
    }

    RemoteStoredKey wrappingRemoteStoredKey = (RemoteStoredKey) wrappingKeyBase;
    String protocol = wrappingRemoteStoredKey.getProtocol();
    // Must equal the protocol that ReferenceTdfWriter writes.
    if (!"pelmetia-protocol".equals(protocol)) {
      throw new InvalidTdfXmlException("RemoteStoredKey contains unknown 'protocol' attribute: " + protocol);
    }

    remoteUri = wrappingRemoteStoredKey.getUri();
  }

  public String getIdentifier() {
    return identifier;
  }

  /**
   * Return the MIME media type of the payload, if any.
   */
  public String getMediaType() {
    return mediaType;
  }

  /**
   * Return the filename of the payload, if any.
   */
  public String getFilename() {
    return filename;
  }

  public String getPayloadUri() {
    return payloadUri;
  }

  /**
   * Return the remote URI for the key-decryption key that decrypts the payload.
   */
  public String getRemoteUri() {
    return remoteUri;
  }

  /**
   * Return a Decrypter that can decrypt the payload.
   */
  public Decrypter createDecryptor(ByteString wrappingKey) throws CryptoException {
    // The payload key is recovered first; the switch below only decides how that key is paired
    // with the payload IV.
    ByteString keyBytes = unwrapKey(wrappingKey);
    CipherDecrypter decrypter;
    switch (payloadEncryptionMode) {
      case AES_CBC: {
        AesCbcCipher cipher = new AesCbcCipher();
        CipherParams aesParams = CipherParams.fromKeyAndIv(keyBytes, iv);
        // The decrypter holds the cipher and params; the payload is decrypted later through the
        // returned Decrypter.
        decrypter = new CipherDecrypter(cipher, aesParams);
        break;
      }
      case AES_GCM: {
        AesGcmCipher cipher = new AesGcmCipher();
        CipherParams aesParams = CipherParams.fromKeyOnly(keyBytes);
        decrypter = new CipherDecrypter(cipher, aesParams);
        break;
      }
      default:
        throw new AssertionError("Unsupported payload encryption mode: " + payloadEncryptionMode);
    }

    return decrypter;
  }

  /**
   * Reverses ReferenceTdfWriter.wrapKey: the wrapping key, together with the recorded wrapping IV
   * under CBC, decrypts the stored key bytes back to the raw payload key.
   */
  private ByteString unwrapKey(ByteString wrappingKey) throws CryptoException {
    ByteString decrypt;
    switch (wrappingEncryptionMode) {
      case AES_CBC: {
        AesCbcCipher cipher = new AesCbcCipher();
        decrypt = cipher.decryptBytes(CipherParams.fromKeyAndIv(wrappingKey, wrappingIv), wrappedKey);
        break;
      }
      case AES_GCM: {
        AesGcmCipher cipher = new AesGcmCipher();
        // GCM unwrapping uses the key alone, as the payload side does.
        decrypt = cipher.decryptBytes(CipherParams.fromKeyOnly(wrappingKey), wrappedKey);
        break;
      }
      default:
        throw new AssertionError("Unsupported wrapping encryption mode: " + wrappingEncryptionMode);
    }

    return decrypt;
  }
}
