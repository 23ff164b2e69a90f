/*
 * Checked exception that carries the Swing component whose input failed, so a handler can point
 * the user at it.
 */
package com.torlatro.client.form;

import javax.swing.JComponent;

public class ValidationException extends Exception {

    private JComponent element;

    public ValidationException(String message, JComponent element) {
        super(message);

        this.element = element;
    }

    public JComponent getElement() {
        return element;
    }
}
