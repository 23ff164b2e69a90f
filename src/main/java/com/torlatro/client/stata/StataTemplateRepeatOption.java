/*
 * Names the two repeat layouts, each pairing a string code with a filename suffix; getByValue maps
 * a code back to its constant.
 */
package com.torlatro.client.stata;

public enum StataTemplateRepeatOption {
	LONG_FORMAT("0") {
		
		@Override
		public String getFilenameSuffix() {
			return "_long";
		}
	},
	WIDE_FORMAT("1") {
		
		@Override
		public String getFilenameSuffix() {
			return "_wide";
		}
	};
	
	public static final String OPTION_PARAMETER = "repeat_option";

	private final String value;
	
	private StataTemplateRepeatOption(String value) {
		this.value = value;
	}
	
	public static StataTemplateRepeatOption getByValue(String value) {
		for (StataTemplateRepeatOption currentOption : StataTemplateRepeatOption.values()) {
			if (currentOption.getValue().equalsIgnoreCase(value)) {
				return currentOption;
			}
		}
		// Null or unmatched input such as "2" falls through to LONG_FORMAT, since equalsIgnoreCase
		// returns false for null.
		return StataTemplateRepeatOption.LONG_FORMAT; // set a default
	}
	
	public String getValue() {
		return value;
	}

	public abstract String getFilenameSuffix();

}
