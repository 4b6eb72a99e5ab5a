/*
 * A policy payload with recipient emails, state, active window, managed flag and authorizations,
 * read from and written to JSON. addEmailUser adds recipients without repeats, starting from the
 * empty list the constructor sets.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelmetia.mobile.api.DateTimeDeserializer;
import com.pelmetia.mobile.api.DateTimeSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * NON_EMPTY drops null values and empty strings or lists, so an empty emailUsers list is left out
 * of output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SimplePolicy implements Serializable {

  private static final long serialVersionUID = -8478829202123562199L;

  private List<String> emailUsers;
  private String state;

  @JsonDeserialize(as = DateTime.class, using = DateTimeDeserializer.class)
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = DateTimeSerializer.class)
  private DateTime activeBegin;

  /**
   * ALWAYS overrides the class rule for this field, so activeEnd is written even when null, while
   * activeBegin is left out when null.
   */
  @JsonInclude(JsonInclude.Include.ALWAYS)
  @JsonDeserialize(as = DateTime.class, using = DateTimeDeserializer.class)
  @JsonSerialize(using = DateTimeSerializer.class)
  private DateTime activeEnd;

  private Boolean isManaged = false;
  private List<String> authorizations;

  /**
   * Starting with an empty list lets addEmailUser work without a prior setEmailUsers call.
   */
  public SimplePolicy() {
    setEmailUsers(new ArrayList<String>());
  }

  public List<String> getEmailUsers() {
    return emailUsers;
  }

  public void setEmailUsers(List<String> emailUsers) {
    this.emailUsers = emailUsers;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public DateTime getActiveBegin() {
    return activeBegin;
  }

  public void setActiveBegin(DateTime activeBegin) {
    this.activeBegin = activeBegin;
  }

  public DateTime getActiveEnd() {
    return activeEnd;
  }

  public void setActiveEnd(DateTime activeEnd) {
    this.activeEnd = activeEnd;
  }

  @JsonProperty("isManaged")
  public Boolean isManaged() {
    return isManaged;
  }

  @JsonProperty("isManaged")
  public void setManaged(Boolean managed) {
    isManaged = managed;
  }

  public List<String> getAuthorizations() {
    return authorizations;
  }

  public void setAuthorizations(List<String> authorizations) {
    this.authorizations = authorizations;
  }

  /**
   * Appends only when no equal string is already present, using a case-sensitive linear scan.
   * Example: adding user1 twice leaves one entry. After setEmailUsers(null), this throws
   * NullPointerException.
   */
  public void addEmailUser(String user) {
    if (!getEmailUsers().contains(user)) {
      getEmailUsers().add(user);
    }
  }
}
