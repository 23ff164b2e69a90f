package com.torlatro.client.preferences;

import com.torlatro.client.model.ItemSelection;

import java.util.List;

/**
 * Splits item selections using each item definition's id as the value.
 */
public class ListSplitterItemSelectionImpl extends ListSplitterBase<ItemSelection> implements ListSplitter {

	private final List<ItemSelection> fieldSelections;

	public ListSplitterItemSelectionImpl(List<ItemSelection> fs) {
		this.fieldSelections = fs;
	}

	@Override
	protected int getListSize() {
		return fieldSelections.size();
	}

	@Override
	protected String getValueAt(int i) {
		return fieldSelections.get(i).getItemDefinition().getId();
	}

}
