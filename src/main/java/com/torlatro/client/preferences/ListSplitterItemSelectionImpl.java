/*
 * Supplies ListSplitterBase with the item definition id of each item selection, in list order, so
 * the items can be split across size-limited properties.
 */
package com.torlatro.client.preferences;

import com.torlatro.client.model.ItemSelection;

import java.util.List;

public class ListSplitterItemSelectionImpl extends ListSplitterBase<ItemSelection> implements ListSplitter {

	private final List<ItemSelection> itemSelections;

	public ListSplitterItemSelectionImpl(List<ItemSelection> fs) {
		this.itemSelections = fs;
	}

	@Override
	protected int getListSize() {
		return itemSelections.size();
	}

	@Override
	protected String getValueAt(int i) {
		return itemSelections.get(i).getItemDefinition().getId();
	}

}
