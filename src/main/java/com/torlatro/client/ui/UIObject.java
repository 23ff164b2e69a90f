/*
 * Contract for a list entry that is identified by id and name, is backed by a definition, and can
 * be selected and enabled.
 */
package com.torlatro.client.ui;

import org.vellalia.briefcase.model.IDefinition;

public interface UIObject<T extends IDefinition> {
	String getId();
	String getName();
	T getItemDefinition();
	
	boolean isSelected();
	void setSelected(boolean selected);

	boolean isEnabled();
	void setEnabled(boolean enabled);
}
