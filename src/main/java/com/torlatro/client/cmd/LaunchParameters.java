/*
 * Holds the one option that args4j binds from the command line; the field stays null when -profile
 * is not given.
 */
package com.torlatro.client.cmd;

import org.kohsuke.args4j.Option;

/**
 * The command-line parameters of the desktop client, filled in by args4j.
 */
public class LaunchParameters {

	@Option(name = "-profile", usage = "the settings profile to use; each profile keeps its own settings")
	private String profile;

	/**
	 * @return the profile given on the command line, or null for the default profile.
	 */
	public String getProfile() {
		return profile;
	}
}
