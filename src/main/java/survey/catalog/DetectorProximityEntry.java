package survey.catalog;

import survey.geom.DetectorFootprint;

public class DetectorProximityEntry extends ComparableEntry {


    /**
     * These are static and shared by every instance, so setFootprint() must run before entries are
     * sorted, compared or printed, or xOffset() throws.
     */
    private static DetectorFootprint _detectorFootprint = null;
    private static double _detectorX;
    private static double _detectorY;

    /*
     * Constructor.
     */
    public DetectorProximityEntry() {
        super(0d, 0d, 0d, 0d, 0d);
    }

    /**
     * Set the DetectorFootprint and the boresight position used by xOffset().
     */
    public static void setFootprint(DetectorFootprint footprint, double detectorX, double detectorY) {
        _detectorFootprint = footprint;
        _detectorX = detectorX;
        _detectorY = detectorY;
    }

    public double xOffset() {
        if (_detectorFootprint == null) {
            throw new IllegalStateException
                    ("DetectorProximityEntry.xOffset() cannot be calculated: DetectorFootprint has not been set.");
        }

        return GuideShiftSearch.xOffset(_detectorFootprint,
                _detectorX, _detectorY, this);
    }

    /**
     * Compares this object with the specified object for order.
     *
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     * @throws ClassCastException if the specified object's type prevents it
     *                            from being compared to this object.
     */
    public int compareTo(Object object) {

        if (!(object instanceof DetectorProximityEntry)) {
            throw new ClassCastException("ProximityEntry objects can only be compared among each other.");
        }

        // Equal offsets return 0.
        return Double.compare(this.xOffset(), ((DetectorProximityEntry) object).xOffset());
    }


    /**
     * Calls xOffset(), so it throws IllegalStateException until setFootprint() has been called.
     */
    public String toString() {
        return super.toString() + "\n" + "x offset=" + this.xOffset();
    }
}
