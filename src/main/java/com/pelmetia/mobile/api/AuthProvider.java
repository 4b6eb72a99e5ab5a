package com.pelmetia.mobile.api;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.pelmetia.mobile.account.PelmetiaSettings;
import com.pelmetia.mobile.account.PelmetiaSettingsRepository;

import java.io.Serializable;

public class AuthProvider implements Serializable {
	private String userId;
	private String appId;

	/**
	 * Loads the account's Pelmetia settings by UUID to get the appId, and uses the account email as
	 * userId.
	 */
	public AuthProvider(Account account) {
		PelmetiaSettings settings = DI.get(PelmetiaSettingsRepository.class)
			.loadSettings(account.getUuid());
		this.userId = account.getEmail();
		this.appId = settings.getAppId();
	}

	public AuthProvider(String appId, String emailAddress) {
		this.appId = appId;
		this.userId = emailAddress;
	}

	/**
	 * Example: appId "x" and user "u@d" give ["x","u@d"]. A null field is written as null inside
	 * the quotes.
	 */
	public String toHeaderValue() {
		return "[\"" + this.appId + "\",\"" + this.userId + "\"]";
	}
}
