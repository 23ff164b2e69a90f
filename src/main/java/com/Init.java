/*
 * Reads and writes a single timestamp, kept as a decimal string under one key of a user-level
 * preferences node. The getter returns null until the setter has run once. The setter flushes at
 * once, so the value reaches the backing store before the call returns.
 */
package com;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Keeps the date of the client's first launch, which the licence check counts its grace period
 * from. It is stored in a java.util.prefs node of its own, shared by all profiles.
 */
public final class Init {

	private static final String NODE_PATH = "/com/torlatro/client/init";
	private static final String FIRST_LAUNCH_DATE_KEY = "firstLaunchDate";

	private Init() {
	}

	private static Preferences getNode() {
		return Preferences.userRoot().node(NODE_PATH);
	}

	/**
	 * @return the time of the first launch in milliseconds since the epoch, or null if the client
	 *         has never been launched.
	 */
	public static Long getFirstLaunchDate() {
		String value = getNode().get(FIRST_LAUNCH_DATE_KEY, null);
		if (value == null) {
			return null;
		}
		// Long.valueOf throws NumberFormatException if the stored text is not a decimal long, for
		// example after the node was edited by hand.
		return Long.valueOf(value);
	}

	/**
	 * Stores the time of the first launch and writes it to the backing store at once.
	 * 
	 * @param firstLaunchDate
	 *            milliseconds since the epoch
	 * @throws IllegalStateException
	 *             if the value cannot be written to the backing store
	 */
	public static void setFirstLaunchDate(long firstLaunchDate) {
		Preferences node = getNode();
		node.put(FIRST_LAUNCH_DATE_KEY, Long.toString(firstLaunchDate));
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Unable to store the first launch date: " + e.getMessage(), e);
		}
	}
}
