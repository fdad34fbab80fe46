/*
 * Describes one table row tied to one object name and turns its columns into backtick-delimited
 * command strings of the form row`column`object`operations. When all columns carry equal
 * operations lists, getDelimitedStrings emits one string for the whole row with stars in the
 * column slot; otherwise it emits one string per column. One StringBuffer field is cleared and
 * reused for every string built.
 */
package com.belritia.jmx.commons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DataViewRow {

    private String objectName;
    private String rowName;
    private List columns;
    private StringBuffer strBuffer = new StringBuffer();
    private static final String STAR = "*";
    private static final String DELIMITER = ""+'`';

    public String getObjectName() {
        return this.objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getRowName() {
        return this.rowName;
    }

    public void setRowName(String rowName){
        this.rowName = rowName;
    }

    public List getColumns() {
        return this.columns;
    }

    public void setColumns(List columns) {
        this.columns = columns;
    }

    public void addColumn(DataViewColumn column) {
        if (columns == null) {
            columns = new ArrayList();
        }
        columns.add(column);
    }

    /**
     * Takes the first non-null operations list as reference and compares each later column's list
     * with it by List.equals, element by element in order. The result is true for null, empty or
     * single-column rows. For example, [start, stop] twice gives true, and [start] then [stop]
     * gives false.
     */
    public boolean isAllColumnHaveCommands(){
        if (columns != null) {
            List tmpList = null;
            for (Iterator i = columns.iterator();i.hasNext();) {
               DataViewColumn column = (DataViewColumn) i.next();
               if (tmpList == null) {
                   tmpList = column.getOperations();
               } else if (tmpList.equals(column.getOperations())) {
                   continue;
               } else {
                   return false;
               }
            }
        }
        return true;
    }

    /**
     * row + column + object name + operations
     */
    public String[] getDelimitedStrings() {
        List result = new ArrayList();
        // A row without columns offers no commands.
        if (columns == null || columns.isEmpty()) {
            return new String[0];
        }
        if (isAllColumnHaveCommands()) {
            clearBuffer();
            // Example: row "r1", object "d:type=A" and operations [start, stop] give
            // r1*`*`d:type=A`start`stop. The star is joined directly to the row name, while the
            // column slot holds a star alone.
            strBuffer.append(getRowName()).append(STAR);
            strBuffer.append(DELIMITER);
            strBuffer.append(STAR);
            strBuffer.append(DELIMITER);
            strBuffer.append(getObjectName());
            strBuffer.append(DELIMITER);
            // When all columns share one operations list, the first column supplies it.
            DataViewColumn column = (DataViewColumn) columns.get(0);
            strBuffer.append(column.getOperationsAsString());
            result.add(strBuffer.toString());
        } else {
            // Here columns is never null, because a row without columns returned above.
            for (Iterator i = columns.iterator();i.hasNext();) {
                DataViewColumn column = (DataViewColumn) i.next();
                clearBuffer();
                // Example for one column: row r1, column c2, object o and operations [reset] give
                // r1`c2`o`reset.
                strBuffer.append(getRowName());
                strBuffer.append(DELIMITER);
                strBuffer.append(column.getColumnName());
                strBuffer.append(DELIMITER);
                strBuffer.append(getObjectName());
                strBuffer.append(DELIMITER);
                strBuffer.append(column.getOperationsAsString());
                result.add(strBuffer.toString());
            }
        }
        String[] strings = new String[result.size()];
        result.toArray(strings);
        return strings;
    }

    /**
     * Empties the shared buffer so each string starts from nothing; without this, each string
     * would carry the text of the ones built before it.
     */
    private void clearBuffer() {
        strBuffer.delete(0, strBuffer.length());
    }

}
