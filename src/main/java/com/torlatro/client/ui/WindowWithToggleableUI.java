package com.torlatro.client.ui;

/**
 * Implemented by windows that can limit UI updates to minimal indicators.
 */
public interface WindowWithToggleableUI {

  /**
   * Switches between full UI updates and updating only a minimal set of indicators.
   * @param enabled true if there should be normal update to the UI, false if only a minimal set of indicators
   * should be updated
   */
  public void setFullUIEnabled(boolean enabled);

}
