package com.torlatro.client.userinput;

import javax.swing.JComponent;

/**
 * This should be extended by sink and source for local storage
 *
 */
public abstract class LocalStorageAbstractUserInput implements UserInput {

  @Override
  public JComponent getInputComponent() {
    // Local storage needs no user input, so there is no component to show.
    return null;
  }

  @Override
  public void onAdded() {
  }

  @Override
  public boolean isAllInfoAvailable() {
    // Always true, since nothing needs to be entered.
    return true;
  }

  @Override
  public void setInputEnabled(boolean enabled) {
  }

  @Override
  public void persistUserInput() {
  }
}
