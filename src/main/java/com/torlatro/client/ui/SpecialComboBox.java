/*
 * A combo box base that registers a subclass implementing FocusListener as the focus listener of
 * the editor component when it is built. Focus events of the box's text field then reach the
 * subclass.
 */
package com.torlatro.client.ui;

import java.awt.Component;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;

/**
 * Base combo box of the expression builders. A subclass that is a {@link FocusListener} is
 * registered on the editor component, so that it hears when the user enters the box.
 */
@SuppressWarnings("rawtypes")
public class SpecialComboBox extends JComboBox {

	private static final long serialVersionUID = -3140961536528702845L;

	public SpecialComboBox() {
		super();
		// This check runs in the base constructor, before any subclass fields are set; only the
		// registration happens here.
		if (this instanceof FocusListener && getEditor() != null) {
			Component editorComponent = getEditor().getEditorComponent();
			if (editorComponent != null) {
				editorComponent.addFocusListener((FocusListener) this);
			}
		}
	}
}
