package survey.catalog;

import survey.sphere.SphericalGeometry;
import survey.util.RaDecUtil;

public class ProximityEntry extends ComparableEntry {

    /**
     * The no-argument constructor lets RadiusSearch create entries by reflection and set the
     * coordinates afterwards.
     */
    public ProximityEntry() {
        super(0, 0, 0, 0, 0);
    }

    public ProximityEntry(double xCenter, double yCenter, double x, double y, double mag) {
        super(xCenter, yCenter, x, y, mag);
    }

    /** compares catalog entries according to their distance from the detector's center.
     *  A smaller distance (coming first in sorted arrays or lists) are indicated by -1.
     *  Coordinates *have* to be in degrees, not arc seconds, otherwise this is useless.
     * Objects can only be compared with objects of the same type.
     */
    public int compareTo(Object object) {
        if (!(object instanceof ProximityEntry)) {
            throw new ClassCastException(
                    "ProximityEntry objects can only be compared among each other.");
        }
        
        // This compares each entry's distance to its own stored center. Equal distances return 0.
        return Double.compare(Math.abs(geodesicDistanceToCenter()),
                Math.abs(((ProximityEntry) object).geodesicDistanceToCenter()));
    }

    
    /** @return geodesic distance from detector's center in degrees. */
    public double geodesicDistanceToCenter() {
        // x, y and the center are converted from degrees to radians for the distance, and the
        // result is converted back to degrees.
        return RaDecUtil.deg(SphericalGeometry.geodesicDistance(
            RaDecUtil.rad(x),          RaDecUtil.rad(y),
            RaDecUtil.rad(xCenter),    RaDecUtil.rad(yCenter)));
    }

    public String toString() {
        return super.toString() + "\ndistance to detector center = " + geodesicDistanceToCenter() + " (?)";
    }
}
