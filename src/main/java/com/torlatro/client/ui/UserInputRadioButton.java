/*
 * A radio button that pairs its display text with an id fixed at construction and a UserInput
 * supplied later. getUserInput returns null until setUserInput has been called.
 */
package com.torlatro.client.ui;

import com.torlatro.client.userinput.UserInput;

import javax.swing.JRadioButton;

/**
 * A radio button that picks a data source or destination. It carries a fixed id, which is stored
 * in the preferences to restore the selection, and the {@link UserInput} it stands for.
 */
public class UserInputRadioButton extends JRadioButton {

	private static final long serialVersionUID = 2374805460232215643L;

	private final String id;

	/**
	 * Not final, because it is set after construction and can be replaced later.
	 */
	private UserInput userInput;

	public UserInputRadioButton(String text, String id) {
		super(text);
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public UserInput getUserInput() {
		return userInput;
	}

	public void setUserInput(UserInput userInput) {
		this.userInput = userInput;
	}
}
