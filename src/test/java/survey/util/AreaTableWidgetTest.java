/*
 * Checks that a copy of the area table's model keeps its values after the table is edited, so
 * comparing the table with the copy reports a difference. It also checks that an empty data array
 * leaves a table without rows.
 */
package survey.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class AreaTableWidgetTest {

    @Test
    public void copyKeepsItsValuesAndEmptyDataIsTaken() {
        AreaTableWidget t = new AreaTableWidget();
        t.setDataVector(new Object[][] {{"Geodesic Rectangle", "10:00:00.000", "-30:00:00.00", "1.0", "1.0", 0.0, "FK5 (J2000)", false}});
        DefaultTableModel copy = t.getDataModelCopy();
        t.getTable().setValueAt("2.0", 0, AreaTableWidget.COLUMN_WIDTH);
        assertEquals("1.0", copy.getValueAt(0, AreaTableWidget.COLUMN_WIDTH));
        // Only the table was edited, so valuesEqual against the copy is false.
        assertFalse(t.valuesEqual(copy));
        // a definition without survey areas
        t.setDataVector(new Object[0][]);
        assertEquals(0, t.getTable().getRowCount());
    }
}
