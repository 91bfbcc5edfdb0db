/*
 * Draws a detector footprint and the catalogue entries found around it in a Swing panel, and lets
 * the user pick an entry by clicking it. DetectorSearch.query calls reset, which reads the
 * search's entries and footprint, builds the affine transform from 0.01-arcsec sky units to panel
 * pixels, and fills a pixel-to-entry lookup table. paint and drawPointSource then draw through
 * that same transform, and mouseClicked reads the table. Nothing is drawn until reset has found at
 * least one entry, because the transform stays null until then.
 */
package survey.catalog;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

import jsky.coords.DMS;
import jsky.coords.HMS;

import survey.vista.AuxPosRequirements;

public class DetectorDisplay extends JPanel implements MouseListener {

    private AuxPosRequirements[] _auxPosReq = null;
    private double _raDeg = 0.;
    private double _decDeg = 0.;

    private AffineTransform _arcsec100Transform = null;
    private Polygon _arcsec100Polygon = null;

    private ComparableEntry[] _entries = null;
    private Vector _auxPositionVector = new Vector();

    private int _paintCount = 0;

    /**
     * Keys are "mouse" + pixel x + "," + pixel y. reset fills a 5 by 5 pixel square for each
     * entry, and where two squares overlap the later entry overwrites the earlier one.
     */
    private java.util.Hashtable _entriesByMouseCoordinates = new java.util.Hashtable();
    private JFrame _parent = null;

    /**
     * The width is in the sky units of the transform, not in pixels, because paint sets it after
     * transforming the Graphics: 300 units is 3 arcsec, scaled like everything else.
     */
    private BasicStroke _selectedStroke = new BasicStroke(300f);
    private ComparableEntry _selectedEntry = null;

    private HMS hms = new HMS();
    private DMS dms = new DMS();

    /**
     * Half the footprint diagonal in arcminutes, set by reset and used by paint to size the
     * boresight marker.
     */
    private double _boundingBoxRadiusArcmin;

    /**
     * Construct using the Surveys parent frame.
     */

    public DetectorDisplay(JFrame parent) throws Exception {
        // Flooring gives a preferred size of 573 by 564 pixels.
        int width = (int) Math.floor(573.1d);
        int height = (int) Math.floor(564.7d);

        this.setPreferredSize(new Dimension(width, height));

        _parent = parent;

        this.addMouseListener(this);
    }

    public void reset(DetectorSearch detectorSearch) {

        _entries = detectorSearch.getEntries();

        _selectedEntry = null;

        // With no entries the transform is cleared, which makes paint and drawPointSource return
        // before drawing anything; the old click table is emptied too.
        if (_entries == null || _entries.length < 1 || _entries[0] == null) {
            System.out.println("No plot - objects at all found in radius searched for auxiliary CCD.");
            _arcsec100Transform = null;
            _entriesByMouseCoordinates.clear();
            return;
        }

        _raDeg = _entries[0].xCenter;
        _decDeg = _entries[0].yCenter;

        _arcsec100Polygon = detectorSearch.getFootprint().getArcsec100Polygon(_raDeg, _decDeg);

        // Vertices 0 and 2 are taken as opposite corners, so this gives the diagonal in 0.01
        // arcsec; halving it and dividing by 100 and 60 gives arcminutes. For example, sides of
        // 30000 and 40000 give a diagonal of 50000 and a radius of about 4.17 arcmin. If either
        // difference is not positive, the radius is 0.
        double xLength = _arcsec100Polygon.xpoints[0] - _arcsec100Polygon.xpoints[2];
        double yLength = _arcsec100Polygon.ypoints[0] - _arcsec100Polygon.ypoints[2];

        if (xLength > 0 && yLength > 0) {
            _boundingBoxRadiusArcmin = Math.sqrt(xLength * xLength + yLength * yLength) / (2. * 100. * 60.);
        } else {
            _boundingBoxRadiusArcmin = 0.;
        }

        // The transform must exist before the click table below is built, because each entry is
        // mapped through it.
        this._initTransform();

        _entriesByMouseCoordinates.clear();
        double srcPoint[] = new double[2];
        double dstPoint[] = new double[2];
        // Each entry fills the 25 pixel keys within 2 pixels of its drawn centre, so a click does
        // not have to hit the exact pixel; the keys reflect the panel size at the time of this
        // call.
        for (int i = 0; i < _entries.length; i++) {
            // Degrees × 3600 × 100 gives the 0.01 arcsec units used by drawPointSource; RA is
            // offset from the boresight times cos(dec), as paint draws it.
            srcPoint[0] = (_raDeg + (_entries[i].x - _raDeg) * Math.cos(_decDeg * Math.PI / 180.)) * 3600. * 100.;
            srcPoint[1] = _entries[i].y * 3600. * 100.;
            _arcsec100Transform.transform(srcPoint, 0, dstPoint, 0, 1);
            for (int j = (int) dstPoint[0] - 2; j <= dstPoint[0] + 2; j++) {
                for (int k = (int) dstPoint[1] - 2; k <= dstPoint[1] + 2; k++) {
                    _entriesByMouseCoordinates.put("mouse" + j + "," + k, _entries[i]);
                }
            }
        }
    }


