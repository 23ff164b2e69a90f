package com.torlatro.client.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitDocument extends PlainDocument {
	private int limit;

	public LimitDocument(int limit) {
		super();
		setLimit(limit);
	}

	public final int getLimit() {
		return limit;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
		// Insertions that would make the text longer than the limit are dropped silently and
		// whole, never truncated.
		if ((getLength() + str.length()) <= limit) {
			super.insertString(offset, str, a);
		}
	}

	public final void setLimit(int limit) {
		this.limit = limit;
	}
}
