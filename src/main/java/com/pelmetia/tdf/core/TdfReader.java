/*
 * Parses TDF XML whose payload is embedded as Base64 and keeps what is needed to decrypt it later.
 * parse runs load once. load walks the object tree and throws InvalidTdfXmlException at the first
 * missing or unsupported element, so any returned reader has passed every check. decrypt then
 * takes the key fetched for getRemoteUri and chooses CBC or GCM from the stored mode.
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
import com.pelmetia.tdf.core.model.payload.Base64Payload;

import okio.ByteString;

/**
 * Reader for a TDF with an embedded Base64 payload.
 */
public final class TdfReader {
  private String version;
  /**
   * Set only for CBC; stays null under GCM, whose decrypt path uses the key alone.
   */
  private ByteString iv;
  private EncryptionMode encryptionMode;
  private ByteString binaryPayload;
  private String remoteUri;

  /**
   * Parse the TDF from an XML string.
   */
  public static TdfReader parse(String tdfXml) throws InvalidTdfXmlException {
    checkNotNull(tdfXml, "tdfXml == null");
    TdfReader tdf = new TdfReader();
    tdf.load(tdfXml);
    return tdf;
  }

  private TdfReader() {
  }

  private void load(String tdfXml) throws InvalidTdfXmlException {
    TrustedDataObject tdo = TdoXml.fromXml(tdfXml);
    version = tdo.getVersion();

    Base64Payload payload = tdo.getBase64Payload();
    if (payload == null) {
      throw new InvalidTdfXmlException("TDF doesn't contain a Base64BinaryPayload element");
    }

    String encoding = payload.getEncoding();
    // Any encoding attribute at all is refused; only an absent one is accepted.
    if (encoding != null) {
      throw new InvalidTdfXmlException("Unsupported encoding of Base64BinaryPayload: " + encoding);
    }

    if (!payload.getEncrypted()) {
      throw new InvalidTdfXmlException("Base64BinaryPayload is not encrypted");
    }

    // decodeBase64 returns null for text that is not valid Base64, and that null is turned into a
    // parse error here.
    binaryPayload = ByteString.decodeBase64(payload.getBinaryPayload());
    if (binaryPayload == null) {
      throw new InvalidTdfXmlException("TDF doesn't contain a valid Base64BinaryPayload value");
    }

    EncryptionInformation encryptionInformation = tdo.getEncryptionInformation();
    if (encryptionInformation == null) {
      throw new InvalidTdfXmlException("TDF doesn't contain a EncryptionInformation element");
    }

    EncryptionMethod encryptionMethod = encryptionInformation.getEncryptionMethod();
    if (encryptionMethod == null || encryptionInformation.getKeyAccess() == null) {
      throw new InvalidTdfXmlException("EncryptionInformation doesn't contain EncryptionMethod and KeyAccess elements");
    }
    encryptionMode = EncryptionMode.fromAlgorithm(encryptionMethod.getAlgorithm());
    if (encryptionMode == EncryptionMode.AES_CBC) {
      String ivBase64 = encryptionMethod.getIV();
      if (ivBase64 == null) {
        // A missing IV is tolerated only when the version is exactly "1.0"; any other version,
        // including an absent one, fails.
        if ("1.0".equals(version)) {
          this.iv = CipherParams.ZERO_KEY;
        } else {
          throw new InvalidTdfXmlException("EncryptionMethod doesn't contain IV when required by algorithm");
        }
      } else {
        iv = ByteString.decodeBase64(ivBase64);
      }
    }

    KeyBase keyBase = encryptionInformation.getKeyAccess().getKey();
    if (!(keyBase instanceof RemoteStoredKey)) {
      throw new InvalidTdfXmlException("KeyAccess doesn't contain RemoteStoredKey element");
    }

    RemoteStoredKey remoteStoredKey = (RemoteStoredKey) keyBase;
    String protocol = remoteStoredKey.getProtocol();
    // Matches the protocol string both writers emit; comparing from the literal side also rejects
    // a null protocol.
    if (!"pelmetia-protocol".equals(protocol)) {
      throw new InvalidTdfXmlException("RemoteStoredKey contains unknown 'protocol' attribute: " + protocol);
    }

    remoteUri = remoteStoredKey.getUri();
  }

  public String getVersion() {
    return version;
  }

  /**
   * Return the remote URI for the key-decryption key that decrypts the payload.
   */
  public String getRemoteUri() {
    return remoteUri;
  }

  /**
   * Decrypt the payload using the provided key and return it.
   */
  public ByteString decrypt(ByteString key) throws CryptoException {
    // The mode, IV and payload all come from load; the key is the one fetched for getRemoteUri.
    switch (encryptionMode) {
      case AES_CBC: {
        // CBC pairs the given key with the IV read from the document.
        CipherParams aesParams = CipherParams.fromKeyAndIv(key, iv);
        AesCbcCipher cipher = new AesCbcCipher();
        return cipher.decryptBytes(aesParams, binaryPayload);
      }
      case AES_GCM:
        AesGcmCipher cipher = new AesGcmCipher();
        // GCM builds its params from the key alone, so no IV from the document is used.
        return cipher.decryptBytes(CipherParams.fromKeyOnly(key), binaryPayload);
      default:
        throw new AssertionError("Unhandled encryption mode: " + encryptionMode);
    }
  }
}
