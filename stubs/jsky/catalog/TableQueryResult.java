// Stands in for JSky's jsky.catalog.TableQueryResult, which no registry serves: only the members
// this project calls.
package jsky.catalog;

/**
 * A query result in the form of a table: one row per catalogue entry.
 */
public interface TableQueryResult extends QueryResult {

    int getColumnCount();

    int getRowCount();

    FieldDesc getColumnDesc(int col);

    /** A Double for a number, a String for other text, null for an empty cell. */
    Object getValueAt(int row, int col);
}
