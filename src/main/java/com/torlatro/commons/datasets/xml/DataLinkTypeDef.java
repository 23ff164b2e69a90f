/*
 * Two-value enum giving the direction of a data link, with no further behaviour.
 */
package com.torlatro.commons.datasets.xml;

/**
 * The direction of a data link, read from the {@code type} attribute of {@code <dataLink>}:
 * INCOMING means the linked object feeds the dataset, OUTGOING that the dataset feeds it.
 */
public enum DataLinkTypeDef {
    INCOMING, OUTGOING
}
