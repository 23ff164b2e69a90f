/*
 * Supplies ListSplitterBase with the long name of each field selection's form field, in list
 * order, so the fields can be split across size-limited properties.
 */
package com.torlatro.client.preferences;

import com.torlatro.client.model.FieldSelection;

import java.util.List;

public class ListSplitterFieldSelectionImpl extends ListSplitterBase<FieldSelection> implements ListSplitter {

	private final List<FieldSelection> fieldSelections;

	public ListSplitterFieldSelectionImpl(List<FieldSelection> fs) {
		this.fieldSelections = fs;
	}

	@Override
	protected int getListSize() {
		return fieldSelections.size();
	}

	@Override
	protected String getValueAt(int i) {
		return fieldSelections.get(i).getFormField().longName();
	}

}
