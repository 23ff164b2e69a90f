/*
 * Hooks one dispatcher into the focus manager, so every key event passes through it before normal
 * dispatch. Only an Escape press is acted on, and it is consumed only when a window handles it.
 */
package com.torlatro.client;

import com.torlatro.client.ui.EscapableWindow;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;

/**
 * Application-wide keyboard handling: pressing Escape calls {@link EscapableWindow#onEscPressed()}
 * on the focused (or else the active) window when that window is an {@link EscapableWindow}.
 */
public final class KeyboardEventListener {

	private KeyboardEventListener() {
	}

	/**
	 * Installs the global key event dispatcher. Call once at start-up.
	 */
	public static void register() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Only KEY_PRESSED is handled, so the window gets one call per press and not a
				// second one on release.
				if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_ESCAPE) {
					return false;
				}
				KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				Window window = focusManager.getFocusedWindow();
				if (window == null) {
					window = focusManager.getActiveWindow();
				}
				if (window instanceof EscapableWindow) {
					((EscapableWindow) window).onEscPressed();
					e.consume();
					// Returning true stops further dispatch, so components inside the window never
					// receive this Escape.
					return true;
				}
				return false;
			}
		});
	}
}
