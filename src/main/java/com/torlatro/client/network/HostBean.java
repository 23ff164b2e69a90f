package com.torlatro.client.network;

/**
 * A client found on the local network.
 */
public class HostBean {

	/**
	 * The IP address or host name of the client.
	 */
	public String hostname;
}