    /**
     * Replaces the set of entries that paint draws in green.
     */
    public void setAuxiliaryPositions(Collection auxiliaryPositionCollection) {
        this._auxPositionVector.clear();
        this._auxPositionVector.addAll(auxiliaryPositionCollection);
    }

    private void _initTransform() {

        double paintWidth = this.getWidth();
        double paintHeight = this.getHeight();

        if (paintWidth == 0. || paintHeight == 0.) {
            System.err.println("\nWARNING: AffineTransform in CatalogDisplay initialized before in was visible:");
            System.err.println("         => transform uses a scaling factor 0.0 and nothing will be displayed.");
        }

        Rectangle2D arcsec100Bounds = _arcsec100Polygon.getBounds2D();

        // Only the first requirement's first search-box width and height set the scale.
        _auxPosReq = AuxPosRequirements.getAllAuxPosRequirements();

        /**
         * Scaling factor such that all search boxes (100 times in arcsec) are guaranteed to fit into painting area.
         */

        double scalingFactor = Math.min(paintWidth / (100 * _auxPosReq[0].getSearchBoxWidth()[0]),
                paintHeight / (100 * _auxPosReq[0].getSearchBoxHeight()[0]));

        // Dividing by 1.5 leaves a margin around the search box. For example, a 573 by 564 panel
        // and a 600 by 600 box give min(573/60000, 564/60000) / 1.5, about 0.0063 pixels per 0.01
        // arcsec.
        scalingFactor /= 1.5;

        // The combined transform first subtracts the footprint's bounding-box centre and scales,
        // then rotates by 180 degrees about the panel centre. A sky point p therefore lands at
        // panelCentre - scale * (p - boxCentre), which puts the box centre in the middle of the
        // panel with both axes reversed.
        AffineTransform rotationFlip = new AffineTransform(-1, 0, 0, -1, paintWidth / 2., paintHeight / 2.);

        _arcsec100Transform = new AffineTransform(rotationFlip);
        AffineTransform scaleTranslate = new AffineTransform(scalingFactor, 0, 0, scalingFactor,
                scalingFactor * -arcsec100Bounds.getCenterX(), scalingFactor * -arcsec100Bounds.getCenterY());

        _arcsec100Transform.concatenate(scaleTranslate);
    }

