package com.torlatro.client.preferences;

import com.torlatro.client.ui.UIObject;

import java.util.List;

/**
 * Splits UI objects using each object's id as the value.
 */
public class ListSplitterUIObjectImpl extends ListSplitterBase<UIObject> implements ListSplitter {

	private final List<? extends UIObject> fieldSelections;

	public ListSplitterUIObjectImpl(List<? extends UIObject> fs) {
		this.fieldSelections = fs;
	}

	@Override
	protected int getListSize() {
		return fieldSelections.size();
	}

	@Override
	protected String getValueAt(int i) {
		return fieldSelections.get(i).getId();
	}
}
