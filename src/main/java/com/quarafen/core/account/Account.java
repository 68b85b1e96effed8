package com.quarafen.core.account;

/**
 * The XMPP account XClient signs in with: server host and port, user name, plain-text password
 * and resource.
 */
public class Account {

	private String host;

	private int port;

	private String username;

	private String password;

	private String resource;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}
}
