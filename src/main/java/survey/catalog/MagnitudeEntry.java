package survey.catalog;

public class MagnitudeEntry extends ProximityEntry {
    /** compares catalog entries according to their magnitude. Lower
     *  magnitudes (coming first in sorted arrays or lists) are indicated
     *  by -1. Objects can only be compared with objects of the same type. */
    public int compareTo(Object object) {
        if (!(object instanceof MagnitudeEntry)) {
            throw new ClassCastException(
                "MagnitudeEntry objects can only be compared among each other.");
        }

        // The smaller (brighter) magnitude sorts first. Equal magnitudes return 0.
        return Double.compare(mag, ((MagnitudeEntry) object).mag);
    }
}
