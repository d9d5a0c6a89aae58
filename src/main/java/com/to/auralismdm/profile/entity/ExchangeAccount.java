/*
 * Mutable holder for one Exchange account's settings. The UUID is fixed at construction; the other
 * fields start as null or false and are filled through setters.
 */
package com.to.auralismdm.profile.entity;

/**
 * An Exchange account as an Exchange payload describes it; the payload UUID names it.
 */
public class ExchangeAccount {
	/**
	 * Taken from the payload UUID; it has no setter and stays as given.
	 */
	private final String uuid;
	private String displayName;
	private String username;
	private String domain;
	private String emailAddress;
	private String server;
	/**
	 * Stays false until setUseSSL is called.
	 */
	private boolean useSSL;
	private String certificateName;

	public ExchangeAccount(String uuid) {
		this.uuid = uuid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setCertificateName(String certificateName) {
		this.certificateName = certificateName;
	}
}
