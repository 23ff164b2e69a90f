/*
 * Immutable progress message, tied either to one item or to the whole run, with a flag that marks
 * detail lines.
 */
package org.vellalia.briefcase.model;

/**
 * Progress of an export or sync of one item, or of the whole run when the definition is null.
 */
public class ExportProgressEvent {

	private final IDefinition definition;
	private final String text;
	private final boolean minor;

	public ExportProgressEvent(IDefinition definition, String text) {
		// The two-argument form always makes an ordinary event, never a minor one.
		this(definition, text, false);
	}

	/**
	 * @param minor
	 *            true for a detail message that may be shown less prominently
	 */
	public ExportProgressEvent(IDefinition definition, String text, boolean minor) {
		this.definition = definition;
		this.text = text;
		this.minor = minor;
	}

	/**
	 * @return the item the progress is about, or null for the whole run
	 */
	public IDefinition getDefinition() {
		return definition;
	}

	public String getText() {
		return text;
	}

	public boolean isMinor() {
		return minor;
	}
}
