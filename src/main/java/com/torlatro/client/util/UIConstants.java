/*
 * Bold variant of the current look and feel's titled border font, read once.
 */
package com.torlatro.client.util;

import java.awt.Font;

import javax.swing.UIManager;

public final class UIConstants {

	public static final Font TITLED_BORDER_FONT = UIManager.getFont("TitledBorder.font").deriveFont(Font.BOLD);
}
