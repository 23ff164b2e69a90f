/*
 * Checked exception that pairs an error message with the widget holding the bad input, so the
 * caller can point the user at it.
 */
package com.torlatro.commons.expressions;

/**
 * Thrown when a user input fails validation; carries the UI element that holds the input.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Typed as Object, so a widget from any toolkit fits without this class depending on one.
	 */
	private final Object element;

	/**
	 * @param element the UI element holding the invalid input (a Swing component in the desktop client), or null
	 */
	public ValidationException(String message, Object element) {
		super(message);
		this.element = element;
	}

	public Object getElement() {
		return element;
	}
}
