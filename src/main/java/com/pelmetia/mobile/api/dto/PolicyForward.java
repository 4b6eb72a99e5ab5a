/*
 * A request naming which policies to forward to which users. Policy IDs sit in a set, so
 * duplicates collapse, while users stay an ordered list.
 */
package com.pelmetia.mobile.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PolicyForward implements Serializable {

  private Set<String> uuids;
  private List<String> authorizedUsers;

  public PolicyForward() {
    init();
  }

  /**
   * Copies both lists into new collections, so later changes to the arguments don't reach this
   * object. A null list throws NullPointerException from addAll. Example: uuids [p1, p1, p2]
   * become the set {p1, p2}.
   */
  public PolicyForward(List<String> uuids, List<String> authorizedUsers) {
    init();

    this.uuids.addAll(uuids);
    this.authorizedUsers.addAll(authorizedUsers);
  }

  private void init() {
    this.uuids = new HashSet<>();
    this.authorizedUsers = new ArrayList<>();
  }

  public Set<String> getUuids() {
      return uuids;
  }

  /**
   * This overload copies into a new set, while the Set overload keeps the caller's set itself.
   */
  public void setUuids(List<String> uuids) {
    this.uuids = new HashSet<>(uuids);
  }

  public void setUuids(Set<String> uuids) {
    this.uuids = uuids;
  }

  public List<String> getAuthorizedUsers() {
    return authorizedUsers;
  }

  public void setAuthorizedUsers(List<String> authorizedUsers) {
    this.authorizedUsers = authorizedUsers;
  }
}
