/*
 * Adapts a Swing component to UIWrapper so callers can read its text. A text field gives its
 * contents, a combo box gives its selected item's string (or an empty string when nothing is
 * selected), and any other component makes getText throw IllegalArgumentException.
 */
package com.torlatro.client.ui;

import com.torlatro.commons.expressions.UIWrapper;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class SwingUIWrapper implements UIWrapper<JComponent> {
	private JComponent component;
	
	public SwingUIWrapper(JComponent component) {
		this.component = component;
	}
	
	public String getText() {
		if(component instanceof JTextField) {
			JTextField tb = (JTextField)component;
			return tb.getText();
		}
		
		if(component instanceof JComboBox) {
			JComboBox combo = (JComboBox)component;
			Object selected = combo.getSelectedItem();
			return selected == null ? "" : selected.toString();
		}
		
		throw new IllegalArgumentException("Cannot retrieve text from " + component);
	}
	
	@Override
	public JComponent getWidget() {
		return component;
	}
	
	public static SwingUIWrapper with(JComponent component) {
		return new SwingUIWrapper(component);
	}
}
