/*
 * Scans the address range set by setNetwork with a fixed pool of 32 threads, sending one HEAD
 * probe per address. Each probe's result becomes a listener call on the event dispatch thread.
 * doInBackground queues every address and waits for the pool to drain, and done then reports
 * either the failure or the end of the scan. setNetwork must be called before execute.
 */
package com.torlatro.client.network;

import com.torlatro.client.webserver.WebServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Probes a range of addresses for other clients acting as a local server, reporting each probe to
 * a {@link DiscoveryListener}.
 * <p>
 * A probe asks {@code HEAD http://<address>:7968/submission}; a client acting as local server
 * answers 204 with an {@code X-OpenRosa-Version} header. The probes run in parallel; each one is
 * reported on the event dispatch thread with {@code addHost}, with the client found or with null.
 * When every address has been probed, the listener is told with {@code cancelDiscovery(true)}.
 */
public class DefaultDiscovery extends SwingWorker<Void, HostBean> {

	private static final int THREADS = 32;
	/**
	 * Applies to both connecting and reading, so one silent address can hold a thread for about 3
	 * seconds.
	 */
	private static final int TIMEOUT_MILLIS = 1500;

	private final DiscoveryListener listener;
	private long start;
	private long end;

	public DefaultDiscovery(DiscoveryListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the addresses to probe, all in host order.
	 */
	public void setNetwork(long ip, long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * @return the number of addresses to probe
	 */
	public int getSize() {
		return (int) (end - start + 1);
	}

	@Override
	protected Void doInBackground() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(THREADS);
		try {
			for (long address = start; address <= end; address++) {
				// Unpacks the host-order number into dotted form, the inverse of
				// NetInfo.getUnsignedLongFromIp: 3232235786 gives 192.168.1.10.
				final String host = ((address >> 24) & 0xff) + "." + ((address >> 16) & 0xff) + "."
						+ ((address >> 8) & 0xff) + "." + (address & 0xff);
				pool.execute(new Runnable() {
					@Override
					public void run() {
						// When the scan is cancelled, probes still waiting in the queue are
						// skipped.
						if (isCancelled()) {
							return;
						}
						final HostBean found = probe(host);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Checked again on the event dispatch thread, because cancellation
								// may come while the probe was running.
								if (!isCancelled()) {
									listener.addHost(found);
								}
							}
						});
					}
				});
			}
			pool.shutdown();
			// Waits without limit, so the scan ends only when every queued probe has run or this
			// thread is interrupted.
			pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} finally {
			// On interruption, for instance by cancel(true), shutdownNow interrupts the running
			// probes and drops the queued ones.
			pool.shutdownNow();
		}
		return null;
	}

	@Override
	protected void done() {
		try {
			get();
		} catch (CancellationException e) {
			// A cancelled scan reports the CancellationException and returns without calling
			// cancelDiscovery(true).
			listener.onException(e);
			return;
		} catch (ExecutionException e) {
			// The cause is unwrapped when it is an Exception; both this failure and an
			// interruption are reported and then still followed by cancelDiscovery(true).
			listener.onException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
		} catch (InterruptedException e) {
			listener.onException(e);
		}
		listener.cancelDiscovery(true);
	}

	/**
	 * @return the client at the address, or null if none answers there
	 */
	private static HostBean probe(String host) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":"
					+ WebServer.OFFLINE_SYNC_PORT + "/submission").openConnection(Proxy.NO_PROXY);
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				// Any other status, or a 204 without the X-OpenRosa-Version header, means no
				// client; a refused or timed-out connection goes to the IOException branch and
				// also gives null.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT
						|| connection.getHeaderField("X-OpenRosa-Version") == null) {
					return null;
				}
			} finally {
				connection.disconnect();
			}
			HostBean bean = new HostBean();
			bean.hostname = host;
			return bean;
		} catch (IOException e) {
			return null;
		}
	}
}
