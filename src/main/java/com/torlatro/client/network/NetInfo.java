package com.torlatro.client.network;

/**
 * Walks the IPv4 network interfaces of this machine, one at a time.
 */
public class NetInfo {

	/**
	 * The IPv4 address of the current interface.
	 */
	public String ip;

	/**
	 * The prefix length of the current interface's network.
	 */
	public int cidr;

	/**
	 * The name of the current interface.
	 */
	public String intf;

	/**
	 * Moves to the next usable IPv4 interface.
	 *
	 * @return false once there are no more
	 */
	public boolean nextIp() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/**
	 * @return the dotted IPv4 address as an unsigned number in host order
	 */
	public static long getUnsignedLongFromIp(String ip) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
