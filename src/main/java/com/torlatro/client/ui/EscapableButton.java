/*
 * A button that, when clicked, finds the window containing it and calls onEscPressed, but only if
 * that window implements EscapableWindow; otherwise the click does nothing.
 */
package com.torlatro.client.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class EscapableButton extends JButton implements ActionListener {

	public EscapableButton(String text){
		super(text);
		addActionListener(this);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		Window rootWindow = SwingUtilities.getWindowAncestor(this);
		// isAssignableFrom on the runtime class gives the same test as instanceof.
		if ((rootWindow != null)
				&& EscapableWindow.class.isAssignableFrom(rootWindow.getClass())) {
			((EscapableWindow) rootWindow).onEscPressed();
		}
	}
}
