/*
 * Callbacks for a network scan, covering per-address results, failures and the end of the scan;
 * DefaultDiscovery delivers all of them on the event dispatch thread.
 */
package com.torlatro.client.network;

/**
 * Receives the results of a scan of the local network for other clients (see
 * {@link DefaultDiscovery}).
 */
public interface DiscoveryListener {

	/**
	 * @return the network interface being scanned
	 */
	NetInfo getNet();

	/**
	 * Ends the scan of the current network.
	 *
	 * @param found
	 *            true when the scan has probed every address of the network by itself; false
	 *            stops it
	 */
	void cancelDiscovery(boolean found);

	/**
	 * Called once per probed address: with the client found there, or with null if there is none.
	 */
	void addHost(HostBean host);

	/**
	 * Receives failures of the scan, including its cancellation.
	 */
	void onException(Exception ex);
}
