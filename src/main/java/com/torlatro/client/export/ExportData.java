package com.torlatro.client.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Headers are kept in the same order as the elements. Only the five-argument add keeps them in
 * step; the inherited list methods skip the header list.
 */
class ExportData extends ArrayList<DataElement> {
    private final List<String> headers = new ArrayList<String>();

    public ExportData() {
    }
    
    public List<String> getHeaders() {
        return headers;
    }

    /** Append a single new value to the array of data. */
    public void add(String header, String value, String longFieldName, String suffix, String choiceValue) {
        // Make sure to keep a list of column headers in the same order as the data
        headers.add(header);
        super.add(new DataElement(header, value, longFieldName, suffix, choiceValue));
    }

    /**
     * Returns the value of the first element with this long name, or null when none matches.
     */
    public String findValue(String longFieldName) {
        for (DataElement d : this) {
            if (d.getLongFieldName().equals(longFieldName))
                return d.getValue();
        }
        return null;
    }
}
