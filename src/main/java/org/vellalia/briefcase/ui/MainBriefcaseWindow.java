/*
 * Gives callers a static entry point that only shows an information message and returns; the
 * private constructor means the class is never instantiated.
 */
package org.vellalia.briefcase.ui;

import javax.swing.JOptionPane;

/**
 * The entry point of the separate forms-transfer window. That window is not part of this client;
 * no menu of the client leads here.
 */
public final class MainBriefcaseWindow {

	private MainBriefcaseWindow() {
	}

	/**
	 * Tells the user that the window is not available in this client.
	 */
	public static void createAndShowWindow() {
		// A null parent centres the message on the screen.
		JOptionPane.showMessageDialog(null, "This window is not part of this client.", "Not available",
				JOptionPane.INFORMATION_MESSAGE);
	}
}
