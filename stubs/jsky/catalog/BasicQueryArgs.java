// Stands in for JSky's jsky.catalog.BasicQueryArgs, which no registry serves: only the members
// this project calls.
package jsky.catalog;

import jsky.coords.CoordinateRadius;

/**
 * Query arguments for one catalogue. The project only queries by region, so no parameter
 * conditions are ever set and getConditions answers null.
 */
public class BasicQueryArgs implements QueryArgs {
    private CoordinateRadius _region;
    private int _maxRows = 0;

    /** The catalogue is the one the arguments are for; its own query reads them. */
    public BasicQueryArgs(Catalog catalog) {
    }

    public CoordinateRadius getRegion() {
        return _region;
    }

    public void setRegion(CoordinateRadius region) {
        _region = region;
    }

    public int getMaxRows() {
        return _maxRows;
    }

    public void setMaxRows(int maxRows) {
        _maxRows = maxRows;
    }

    public SearchCondition[] getConditions() {
        return null;
    }
}
