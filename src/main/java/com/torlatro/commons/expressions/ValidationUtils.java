/*
 * Static checks that read a wrapper's text and throw ValidationException with the wrapper's widget
 * on failure; a passing check returns silently.
 */
package com.torlatro.commons.expressions;

/**
 * Checks on the text of wrapped UI widgets; a failed check throws a ValidationException that
 * carries the widget.
 */
public final class ValidationUtils {

	/** An optional minus, digits and an optional fraction, as XPath numbers are written (XPath has no unary plus). */
	private static final String NUMBER_REGEX = "-?(\\d+(\\.\\d*)?|\\.\\d+)";

	private ValidationUtils() {
	}

	/** Fails when the text is null, empty or only whitespace. */
	public static void assertHasNoEmptyText(UIWrapper<?> wrapper, String message) throws ValidationException {
		String text = wrapper.getText();
		// Whitespace-only text counts as empty because it is trimmed before the length test.
		if (text == null || text.trim().length() == 0)
			throw new ValidationException(message, wrapper.getWidget());
	}

	/** Passes for blank text and for a number; fails for anything else. */
	public static void assertContainsNumberOrNothing(UIWrapper<?> wrapper, String message)
			throws ValidationException {
		String text = wrapper.getText();
		if (text == null || text.trim().length() == 0)
			return;
		// Matching uses the trimmed text, so surrounding spaces pass; "1.", ".5" and "-3" match,
		// while "+3", "1e3" and "-" do not.
		if (!text.trim().matches(NUMBER_REGEX))
			throw new ValidationException(message, wrapper.getWidget());
	}
}
