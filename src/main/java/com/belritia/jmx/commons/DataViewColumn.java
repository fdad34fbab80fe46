/*
 * Holds a column name and its list of operation names, converting the list to and from one
 * backtick-delimited string. A list of non-empty names that contain no backticks survives the
 * round trip unchanged.
 */
package com.belritia.jmx.commons;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class DataViewColumn {

    private String columnName;
    private List operations;
    private static final char DELIMITER = '`';
    
    public String getColumnName() {
        return this.columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public List getOperations() {
        return this.operations;
    }

    public void setOperations(List operations){
        this.operations = operations;
    }

    public void setOperations(String strOperations) {
        // The backtick has no special meaning in a regular expression, so split cuts literally:
        // "start`stop" gives [start, stop]. The fixed-size list from Arrays.asList rejects add and
        // remove.
        operations = Arrays.asList(strOperations.split(""+DELIMITER));
    }

    public String getOperationsAsString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = operations.iterator();i.hasNext();) {
            String operation = (String)i.next();
            sb.append(operation).append(DELIMITER);
        }
        // Drops the final backtick; an empty operations list gives empty text.
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }

}
