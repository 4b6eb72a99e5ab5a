/*
 * Holds an email activation link's identifier and expiration time as two strings. The expiration
 * is kept as text and is not parsed here, so any format check falls to the caller.
 */
package com.pelmetia.mobile.api.dto;

import java.io.Serializable;

public class EmailActivationLink implements Serializable {

  private String firstHalfLinkId;
  private String expirationDateTime;

  public String getFirstHalfLinkId() {
    return firstHalfLinkId;
  }

  public void setFirstHalfLinkId(String firstHalfLinkId) {
    this.firstHalfLinkId = firstHalfLinkId;
  }

  public String getExpirationDateTime() {
    return expirationDateTime;
  }

  public void setExpirationDateTime(String expirationDateTime) {
    this.expirationDateTime = expirationDateTime;
  }
}
