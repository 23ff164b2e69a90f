/*
 * Contract for an input panel's lifecycle: component, addition, checks, validation, saving and
 * enabling.
 */
package com.torlatro.client.userinput;

import javax.swing.JComponent;

public interface UserInput {
	public JComponent getInputComponent();
	public void onAdded();
	public boolean isAllInfoAvailable();
	public void preValidate() throws InvalidInputException;
	public void persistUserInput();
	public void setInputEnabled(boolean enabled);
}
