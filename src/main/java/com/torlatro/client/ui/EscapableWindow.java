/*
 * Lets EscapableButton ask its enclosing window to close itself.
 */
package com.torlatro.client.ui;

public interface EscapableWindow {
	public void onEscPressed();
}
