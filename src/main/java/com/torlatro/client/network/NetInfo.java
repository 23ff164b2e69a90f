/*
 * Supplies the address, prefix length and interface name of each network the scan should cover,
 * one network per nextIp call. The list is built once, either from the localNetwork property or
 * from the machine's up, non-loopback IPv4 interfaces. The static helpers convert dotted addresses
 * to numbers and resolve the address the property names.
 */
package com.torlatro.client.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Walks the IPv4 network interfaces of this machine, one at a time.
 * <p>
 * The system property {@value #LOCAL_NETWORK_PROPERTY}, e.g. {@code 127.0.0.1/30}, names the one
 * network to use instead: its address and prefix length. The local wi-fi sync server then listens
 * on that address only (see WebServer).
 */
public class NetInfo {

	public static final String LOCAL_NETWORK_PROPERTY = "localNetwork";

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
	 * Created on the first nextIp call and never reset, so the interface list is a snapshot and a
	 * finished walk stays finished.
	 */
	private Iterator<Object[]> networks;

	/**
	 * Moves to the next usable IPv4 interface.
	 *
	 * @return false once there are no more
	 */
	public boolean nextIp() {
		if (networks == null) {
			networks = listNetworks().iterator();
		}
		if (!networks.hasNext()) {
			// After the last network, the public fields keep their previous values.
			return false;
		}
		Object[] network = networks.next();
		ip = (String) network[0];
		cidr = (Integer) network[1];
		intf = (String) network[2];
		return true;
	}

	/**
	 * @return the dotted IPv4 address as an unsigned number in host order
	 */
	public static long getUnsignedLongFromIp(String ip) {
		long value = 0;
		for (String part : ip.split("\\.")) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	/**
	 * @return the address the system property {@value #LOCAL_NETWORK_PROPERTY} names, or null if
	 *         it is not set
	 */
	public static InetAddress getLocalNetworkAddress() throws UnknownHostException {
		String network = System.getProperty(LOCAL_NETWORK_PROPERTY);
		return StringUtils.isBlank(network) ? null : InetAddress.getByName(network.trim().split("/")[0]);
	}

	/**
	 * @return {address, prefix length, interface name} of each network to scan
	 */
	private static List<Object[]> listNetworks() {
		List<Object[]> list = new ArrayList<Object[]>();
		try {
			String network = System.getProperty(LOCAL_NETWORK_PROPERTY);
			if (StringUtils.isNotBlank(network)) {
				String[] parts = network.trim().split("/");
				InetAddress address = InetAddress.getByName(parts[0]);
				NetworkInterface ni = NetworkInterface.getByInetAddress(address);
				// A missing prefix means 32, a single address. When no interface owns the address,
				// the property text is used as the interface name. A non-numeric prefix throws
				// NumberFormatException out of nextIp.
				list.add(new Object[] { address.getHostAddress(), parts.length > 1 ? Integer.parseInt(parts[1]) : 32,
						ni == null ? network.trim() : ni.getDisplayName() });
				return list;
			}
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Loopback interfaces are skipped here but not in the property branch, which is
				// the way to scan a loopback network.
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					if (ia.getAddress() instanceof Inet4Address) {
						list.add(new Object[] { ia.getAddress().getHostAddress(), (int) ia.getNetworkPrefixLength(),
								ni.getDisplayName() });
					}
				}
			}
		} catch (SocketException e) {
			// Errors are only printed; the networks found so far, possibly none, are still
			// returned, and with none nextIp reports false.
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return list;
	}
}
