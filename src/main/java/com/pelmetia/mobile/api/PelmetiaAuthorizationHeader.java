/*
 * Collects (appId, userId) providers and renders them as one Authorization header value, with each
 * provider formatted by AuthProvider. Providers are appended in order, duplicates included. The
 * add methods return this, so calls can be chained.
 */
package com.pelmetia.mobile.api;

import com.melletix.k9.Account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PelmetiaAuthorizationHeader implements Serializable {
	private List<AuthProvider> authorizationHeaders;

	public PelmetiaAuthorizationHeader() {
		authorizationHeaders = new ArrayList<>();
	}

	public PelmetiaAuthorizationHeader(Account account) {
		this();
		addAccount(account);
	}

	public PelmetiaAuthorizationHeader addProvider(String appId, String userId) {
		authorizationHeaders.add(new AuthProvider(appId, userId));
		return this;
	}

	public PelmetiaAuthorizationHeader addAccount(Account account) {
		// AuthProvider loads this account's settings from the repository, so each added account
		// costs one settings lookup.
		authorizationHeaders.add(new AuthProvider(account));
		return this;
	}

	/**
	 * Returns null when no provider was added. Example with two providers: Pelmetia
	 * [["a1","u1"],["a2","u2"]]. There is no comma after the last provider.
	 */
	public String toHeaderValue() {
		String result = null;
		if (!authorizationHeaders.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Pelmetia");
			sb.append(" [");
			int i = 0;
			for (AuthProvider h : authorizationHeaders) {
				sb.append(h.toHeaderValue());
				if (i + 1 < authorizationHeaders.size()) {
					sb.append(",");
				}
				i++;
			}
			sb.append("]");
			result = sb.toString();
		}
		return result;
	}
}
