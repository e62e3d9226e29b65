/*
 * Stand-in for the NetBeans MIDP components' SimpleTableModel, which no package registry serves:
 * a table of strings, values[row][column], with optional column names; a change repaints the
 * TableItem that shows it.
 */
package org.netbeans.microedition.lcdui;

public class SimpleTableModel {
    private String[][] values;
    private String[] columnNames;
    private TableItem tableItem;

    public SimpleTableModel(String[][] values, String[] columnNames) {
        this.values = values;
        this.columnNames = columnNames;
    }

    public void setValue(int column, int row, String value) {
        values[row][column] = value;
        changed();
    }

    public void setValues(String[][] values) {
        this.values = values;
        changed();
    }

    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
        changed();
    }

    public int getRowCount() {
        return values.length;
    }

    /** The widest of the rows and the column names. */
    public int getColumnCount() {
        int count = columnNames == null ? 0 : columnNames.length;
        for (int row = 0; row < values.length; row++) {
            count = Math.max(count, values[row].length);
        }
        return count;
    }

    public boolean isUsingHeaders() {
        return columnNames != null && columnNames.length > 0;
    }

    /** null where the name or the value is missing. */
    public String getColumnName(int column) {
        return column < columnNames.length ? columnNames[column] : null;
    }

    public String getValue(int column, int row) {
        return column < values[row].length ? values[row][column] : null;
    }

    void setTableItem(TableItem tableItem) {
        this.tableItem = tableItem;
    }

    private void changed() {
        if (tableItem != null) {
            tableItem.modelChanged();
        }
    }
}
