/*
 * Depth filter over repeat nesting that keeps repeat nodes and data fields but never plain groups.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * Accepts the repeat-group nodes and the non-group fields that belong to at least minDepth repeat
 * groups (a repeat node counts itself); plain group nodes inside repeats are not accepted.
 */
public class FormFieldFilterNestedRepeatGroupsImpl implements FormFieldFilter {

	private final int minDepth;

	public FormFieldFilterNestedRepeatGroupsImpl(int minDepth) {
		this.minDepth = minDepth;
	}

	@Override
	public boolean accept(FormField field) {
		// Example with minDepth 2: a repeat inside a repeat (count 2) passes, while a field in a
		// single repeat (count 1) fails; minDepth 0 passes every non-group field and every repeat
		// node.
		if (field.getType() == 0 && !field.isRepeatGroupField())
			return false;
		return field.getRepeatGroupCount() >= minDepth;
	}
}
