package com.torlatro.client.util;

import java.io.StringWriter;
import java.security.KeyPair;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generates RSA private keys on several threads and collects them in a map,
 * periodically reporting how many unique keys have been generated.
 */
public class KeyUniquenessTester {

	/**
	 * Keys are stored as their own values, so the map size is the count of distinct PEM texts.
	 */
	static class TestThread extends Thread {

		@Override
		public void run() {
			try {
				// The loop runs until the shared flag is cleared. These are non-daemon threads and
				// keep the JVM alive.
				while (running) {
					KeyPair keyPair = KeyUtils.createKeyPair();
					StringWriter stringWriter = new StringWriter();
					KeyUtils.doWriteKey("RSA PRIVATE KEY", keyPair.getPrivate(), stringWriter);

					String key = stringWriter.toString();
					// The threads share the map. A key already in it is a duplicate: the put does
					// not reach removeEldestEntry, so it is reported here.
					synchronized (map) {
						if (map.put(key, key) != null) {
							running = false;
							System.err.println(String.format(DUPLICATE_LOG_FORMAT, map.size() + 1));
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	private static final String LOG_FORMAT = "Generated %d unique key pairs in %.1f minutes.";
	private static final String DUPLICATE_LOG_FORMAT = "A duplicate key has been generated after %d attempts.";

	private static volatile boolean running = true;

	private static LinkedHashMap<String, String> map;

	public static void main(String[] args) throws Exception {

		map = new LinkedHashMap<String, String>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {

				// Only when the inherited rule asks for removal are all loops stopped and the
				// count reported.
				boolean shouldRemove = super.removeEldestEntry(eldest);
				if (shouldRemove) {
					running = false;
					System.err.println(String.format(DUPLICATE_LOG_FORMAT, map.size()));
				}
				return shouldRemove;
			}
		};

		long startTime = System.currentTimeMillis();

		final int numberOfThreads = 4;
		for (int i = 1; i <= numberOfThreads; i++) {
			new TestThread().start();

		}

		while (running) {
			long endTime = System.currentTimeMillis();

			// Whole seconds come first, because of integer division. Example: 90,500 ms gives 90
			// s, which is 1.5 minutes.
			float seconds = ((endTime - startTime) / 1000L);
			float minutes = seconds / 60;

			System.out.println(String.format(LOG_FORMAT, map.size(), minutes));

			Thread.sleep(6000);
		}

	}

}
