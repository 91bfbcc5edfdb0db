// Stands in for JSky's query arguments interface (jsky.catalog.QueryArgs), which no registry
// serves: only the members this project calls.
package jsky.catalog;

import jsky.coords.CoordinateRadius;

/**
 * The arguments of a catalogue query: a region (centre and radius in arcminutes) and a row limit.
 */
public interface QueryArgs {

    CoordinateRadius getRegion();

    void setRegion(CoordinateRadius region);

    /** The most rows a query returns; 0 or less means no limit. */
    int getMaxRows();

    void setMaxRows(int maxRows);

    /** Conditions on the catalogue's parameters, or null when none were given. */
    SearchCondition[] getConditions();
}
