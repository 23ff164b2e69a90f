package com.torlatro.client.network;

import javax.swing.SwingWorker;

/**
 * Probes a range of addresses for other clients acting as a local server, reporting each probe to
 * a {@link DiscoveryListener}.
 */
public class DefaultDiscovery extends SwingWorker<Void, HostBean> {

	private final DiscoveryListener listener;

	public DefaultDiscovery(DiscoveryListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the addresses to probe, all in host order.
	 */
	public void setNetwork(long ip, long start, long end) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/**
	 * @return the number of addresses to probe
	 */
	public int getSize() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	@Override
	protected Void doInBackground() throws Exception {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
