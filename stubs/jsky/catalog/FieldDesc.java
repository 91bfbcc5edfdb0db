// Stands in for JSky's field description (jsky.catalog.FieldDesc), which no registry serves:
// only the members this project calls.
package jsky.catalog;

/**
 * Describes a table column or a query parameter: its name and whether it holds the id, the RA or
 * the Dec.
 */
public class FieldDesc {
    private String _name;
    private boolean _id;
    private boolean _ra;
    private boolean _dec;

    public FieldDesc(String name, boolean id, boolean ra, boolean dec) {
        _name = name;
        _id = id;
        _ra = ra;
        _dec = dec;
    }

    public String getName() {
        return _name;
    }

    public boolean isId() {
        return _id;
    }

    public boolean isRA() {
        return _ra;
    }

    public boolean isDec() {
        return _dec;
    }
}
