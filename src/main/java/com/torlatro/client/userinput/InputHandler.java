/*
 * Callback contract for Swing action events and text document changes.
 */
package com.torlatro.client.userinput;

import java.awt.event.ActionEvent;

import javax.swing.event.DocumentEvent;

public interface InputHandler {
    public void onActionPerformed(ActionEvent e);

    public void onInputChanged(DocumentEvent e);
}
