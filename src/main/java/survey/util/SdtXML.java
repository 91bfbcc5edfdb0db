/*
 * Keeps a survey as an XML DOM tree and moves it between that tree, streams and an in-memory list
 * of pointings. read parses a stream into the shared _document, renames survey-area attributes to
 * generic names and shifts numbers to base 0 in convertFromInput, then walks SURVEY_AREA, TILE,
 * PAWPRINT and AUX_POS elements into SurveyPointing objects and per-tile attribute vectors. write
 * goes the other way: pointingsToDOM appends tiles under the survey-area elements, convertToOutput
 * restores the schema attribute names and base-1 numbers, and the transformer serialises the tree.
 * Survey areas come in through setSurveyAreas and go out through getSurveyAreas as rows in
 * ATTRIBUTES_AREA order.
 */
package survey.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import survey.catalog.ComparableEntry;
import survey.catalog.MagnitudeEntry;

/**
 * Extends SdtIO, whose _pointingsPerTile and _surveyID fields are used here.
 */
public class SdtXML
        extends SdtIO {
    protected static final String ELEMENT_SURVEY = "SURVEY";
    protected static final String ELEMENT_SURVEY_AREA = "SURVEY_AREA";
    protected static final String ELEMENT_TILE = "TILE";
    protected static final String ELEMENT_POINTING = "PAWPRINT";
    protected static final String ELEMENT_POSITION = "AUX_POS";
    protected static final String ELEMENT_REFSTARS = "REFSTARS";

    public static final String ATTRIBUTE_TYPE = "type";
    protected static final String ATTRIBUTE_RANK = "rank";
    protected static final String ATTRIBUTE_ID = "id";
    protected static final String ATTRIBUTE_RA = "ra";
    protected static final String ATTRIBUTE_DEC = "dec";
    protected static final String ATTRIBUTE_MAG = "mag";
    protected static final String ATTRIBUTE_ANGLE = "offangle";
    protected static final String ATTRIBUTE_NUMBER = "number";
    protected static final String ATTRIBUTE_COORDSYS = "coordSys";
    protected static final String ATTRIBUTE_LONG = "long";
    protected static final String ATTRIBUTE_LAT = "lat";
    protected static final String ATTRIBUTE_POSANGLE = "posangle";
    protected static final String ATTRIBUTE_HEIGHT = "height";
    protected static final String ATTRIBUTE_WIDTH = "width";
    protected static final String ATTRIBUTE_EXCLUDE = "exclude";
    public static final String ATTRIBUTE_DETECTOR_ID = "detector_id";

    // Attributes used in generic, schema neutral handling of <survey_area>
    public static final String[] ATTRIBUTES_AREA = {
            ATTRIBUTE_TYPE, "x_x1", "y_y1", "width_x2_radius",
            "height_y2", ATTRIBUTE_POSANGLE,
            ATTRIBUTE_COORDSYS, ATTRIBUTE_EXCLUDE
    };
    
    /**
     * Column positions in ATTRIBUTES_AREA and in each row of getSurveyAreas; they count up from 0
     * in the array's order, so reordering the array means updating these as well.
     */
    public static final int ATTRIBUTE_INDEX_AREA_TYPE = 0;
    public static final int ATTRIBUTE_INDEX_AREA_X = ATTRIBUTE_INDEX_AREA_TYPE+1;
    public static final int ATTRIBUTE_INDEX_AREA_Y = ATTRIBUTE_INDEX_AREA_X+1;
    public static final int ATTRIBUTE_INDEX_AREA_WIDTH = ATTRIBUTE_INDEX_AREA_Y+1;
    public static final int ATTRIBUTE_INDEX_AREA_HEIGHT = ATTRIBUTE_INDEX_AREA_WIDTH+1;
    public static final int ATTRIBUTE_INDEX_AREA_ANGLE = ATTRIBUTE_INDEX_AREA_HEIGHT+1;
    public static final int ATTRIBUTE_INDEX_AREA_COORD_SYS = ATTRIBUTE_INDEX_AREA_ANGLE+1;
    public static final int ATTRIBUTE_INDEX_AREA_EXCLUDE = ATTRIBUTE_INDEX_AREA_COORD_SYS+1;
    
    /**
     * Working tree that read, write, reset and the area accessors operate on; the constructor
     * gives it an empty SURVEY root, read replaces that root and reset empties it.
     */
    protected Document _document = null;
    /**
     * Identity transformer with indenting turned on; read uses it to copy a SAX source into
     * _document and write uses it to serialise _document.
     */
    private Transformer _transformer = null;

    public SdtXML() {
        // Failures in this constructor are printed and not rethrown, so a failure leaves
        // _transformer or _document null.
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            _transformer = tf.newTransformer();
            _transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }
        try {
            // Parses a literal document so the tree starts with an empty SURVEY root that
            // setSurveyAttribute and setSurveyAreas can fill before any read.
            _document = DocumentBuilderFactory.newInstance().newDocumentBuilder().
                        parse(new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SURVEY></SURVEY>".
                                                       getBytes()));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one SurveyPointing per PAWPRINT to pointings, in document order, and refills
     * tileAttributes from the TILE elements. Each PAWPRINT's parent is read as its tile, giving
     * the tile centre and tile id, and its grandparent as its survey area, whose number attribute
     * gives the area number.
     */
    private void domToPointings(Vector pointings, Hashtable tileAttributes) {
        SurveyPointing aPointing;

        NodeList pl = _document.getDocumentElement().
                getElementsByTagName(ELEMENT_POINTING);
        Element pawprint = null;
        Element auxPos = null;
        for (int i = 0; i < pl.getLength(); i++) {
            pawprint = (Element) pl.item(i);
            aPointing = new SurveyPointing();
            aPointing.tileCenter = new SurveyPointing();
            // Tile centre values come from the parent TILE, so every pawprint of one tile gets
            // equal tileCenter values.
            aPointing.tileCenter.x = CoordsUtil.parseDegreesX(((Element) pawprint.getParentNode()).
                    getAttribute(ATTRIBUTE_RA));
            aPointing.tileCenter.y = CoordsUtil.parseDegreesY(((Element) pawprint.getParentNode()).
                    getAttribute(ATTRIBUTE_DEC));
            aPointing.tileCenter.a = CoordsUtil.parseDegreesY(((Element) pawprint.getParentNode()).
                    getAttribute(ATTRIBUTE_ANGLE));
            // A missing id becomes an empty string rather than null, for both tileCenter.info and
            // info.
            if(((Element)pawprint.getParentNode()).hasAttribute(ATTRIBUTE_ID)){
                aPointing.tileCenter.info = ((Element)pawprint.getParentNode()).getAttribute(ATTRIBUTE_ID);
            }
            else{
                aPointing.tileCenter.info = "";
            }
            if(pawprint.hasAttribute(ATTRIBUTE_ID)){
                aPointing.info = pawprint.getAttribute(ATTRIBUTE_ID);
            }
            else{
                aPointing.info = "";
            }
            // Integer.parseInt throws NumberFormatException if the survey area has no number
            // attribute, because getAttribute then returns an empty string.
            aPointing.setSurveyAreaNumber(Integer.parseInt( ( (Element) pawprint.getParentNode().getParentNode()).getAttribute(
                    ATTRIBUTE_NUMBER)));

            aPointing.x = CoordsUtil.parseDegreesX(pawprint.getAttribute(ATTRIBUTE_RA));
            aPointing.y = CoordsUtil.parseDegreesY(pawprint.getAttribute(ATTRIBUTE_DEC));
            aPointing.a = CoordsUtil.parseDegreesY(pawprint.getAttribute(ATTRIBUTE_ANGLE));
            // getElementsByTagName searches all descendants, so nested AUX_POS elements are
            // collected too.
            NodeList auxPositions = pawprint.getElementsByTagName(ELEMENT_POSITION);
            for (int j = 0; j < auxPositions.getLength(); j++) {
                auxPos = (Element) auxPositions.item(j);
                ComparableEntry anAuxEntry = new MagnitudeEntry();
                if(auxPos.hasAttribute(ATTRIBUTE_ID)){
                    anAuxEntry.info = auxPos.getAttribute(ATTRIBUTE_ID);
                }
                else{
                    anAuxEntry.info = "";
                }
                if(auxPos.hasAttribute(ATTRIBUTE_DETECTOR_ID)){
                    anAuxEntry.detectorID = auxPos.getAttribute(ATTRIBUTE_DETECTOR_ID);
                }
                else{
                    anAuxEntry.detectorID = "";
                }
                // Magnitude defaults to 1.0 when absent; a mag text that is not a number throws
                // NumberFormatException.
                if(auxPos.hasAttribute(ATTRIBUTE_MAG)){
                    anAuxEntry.mag = Double.parseDouble(auxPos.getAttribute(ATTRIBUTE_MAG));
                }
                else{
                    anAuxEntry.mag = 1.0;
                }
                anAuxEntry.x = CoordsUtil.parseDegreesX(auxPos.getAttribute(ATTRIBUTE_RA));
                anAuxEntry.y = CoordsUtil.parseDegreesY(auxPos.getAttribute(ATTRIBUTE_DEC));
                // Stored under its type attribute and rank; rank must be an integer string, as
                // pointingsToDOM writes it.
                aPointing.setAuxiliaryPosition(auxPos.getAttribute(ATTRIBUTE_TYPE),
                                               Integer.parseInt(auxPos.getAttribute(
                                                       ATTRIBUTE_RANK)),
                                               anAuxEntry);

            }
            //add the pointing to the section
            pointings.add(aPointing);

        }
        NodeList tiles = _document.getDocumentElement().
                getElementsByTagName(ELEMENT_TILE);
        Vector vecInfo = null;
        // Cleared first, so tileAttributes holds only values from this document.
        tileAttributes.clear();
        for (int i = 0; i < tiles.getLength(); i++) {
            Node node = tiles.item(i);
            NamedNodeMap nodeAttList = node.getAttributes();
            for (int j = 0; j < nodeAttList.getLength(); j++) {
                // The attribute names of the first tile set the keys; each key maps to a Vector
                // whose index k holds the value from tile k, which pointingsToDOM reads back by
                // tile count. Later tiles add to the Vectors of matching names.
                if (i == 0) { //first time set up tile attributes structure
                    tileAttributes.put(nodeAttList.item(j).getNodeName(), new Vector());
                }
                Node attNode = nodeAttList.item(j);
                vecInfo = (Vector) tileAttributes.get(attNode.getNodeName());
                vecInfo.add(attNode.getNodeValue());
            }

        }
    }

    /**
     * Appends one TILE per group of _pointingsPerTile consecutive pointings, placed under the
     * SURVEY_AREA picked by the area number of the group's first pointing, with the pointings as
     * PAWPRINT children and their auxiliary positions as AUX_POS grandchildren. A null list adds
     * nothing.
     */
    protected void pointingsToDOM(Vector<SurveyPointing> pointings, Hashtable<String, Vector<String>> tileAttributes) {
        if (pointings == null) {
            return;
        }
        int tileCount = 0;
        Element aTile = null;
        Element aPointing = null;
        SurveyPointing currentPointing = null;
        Enumeration list = null;
        String tileAttributeName = null;
        Enumeration auxPositionTypes = null;
        String auxPositionType = null;
        int rank = 0;
        Element anAuxPosition = null;
        //each pass creates one tile holding the next _pointingsPerTile pointings
        for (int i = 0; i < pointings.size(); ) {
            aTile = _document.createElement(ELEMENT_TILE);
            // getSurveyAreaElement picks the area by position, so area numbers must be 0-based
            // indexes into the SURVEY_AREA elements.
            getSurveyAreaElement(pointings.get(i).getSurveyAreaNumber()).appendChild(aTile);
            // Copies the stored per-tile attributes first; tileCount picks this tile's value from
            // each Vector, so each Vector needs one entry per tile written. The ra, dec, offangle
            // and id set below replace any copied values with those from the pointing.
            list = tileAttributes.keys();
            while (list.hasMoreElements()) {
                tileAttributeName = (String) list.nextElement();
                aTile.setAttribute(tileAttributeName,
                                   tileAttributes.get(
                        tileAttributeName).get(tileCount));
            }
            currentPointing = pointings.get(i);
            // "%1.4f" keeps four decimals, with a decimal point whatever the default locale.
            aTile.setAttribute(ATTRIBUTE_RA,
                               "" +
                               String.format(Locale.US, "%1.4f",
                                             currentPointing.tileCenter.x));
            aTile.setAttribute(ATTRIBUTE_DEC,
                               "" +
                               String.format(Locale.US, "%1.4f",
                                             currentPointing.tileCenter.y));
            aTile.setAttribute(ATTRIBUTE_ANGLE,
                               "" +
                               String.format(Locale.US, "%1.4f",
                                             currentPointing.tileCenter.a));
            // Tile id is the pointing info up to its first colon, e.g. info "2_3:4" gives "2_3";
            // info must contain a colon, since indexOf returns -1 otherwise and substring then
            // throws.
            aTile.setAttribute(ATTRIBUTE_ID,
                               "" +
                               currentPointing.info.substring(0,
                    currentPointing.info.indexOf(':')));

            // Incremented after the copy so the next tile reads the next index in each Vector.
            tileCount++;

            // Advances i together with pointingCount, so the outer loop resumes at the first
            // pointing of the next group.
            for (int pointingCount = 0;
                         pointingCount < _pointingsPerTile;
                         pointingCount++, i++) {
                currentPointing = pointings.get(i);

                aPointing = _document.createElement(ELEMENT_POINTING);

                aPointing.setAttribute(ATTRIBUTE_RA,
                                       "" +
                                       String.format(Locale.US, "%1.4f",
                                                     currentPointing.x));
                aPointing.setAttribute(ATTRIBUTE_DEC,
                                       "" +
                                       String.format(Locale.US, "%1.4f",
                                                     currentPointing.y));
                aPointing.setAttribute(ATTRIBUTE_ANGLE,
                                       "" +
                                       String.format(Locale.US, "%1.4f",
                                                     currentPointing.a));
                aPointing.setAttribute(ATTRIBUTE_ID, "" + currentPointing.info);
                aTile.appendChild(aPointing);
                //create the Auxiliary position stars, with magnitudes

                auxPositionTypes = currentPointing.getAuxiliaryPositionTypes();
                while (auxPositionTypes.hasMoreElements()) {
                    auxPositionType = (String) auxPositionTypes.nextElement();
                    // Rank restarts at 0 for each auxiliary type and follows the collection's
                    // iteration order, matching the ranks domToPointings reads.
                    rank = 0;
                    for (ComparableEntry info : (Collection<ComparableEntry>) currentPointing.getAuxiliaryPositions(
                                    auxPositionType)) {
                        anAuxPosition = _document.createElement(ELEMENT_POSITION);
                        // Coordinates and magnitude use Double's default string form, not the
                        // four-decimal format of the tile and pawprint.
                        anAuxPosition.setAttribute(ATTRIBUTE_RA, info.x + "");
                        anAuxPosition.setAttribute(ATTRIBUTE_DEC, info.y + "");
                        anAuxPosition.setAttribute(ATTRIBUTE_MAG, info.mag + "");
                        anAuxPosition.setAttribute(ATTRIBUTE_ID, info.info);
                        anAuxPosition.setAttribute(ATTRIBUTE_TYPE,
                                                   auxPositionType);
                        anAuxPosition.setAttribute(ATTRIBUTE_DETECTOR_ID, info.detectorID);
                        anAuxPosition.setAttribute(ATTRIBUTE_RANK,rank+"");
                        rank++;
                        
                        aPointing.appendChild(anAuxPosition);
                    }
                }
            }

        } //end tile

    }

    /**
     * Sets an attribute on the root element; write uses this for the survey id.
     */
    public void setSurveyAttribute(String tag, String value) {
        _document.getDocumentElement().setAttribute(tag, value);
    }

    /**
     * Returns an empty string, not null, for an attribute the root lacks.
     */
    public String getSurveyAttribute(String tag) {
        return _document.getDocumentElement().getAttribute(tag);
    }

    /**
     * Appends one element per table row, with column names as attribute names and each value
     * turned into text by concatenation, so null cells become "null". The row index becomes the
     * number attribute (base 0 here, shifted on write), and the model needs a posangle column
     * holding a number, which is rewritten with four decimals, e.g. 12.5 becomes "12.5000".
     */
    private void addTableModel(String elementName, TableModel model) {
        int colCount = model.getColumnCount(),
                rowCount = model.getRowCount();
        Element area = null;
        for (int i = 0; i < rowCount; i++) {
            area = _document.createElement(elementName);
            for (int j = 0; j < colCount; j++) {
                area.setAttribute(model.getColumnName(j),
                                  model.getValueAt(i, j) + "");
            }
            area.setAttribute(ATTRIBUTE_NUMBER, i + "");
            double angle = Double.valueOf(area.getAttribute(ATTRIBUTE_POSANGLE));
            area.setAttribute(ATTRIBUTE_POSANGLE, String.format(Locale.US, "%1$.4f", angle));
            _document.getDocumentElement().appendChild(area);
        }
    }

    /**
     * Appends to any survey areas already in the tree; reset removes them.
     */
    public void setSurveyAreas(TableModel areasTableModel) {
        addTableModel(ELEMENT_SURVEY_AREA, areasTableModel);
    }

    /**
     * Rows follow document order and columns follow ATTRIBUTES_AREA, so the ATTRIBUTE_INDEX_AREA_*
     * constants index the columns.
     */
    public Object[][] getSurveyAreas() {
        return getElementData(_document.getDocumentElement(),
                                                ELEMENT_SURVEY_AREA,
                                                ATTRIBUTES_AREA);
    }

    /**
     * Builds one row per matching descendant and one column per field name, with absent attributes
     * read as empty strings. The exact texts "true" and "false" become Boolean values, e.g. an
     * exclude attribute of "false" yields Boolean.FALSE; other texts stay strings.
     */
    private static Object[][] getElementData(Element baseElement,
                                                String elementName,
                                                String[] dataFieldNames) {

        NodeList areas = baseElement.getElementsByTagName(
                elementName);
        Object[][] data = new Object[areas.getLength()][dataFieldNames.length];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < dataFieldNames.length; j++) {
                data[i][j] = ((Element) areas.item(i)).getAttribute(
                        dataFieldNames[j]);
                if (data[i][j] == null) {
                    data[i][j] = "";
                }
                if (data[i][j].equals("true")) {
                    data[i][j] = new Boolean(true);
                }
                if (data[i][j].equals("false")) {
                    data[i][j] = new Boolean(false);
                }
            }
        }
        return data;
    }

    /**
     * Selects by position in document order, not by the number attribute, and returns null when
     * number is not below the element count.
     */
    private Element getSurveyAreaElement(int number) {
        NodeList areas = _document.getDocumentElement().
                getElementsByTagName(ELEMENT_SURVEY_AREA);
        if (areas != null && areas.getLength() > number) {
            return (Element) areas.item(number);
        }
        return null;
    }

    /**
     * Replaces the tree with the parsed stream and then fills pointings and attributes from it. A
     * DOM document allows one root element, so the current root is detached before the transform
     * and put back if parsing or the IOException path of attribute conversion fails, leaving the
     * object with the tree it had before.
     */
    @Override
    public void read(InputStream in, Vector pointings, Hashtable attributes) throws Exception {
        Element bogusDocumentElement = _document.getDocumentElement();
        _document.removeChild(bogusDocumentElement);
        try {
            _transformer.transform(createInputSource(in), new DOMResult(_document));
        } catch (Exception e) {
            _document.appendChild(bogusDocumentElement);
            throw e; //rethrow the error, like it never happened
        }
        try {
            convertFromInput();
        } catch (IOException ie) {
            // Drops the root just parsed before reattaching the old one.
            _document.removeChild(_document.getDocumentElement());
            _document.appendChild(bogusDocumentElement);
            throw ie;
        }
        // Read after convertFromInput, which leaves the id attribute untouched.
        _surveyID = getSurveyAttribute("id");
        domToPointings(pointings, attributes);

    }

    /**
     * Namespace-aware SAX parser with external general entities, external parameter entities and
     * external DTD loading switched off; the features are set before the parser is made, and
     * setFeature throws if the platform parser does not recognise one.
     */
    private static SAXSource createInputSource(InputStream in) throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        return new SAXSource(reader, new InputSource(in));
    }

    /**
     * Serialises the current tree after adding pointings and converting areas to the output
     * schema; the tree keeps these changes after writing. Transformer errors are printed, not
     * thrown.
     */
    @Override
    public void write(PrintStream out, Vector pointings,
                 Hashtable tileAttributes) throws Exception {
        setSurveyAttribute("id", _surveyID);
        pointingsToDOM(pointings, tileAttributes);
        convertToOutput();
        try {
            // Text content of REFSTARS elements is written as CDATA sections.
            _transformer.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS,ELEMENT_REFSTARS);
            _transformer.transform(new DOMSource(_document), new StreamResult(out));
        } catch (TransformerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every child of the root, survey areas and tiles alike, but keeps the root and its
     * attributes.
     */
    public void reset() {
        Node nextNode = _document.getDocumentElement().getFirstChild(),
                thisNode = null;
        // The next sibling is fetched before removal, because a detached node no longer leads to
        // its former siblings.
        while (nextNode != null) {
            thisNode = nextNode;
            nextNode = thisNode.getNextSibling();
            _document.getDocumentElement().removeChild(thisNode);
        }

    }

    /**
     * Renames each survey area's generic attributes to the names its type uses and shifts its
     * number to base 1. For a Circle with x_x1=10, y_y1=20, width_x2_radius=1.5, the result has
     * long=10, lat=20, radius=1.5, and height_y2 is removed without a copy because only Coordinate
     * Range and Geodesic Rectangle give it a name.
     */
    protected void convertToOutput() {
        NodeList areas = _document.getDocumentElement().
                getElementsByTagName(ELEMENT_SURVEY_AREA);
        Element area = null;
        int size;
        size = areas.getLength();
        // size is taken once; renaming attributes does not change which SURVEY_AREA elements the
        // list holds.
        for (int i = 0; i < size; i++) {
            area = (Element) areas.item(i);
            if (area.hasAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_X])) {
                if (area.getAttribute(ATTRIBUTE_TYPE).equals("Coordinate Range")) {
                    area.setAttribute("long1",
                                      area.getAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_X]));
                }
                else {
                    area.setAttribute("long",
                                      area.getAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_X]));
                }
                //we changed the attribute.
                area.removeAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_X]);
            }
            if (area.hasAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_Y])) {
                if (area.getAttribute(ATTRIBUTE_TYPE).equals("Coordinate Range")) {
                    area.setAttribute("lat1",
                                      area.getAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_Y]));
                }
                else {
                    area.setAttribute("lat",
                                      area.getAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_Y]));
                }
                //we changed the attribute.
                area.removeAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_Y]);
            }
            // A type other than the three named here loses the width value, since the generic
            // attribute is removed whether or not a copy was made.
            if (area.hasAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_WIDTH])) {
                if (area.getAttribute(ATTRIBUTE_TYPE).equals("Coordinate Range")) {
                    area.setAttribute("long2",
                                      area.getAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_WIDTH]));
                }
                if (area.getAttribute(ATTRIBUTE_TYPE).equals(
                        "Geodesic Rectangle")) {
                    area.setAttribute("width",
                                      area.getAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_WIDTH]));
                }
                if (area.getAttribute(ATTRIBUTE_TYPE).equals("Circle")) {
                    area.setAttribute("radius",
                                      area.getAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_WIDTH]));
                }
                //we changed the attribute.
                area.removeAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_WIDTH]);
            }
            if (area.hasAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_HEIGHT])) {
                if (area.getAttribute(ATTRIBUTE_TYPE).equals("Coordinate Range")) {
                    area.setAttribute("lat2",
                                      area.getAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_HEIGHT]));
                }
                if (area.getAttribute(ATTRIBUTE_TYPE).equals(
                        "Geodesic Rectangle")) {
                    area.setAttribute("height",
                                      area.getAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_HEIGHT]));
                }
                //we changed the attribute.
                area.removeAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_HEIGHT]);
            }
            convertIDLabelBase(1, area);

        }

    }

    // Shifts numbers and ids by -1 when converting to base 0 and by +1 when converting to base 1
    protected void convertIDLabelBase(int desiredBase, Element elt) {
        // Example: to base 1, pointing id "2_3:4" becomes "3_4:5" and tile id "2_3" becomes "3_4";
        // to base 0, area number 1 becomes 0. Any other desiredBase leaves the element unchanged.
        int offset;
        if (desiredBase == 0) {
            offset = -1;
        }
        else if (desiredBase == 1) {
            offset = 1;
        }
        else {
            return;
        }
        if (ELEMENT_SURVEY_AREA.equals(elt.getTagName()) &&
                elt.hasAttribute(ATTRIBUTE_NUMBER)) {
            elt.setAttribute(ATTRIBUTE_NUMBER,
                             (Integer.parseInt(elt.getAttribute(
                                     ATTRIBUTE_NUMBER)) +
                              offset) + "");
        }
        // Tile ids need two integers joined by an underscore; pointing ids add a colon and a third
        // integer.
        if (ELEMENT_TILE.equals(elt.getTagName()) &&
            elt.hasAttribute(ATTRIBUTE_ID)) {
            String[] idArray = elt.getAttribute(ATTRIBUTE_ID).split("_");
            elt.setAttribute(ATTRIBUTE_ID,
                             (Integer.parseInt(idArray[0]) + offset) +
                             "" + "_" + (Integer.parseInt(idArray[1]) +
                                         offset));
        }
        if (ELEMENT_POINTING.equals(elt.getTagName()) &&
            elt.hasAttribute(ATTRIBUTE_ID)) {
            String[] idArray = elt.getAttribute(ATTRIBUTE_ID).split(":");
            String[] idArray2 = idArray[0].split("_");
            elt.setAttribute(ATTRIBUTE_ID,
                             (Integer.parseInt(idArray2[0]) + offset) +
                             "" + "_" + (Integer.parseInt(idArray2[1]) +
                                         offset) + ":" +
                             (Integer.parseInt(idArray[1]) + offset));
        }

    }

    /**
     * Inverse of convertToOutput: maps each schema attribute name onto its generic ATTRIBUTES_AREA
     * name and shifts the area number to base 0. When an area carries two names for one slot, such
     * as long1 and long, the later check wins, so long overwrites long1.
     */
    protected void convertFromInput() throws IOException {
        NodeList areas = _document.getDocumentElement().
                getElementsByTagName(ELEMENT_SURVEY_AREA);
        Element area = null;
        int size = areas.getLength();
        for (int i = 0; i < size; i++) {
            area = (Element) areas.item(i);
            if (area.hasAttribute("long1")) {
                area.setAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_X], area.getAttribute("long1"));
                area.removeAttribute("long1");
            }
            if (area.hasAttribute("long")) {
                area.setAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_X], area.getAttribute("long"));
                area.removeAttribute("long");

            }
            if (area.hasAttribute("lat1")) {
                area.setAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_Y], area.getAttribute("lat1"));
                area.removeAttribute("lat1");

            }
            if (area.hasAttribute("lat")) {
                area.setAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_Y], area.getAttribute("lat"));
                area.removeAttribute("lat");
            }
            if (area.hasAttribute("long2")) {
                area.setAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_WIDTH], area.getAttribute("long2"));
                area.removeAttribute("long2");
            }
            if (area.hasAttribute("width")) {
                area.setAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_WIDTH], area.getAttribute("width"));
                area.removeAttribute("width");

            }
            if (area.hasAttribute("radius")) {
                area.setAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_WIDTH], area.getAttribute("radius"));
                area.removeAttribute("radius");
            }

            if (area.hasAttribute("lat2")) {
                area.setAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_HEIGHT], area.getAttribute("lat2"));
                area.removeAttribute("lat2");

            }
            if (area.hasAttribute("height")) {
                area.setAttribute(ATTRIBUTES_AREA[ATTRIBUTE_INDEX_AREA_HEIGHT], area.getAttribute("height"));
                area.removeAttribute("height");

            }
            convertIDLabelBase(0, area);

        }

    }
    
    /**
     * Reduces the angle in degrees to (-180, 180] and returns its negation. Traces: 270 gives 270,
     * then -90, returning 90; -30 gives 330, then -30, returning 30; 90 returns -90.
     */
    public static double posAngleToOffAngle(double a){
        double offAngle = a % 360;
        if(offAngle < 0){
            offAngle +=360;
        }
        if(offAngle > 180){
            offAngle = offAngle - 360;
        }
        return -offAngle;
    }
    /**
     * Adds textBase to the offangle attribute, converts it with posAngleToOffAngle and writes it
     * with four decimals; a missing or unparsable attribute stays as it is. E.g. "270" with
     * textBase 0 becomes "90.0000".
     */
    protected static void convertAngleAttributeFromPosAngleToOffAngle(Element elt, int textBase){
        if(elt.hasAttribute(ATTRIBUTE_ANGLE)){
            String attribute = elt.getAttribute(ATTRIBUTE_ANGLE);
            double angle = 0.0;
            boolean hadError = false;
            try{
                angle = Double.valueOf(attribute);
            }
            catch(NumberFormatException ne) {
                hadError = true;
            }
           if(!hadError){
               double convertedAngle = angle + textBase;
               elt.setAttribute(ATTRIBUTE_ANGLE, String.format(Locale.US, "%1$.4f", posAngleToOffAngle(convertedAngle)));
           }
        }        
    }
    /**
     * Negates the angle and reduces it to [0, 360): 90 gives -90, then 270; -30 gives 30. It
     * undoes posAngleToOffAngle, e.g. 270 maps to 90 and back to 270.
     */
    public static double offAngleToPosAngle(double a){
        double offAngle = -a % 360;
        if(offAngle < 0){
            offAngle +=360;
        }
        return offAngle;
    }
    /**
     * Same steps as the converter above, using offAngleToPosAngle, e.g. "-30" with textBase 0
     * becomes "30.0000".
     */
    protected static void convertAngleAttributeFromOffAngleToPosAngle(Element elt, int textBase){
        if(elt.hasAttribute(ATTRIBUTE_ANGLE)){
            String attribute = elt.getAttribute(ATTRIBUTE_ANGLE);
            double angle = 0.0;
            boolean hadError = false;
            try{
                angle = Double.valueOf(attribute);
            }
            catch(NumberFormatException ne) {
                hadError = true;
            }
            if(!hadError){
                 double convertedAngle = angle + textBase;
                elt.setAttribute(ATTRIBUTE_ANGLE, String.format(Locale.US, "%1$.4f", offAngleToPosAngle(convertedAngle)));
            }
        }
        
        
    }

}
