package com.pelmetia.mobile.secure;

/**
 * Holds the encoded contract TDF of a sent message, its policy uuid and its reader link. Its
 * setters are package-private, so only this package fills them.
 */
class EncryptionDetails {
  private String messageUuid;
  private String secureMessage;
  private String rcaLink;

  public String getMessageUuid() {
    return this.messageUuid;
  }

  public String getSecureMessage() {
    return this.secureMessage;
  }

  public String getRcaLink() {
    return this.rcaLink;
  }

  void setMessageUuid(String messageUuid) {
    this.messageUuid = messageUuid;
  }

  void setSecureMessage(String secureMessage) {
    this.secureMessage = secureMessage;
  }

  void setRcaLink(String rcaLink) {
    this.rcaLink = rcaLink;
  }
}
