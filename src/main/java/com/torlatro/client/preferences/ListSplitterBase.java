package com.torlatro.client.preferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins list values with the separator into strings of at most maxPropertySize characters, one per
 * property key. An empty list yields an empty map.
 */
public abstract class ListSplitterBase<T> implements ListSplitter {

	// number of elements in the list
	protected abstract int getListSize();
	// get an element in the list at an index
	protected abstract String getValueAt(int i);

	@Override
	public Map<String, String> createMapOfProperties(String propertyName,
			String suffixScheme, int maxPropertySize, String propertyValueSeparator) {
		Map<String, String> props = new LinkedHashMap<>();

		// build the batches of values, one per property
		int currentSuffix = 0;
		StringBuilder buffer = new StringBuilder();
		final int listSize = getListSize();
		for (int i = 0; i < listSize; i++) {
			String value = getValueAt(i);

			String bufferToAdd = "";
			if (buffer.length() > 0) {
				bufferToAdd += propertyValueSeparator;
			}
			bufferToAdd += value;
			// When a value would overflow a non-empty buffer, the buffer is saved and the same
			// value is retried alone. Example with max 10: "abcd,efgh" (9) plus ",ij" would reach
			// 12, so "ij" starts the next key. A single value longer than the max still fills one
			// key by itself.
			if (buffer.length() > 0 && buffer.length() + bufferToAdd.length() > maxPropertySize) {
				// close current buffer
				// save the string
				props.put(createKey(propertyName, suffixScheme, currentSuffix), buffer.toString());

				currentSuffix++; // increment suffix
				buffer = new StringBuilder();
				// do not increment i
				i--;
			} else {
				// append
				buffer.append(bufferToAdd);
			}
		}

		// check if any of the buffer is filled
		if (buffer.length() > 0) {
			props.put(createKey(propertyName, suffixScheme, currentSuffix), buffer.toString());
		}

		return props;
	}

	/**
	 * The first key is the bare name; later keys append suffixScheme and the index, starting at 1.
	 */
	private String createKey(String propertyName, String suffixScheme, int currentSuffix) {
		String keyName = propertyName;
		if (currentSuffix > 0) {
			keyName += suffixScheme + String.valueOf(currentSuffix);
		}
		return keyName;
	}
}
