/*
 * Maps between the labels shown to users and the JavaRosa type codes, using two linear lookups
 * over the three constants.
 */
package com.torlatro.commons.constraints.client;

/**
 * The field types the constraint tester offers, each with its JavaRosa data type code. The combo
 * index of a type is its ordinal.
 */
public enum FieldType {
	TEXT("Text", 1),
	INTEGER("Integer", 2),
	DECIMAL("Decimal", 3);

	private final String label;
	private final int javarosaType;

	private FieldType(String label, int javarosaType) {
		this.label = label;
		this.javarosaType = javarosaType;
	}

	public String getLabel() {
		return label;
	}

	/** @return the type with this label, or null */
	public static FieldType getByLabel(String label) {
		for (FieldType type : values()) {
			// The match is exact and case-sensitive, so "text" or a null label gives null.
			if (type.label.equals(label))
				return type;
		}
		return null;
	}

	/** @return the type for this JavaRosa data type code, or null when none maps to it */
	public static FieldType getByJavarosaType(int javarosaType) {
		for (FieldType type : values()) {
			// The codes are distinct, so at most one constant matches.
			if (type.javarosaType == javarosaType)
				return type;
		}
		return null;
	}
}
