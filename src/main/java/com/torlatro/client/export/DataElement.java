package com.torlatro.client.export;

import org.apache.commons.lang.StringUtils;

/**
 * A wrapper for the key information of a piece of data.
 */
public class DataElement {

	private final String header;
	private final String value;
	private final String longFieldName;
	private final String dimensionSuffix;
	private final String choiceValue;

	public DataElement(String header, String value, String longFieldName, String dimensionSuffix, String choiceValue) {
		this.header = header;
		this.value = value;
		this.longFieldName = longFieldName;
		this.dimensionSuffix = dimensionSuffix;
		this.choiceValue = choiceValue;
	}

	/**
	 * @return the human-readable header name.
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * @return the value of the data.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the field name especially the long name for repeat group.
	 */
	public String getLongFieldName() {
		return longFieldName;
	}

	/**
	 * @return the string used to identify this data element in relation to a
	 *         group field.
	 */
	public String getDimensionSuffix() {
		return dimensionSuffix;
	}

	/**
	 * @return the choicename (only for select multiple).
	 */
	public String getChoiceValue() {
		return choiceValue;
	}

	/**
	 * @return the string used to identify this data element
	 */
	public String createID() {
		// A blank choice gives longFieldName plus suffix, e.g. "q1" and "_2" give "q1_2";
		// otherwise "q1", "a", "_2" give "q1_a_2". A null part appends the text "null".
		if (StringUtils.isBlank(getChoiceValue())) {
			return getLongFieldName() + getDimensionSuffix();
		} else {
			return getLongFieldName() + "_" + getChoiceValue() + getDimensionSuffix();
		}
	}

	@Override
	public String toString() {
		// The id doubles as the string form.
		return createID();
	}
}
