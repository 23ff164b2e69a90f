/*
 * Callback through which verifySelectedFields hands back a selected-field list, which the visitors
 * here save to preferences.
 */
package com.torlatro.client.export;

import java.util.List;

public interface SelectedFieldsHandler {
	void handleFields(List<String> selectedFields) throws Exception;
}
