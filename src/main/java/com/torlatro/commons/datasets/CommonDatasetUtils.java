/*
 * Holds only static helpers, so callers can iterate lists that may be absent without checking for
 * null.
 */
package com.torlatro.commons.datasets;

import java.util.Collections;
import java.util.List;

/**
 * Static helpers for dataset definitions.
 */
public final class CommonDatasetUtils {

    /**
     * Private so that the class is never instantiated.
     */
    private CommonDatasetUtils() {
    }

    /**
     * Returns the list itself, or an empty (immutable) list when it is null.
     */
    public static <T> List<T> asNullSafeList(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }
}
