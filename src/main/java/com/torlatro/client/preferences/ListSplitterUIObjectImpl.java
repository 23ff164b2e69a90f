/*
 * Supplies ListSplitterBase with the id of each UI object in the given list, in order, so the
 * objects can be split across size-limited properties.
 */
package com.torlatro.client.preferences;

import com.torlatro.client.ui.UIObject;

import java.util.List;

public class ListSplitterUIObjectImpl extends ListSplitterBase<UIObject> implements ListSplitter {

	private final List<? extends UIObject> uiObjects;

	public ListSplitterUIObjectImpl(List<? extends UIObject> fs) {
		this.uiObjects = fs;
	}

	@Override
	protected int getListSize() {
		return uiObjects.size();
	}

	@Override
	protected String getValueAt(int i) {
		return uiObjects.get(i).getId();
	}
}