    @Override
    public void paint(Graphics g) {

        // A paint that finds the counter below 2 queues one more repaint, and the next paint
        // resets the counter, so each outside paint request produces a second pass.
        _paintCount++;

        java.awt.Color savedColor = null;
        if (_paintCount < 2) {
            this.repaint();
        } else {
            _paintCount = 0;
        }

        super.paint(g);

        /**
         * Catch all NullPointerExceptions that may occur when called during
         * rapid startup.
         */
        try {


            Stroke saveStroke = null;

            // Nothing past this point is drawn until reset has built the transform.
            if (_arcsec100Transform == null) {
                return;
            }

            ((Graphics2D) g).transform(_arcsec100Transform);

            /**
             * Draw detector outline in black
             */
            g.setColor(java.awt.Color.black);
            g.drawPolygon(_arcsec100Polygon);

            /**
             * Draw boresight position.
             */
            double roughRadius = Math.sqrt(2000. / (_boundingBoxRadiusArcmin * 60 * 2.));
            // The boresight marker reuses drawPointSource with a value computed from the footprint
            // size in place of a magnitude. roughRadius is sqrt(2000 / (radius * 120)), so a 4.17
            // arcmin radius gives 2 and a circle 50000 units (500 arcsec) across. A radius of 0
            // gives an infinite value and therefore the 1-unit minimum circle.
            drawPointSource(g, _raDeg,
                    _decDeg,
                    roughRadius);

            /**
             * Draw all catalogue candidates.
             * Must be done by making a copy of _entries first and drawing that
             * because _entries could change in the GUI thread while drawPointSource
             * is executed.
             */


            /**
             * Make a local copy
             */

            ComparableEntry[] tmpEntries = null;

            try {
                if (_entries != null) {
                    tmpEntries = new ComparableEntry[_entries.length];
                    System.arraycopy(_entries, 0, tmpEntries, 0, tmpEntries.length);
                }
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                tmpEntries = null;
            }

            if (tmpEntries != null) {
                for (int i = 0; i < tmpEntries.length; i++) {
                    // The colour encodes the two flags set by DetectorSearch: cyan is inside the
                    // footprint and valid, yellow inside but rejected, blue valid but outside, and
                    // magenta neither.
                    if (tmpEntries[i].inRange) {
                        if (tmpEntries[i].valid) {
                            g.setColor(java.awt.Color.cyan);
                        } else {
                            g.setColor(java.awt.Color.yellow);
                        }
                    } else {
                        if (tmpEntries[i].valid) {
                            g.setColor(java.awt.Color.blue);
                        } else {
                            g.setColor(java.awt.Color.magenta);
                        }
                    }

                    // The selected entry is drawn with the wide stroke; the previous stroke is
                    // saved here and restored after drawing.
                    if (tmpEntries[i] == _selectedEntry) {
                        saveStroke = ((Graphics2D) g).getStroke();
                        ((Graphics2D) g).setStroke(_selectedStroke);
                    }

                    // Entries already chosen as auxiliary positions are drawn green over their
                    // flag colour, and the flag colour is restored afterwards; contains matches
                    // entries by equals.
                    if (_auxPositionVector.contains(tmpEntries[i])) {
                        savedColor = g.getColor();
                        g.setColor(java.awt.Color.green);
                    }

                    //boresight line is vertical only when using pm corrected -> ra/cos(dec)
                    drawPointSource(g, _raDeg + (tmpEntries[i].x - _raDeg) * Math.cos(_decDeg * Math.PI / 180.), tmpEntries[i].y, tmpEntries[i].mag);

                    if (savedColor != null) {
                        g.setColor(savedColor);
                        savedColor = null;
                    }

                    if (tmpEntries[i] == _selectedEntry) {
                        ((Graphics2D) g).setStroke(saveStroke);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw point source into's paint()'s Graphics object,
     * displaying its approximate magnitude.
     *
     * @param g
     * @param ra
     * @param dec
     * @param mag
     */
    public void drawPointSource(Graphics g, double ra, double dec, double mag) {

        try {
            if (_arcsec100Transform == null) {
                return;
            }

            // This is the circle's diameter in 0.01 arcsec, and brighter sources
            // get larger circles: mag 10 gives 2000 units, or 20 arcsec. Non-positive magnitudes
            // keep 1.
            double diameter = 1;
            // The diameter falls with the square of the magnitude: mag 20 gives 500 units, and
            // past about mag 447 it would drop below 1 and is raised to 1.
            if (mag > 0.) {
                diameter = 200000. / (mag * mag);
            }

            if (diameter < 1.) {
                diameter = 1.;
            }
            // Coordinates are in 0.01 arcsec and the Graphics transform set in paint turns them
            // into pixels; the circle is placed by its top-left corner, hence the half-diameter
            // shift.
            g.drawArc((int) (ra * 3600. * 100. - diameter / 2.),
                    (int) (dec * 3600. * 100. - diameter / 2.),
                    (int) diameter, (int) diameter, 0, 360);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawCatalogEntries(Graphics g) {
        try {
            if (_arcsec100Transform == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitle(String title) {
        _parent.setTitle(title);
    }


    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only the exact clicked pixel is looked up, which works because reset already spread each
        // entry over a 5 by 5 pixel square.
        ComparableEntry entry = (ComparableEntry) _entriesByMouseCoordinates.get("mouse" + e.getX() + "," + e.getY());

        // Entries without info are ignored. A hit becomes the selected entry, its coordinates go
        // into the frame title, and the repaint draws it with the wide stroke.
        if (entry != null && entry.info != null) {

            hms.setVal(entry.x / 15d);
            dms.setVal(entry.y);
            _selectedEntry = entry;
            this._parent.setTitle("Selected Object: " + entry.info +
                    "    " + hms +
                    "    " + dms);

            this.repaint();

            System.out.println(entry);
        }

    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }


}
