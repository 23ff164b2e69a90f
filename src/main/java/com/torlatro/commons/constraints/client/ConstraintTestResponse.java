/*
 * Immutable result of one test: a code plus an optional message. Negative codes mean the answer
 * could not be checked, PASS is zero, and positive codes mean the answer was rejected.
 */
package com.torlatro.commons.constraints.client;

/**
 * The outcome of a constraint test.
 */
public class ConstraintTestResponse {

	/** The constraint could not be parsed or evaluated; the message says why. */
	public static final int INVALID_CONSTRAINT = -200;
	/** The field is numeric and the answer is not a number. */
	public static final int NOT_A_NUMBER = -100;
	/**
	 * Also returned for an empty answer to an optional field.
	 */
	public static final int PASS = 0;
	/** The field is required and the answer is empty. */
	public static final int REQUIRED_BUT_EMPTY = 1;
	/**
	 * The constraint evaluated to false.
	 */
	public static final int FAIL = 2;

	private final int result;
	private final String message;

	public ConstraintTestResponse(int result, String message) {
		this.result = result;
		this.message = message;
	}

	/** One of -200, -100, 0 (pass), 1 (required but empty) and 2 (fail). */
	public int getResult() {
		return result;
	}

	/** The evaluation error for -200, otherwise null. */
	public String getMessage() {
		return message;
	}
}
