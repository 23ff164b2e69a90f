/*
 * Collects warning strings during a session. The list is created on the first warning, so
 * getWarnings returns null until then; hasWarnings covers both null and empty.
 */
package com.torlatro.client.export;

import java.util.ArrayList;
import java.util.List;

public class SyncSession {

	private List<String> warnings;	
	
	public List<String> getWarnings() {
		return warnings;
	}
	
	public void addWarning(String warning) {
		if (warnings == null) {
			warnings = new ArrayList<String>(0);
		}
		
		warnings.add(warning);
	}
	
	public boolean hasWarnings() {
		return warnings != null && !warnings.isEmpty();
	}
	
}
