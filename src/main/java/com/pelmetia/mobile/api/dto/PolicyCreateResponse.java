/*
 * The result of creating a policy: a public uuid and storage links, plus an error reached through
 * accessors.
 */
package com.pelmetia.mobile.api.dto;

import java.io.Serializable;

public class PolicyCreateResponse implements Serializable {

  public String uuid;

  private ErrorResponse error;

  public PayloadContainer storageLinks;

  public ErrorResponse getError() {
    return error;
  }

  public void setError(ErrorResponse error) {
    this.error = error;
  }
}
