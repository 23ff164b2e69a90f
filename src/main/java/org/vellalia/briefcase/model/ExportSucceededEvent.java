/*
 * Immutable event that holds only the item whose export or sync ended without error.
 */
package org.vellalia.briefcase.model;

/**
 * The export or sync of one item has succeeded.
 */
public class ExportSucceededEvent {

	private final IDefinition definition;

	public ExportSucceededEvent(IDefinition definition) {
		this.definition = definition;
	}

	public IDefinition getDefinition() {
		return definition;
	}
}
