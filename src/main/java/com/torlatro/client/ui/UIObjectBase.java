/*
 * Holds the selected and enabled flags that every list entry shares, as plain fields with getters
 * and setters. Subclasses add their own identity and wrapped definition on top of these.
 */
package com.torlatro.client.ui;

import org.vellalia.briefcase.model.IDefinition;

/**
 * Base of the list entries: holds the selected state (initially not selected) and the enabled
 * state (initially enabled). Subclasses supply the id, the name and the wrapped definition.
 */
public abstract class UIObjectBase<T extends IDefinition> implements UIObject<T> {

	private boolean selected = false;

	private boolean enabled = true;

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
