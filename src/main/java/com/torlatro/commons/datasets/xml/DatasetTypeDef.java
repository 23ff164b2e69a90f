/*
 * Three-value enum naming the kind of dataset; it carries no fields or methods.
 */
package com.torlatro.commons.datasets.xml;

/**
 * The kind of a dataset, read from the {@code type} attribute of {@code <definition>}. SERVER and
 * REPORT datasets are stored as {@code data.csv}, CLIENT datasets as {@code data.db}.
 */
public enum DatasetTypeDef {
    CLIENT, SERVER, REPORT
}
