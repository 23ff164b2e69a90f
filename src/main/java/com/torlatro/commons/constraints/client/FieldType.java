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
	private final int typeFilter;

	private FieldType(String label, int typeFilter) {
		this.label = label;
		this.typeFilter = typeFilter;
	}

	public String getLabel() {
		return label;
	}

	/** @return the type with this label, or null */
	public static FieldType getByLabel(String label) {
		for (FieldType type : values()) {
			if (type.label.equals(label))
				return type;
		}
		return null;
	}

	/** @return the type for this JavaRosa data type code, or null when none maps to it */
	public static FieldType getByTypeFilter(int javarosaType) {
		for (FieldType type : values()) {
			if (type.typeFilter == javarosaType)
				return type;
		}
		return null;
	}
}
