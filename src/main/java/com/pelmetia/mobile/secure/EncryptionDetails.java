package com.pelmetia.mobile.secure;

/**
 * Holds a name, value and content type. Its setters are package-private, so only this package
 * fills them.
 */
class EncryptionDetails {
  public static SecureSender create() {
    return SecureSender.create();
  }

  private String name;
  private String value;
  private String contentType;

  public String getName() {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }

  public String getContentType() {
    return this.contentType;
  }

  void setName(String name) {
    this.name = name;
  }

  void setValue(String value) {
    this.value = value;
  }

  void setContentType(String contentType) {
    this.contentType = contentType;
  }
}
