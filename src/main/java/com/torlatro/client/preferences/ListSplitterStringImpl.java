/*
 * Supplies ListSplitterBase with each string of the list unchanged, so the strings can be split
 * across size-limited properties.
 */
package com.torlatro.client.preferences;

import java.util.List;

public class ListSplitterStringImpl extends ListSplitterBase<String> implements ListSplitter {

	private final List<String> values;

	public ListSplitterStringImpl(List<String> fs) {
		this.values = fs;
	}

	@Override
	protected int getListSize() {
		return values.size();
	}

	@Override
	protected String getValueAt(int i) {
		return values.get(i);
	}
}
