/*
 * Contract for turning a list into a map of property names to values, each value bounded by a
 * maximum size.
 */
package com.torlatro.client.preferences;

import java.util.Map;

public interface ListSplitter {
	public Map<String, String> createMapOfProperties(String propertyName,
			String suffixScheme, int maxPropertySize, String propertyValueSeparator);
}
