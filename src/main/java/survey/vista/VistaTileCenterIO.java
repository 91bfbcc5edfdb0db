/*
 * Reads and writes tile-centre files for a survey. Such a file has a "# SURVEY id=" line, "#
 * SURVEY_AREA" lines that hold one area's attributes as key="value" pairs, and rows of an optional
 * quoted label followed by RA, Dec, angle and priority. exportTileCenters writes every offset-th
 * pointing, puts an area header before the first pointing of each area, takes the priority from
 * the attributes table, and adds one to each label number. read parses a chosen file back and
 * subtracts one again. It moves each listed centre so that the tile's first pawprint lands on the
 * listed position, expands every centre into its pawprints, and replaces the inherited pointing
 * list and the attributes. parseSurveyAreaInfo fills _surveyAreaVector during read, and
 * getSurveyAreaTableData turns that vector into table rows afterwards, so the rows reflect the
 * file read last.
 */
package survey.vista;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.table.TableModel;

import survey.area.PrimitivePattern;
import survey.util.AnglePoint2D;
import survey.util.BadFileFormatException;
import survey.util.RaDecUtil;
import survey.util.SdtXML;
import survey.util.SurveyPointing;
import survey.util.TileCenterIO;

/**
 * Relies on the inherited _surveyAreaTable, _progressBar, _fileUtil and _pointings; read replaces
 * _pointings, and export reads the area table instead of _surveyAreaVector.
 */
public class VistaTileCenterIO extends TileCenterIO {
    /**
     * Each entry is the Object[9] built by parseSurveyAreaInfo, for the areas of the file read last.
     */
    private Vector _surveyAreaVector = new Vector(); // holds SurveyArea information just read from file


    /*
    * @param oldId String Designation like "5_8:10"
    * @param base int 1 adds one to each of the three numbers, 0 subtracts one
    * @return String converted designation, returns oldId unchanged if base is neither 0 nor 1 or the format is not valid
    * */
    public String convertIDLabelBase(String oldId, int base) {
        int add;
        if (base == 1) {
            add = 1;
        } else if (base == 0) {
            add = -1;
        } else {
            return oldId;
        }
        // Splitting on either separator also accepts "5:8_10", and the result always uses "_" then
        // ":". Parts after the third are dropped, so "1_2:3:4" with base 1 gives "2_3:4".
        String[] coords = oldId.split("[_:]");
        if (coords.length < 3) {
            return oldId;
        }
        for (int i = 0; i < 3; i++) {
            // Only plain digit runs pass, so a signed part returns oldId unchanged. Base 0 turns
            // "0_0:0" into "-1_-1:-1", which this method will not convert back.
            if (!coords[i].matches("\\d+")) {
                return oldId;
            }
        }
        // Worked example: "5_8:10" with base 1 gives "6_9:11", and with base 0 gives "4_7:9". A
        // digit run too long for an int makes parseInt throw NumberFormatException.
        return String.valueOf(Integer.parseInt(coords[0]) + add) + "_" + String.valueOf(Integer.parseInt(coords[1]) + add) + ":" + String.valueOf(Integer.parseInt(coords[2]) + add);
    }

    /**
     * Saves survey pointings in the pre-def file format.
     */
    @Override
    public void exportTileCenters(PrintStream out, String surveyId, Vector pointings, int offset, Hashtable attributes) {
        SurveyPointing pointing = null;
        // Area rows are looked up by the pointing's zero-based area number, so that number must be
        // a valid row of this table model.
        TableModel surveyAreaData = _surveyAreaTable.getDataModelCopy();
        Vector surveyAreaCollector = new Vector();
        String priority = "";
        out.println("# SURVEY id=\"" + surveyId + "\"");
        // offset must be positive, since it is both the step and the divisor below. The priority
        // vector needs one entry per written pointing: with offset 4, pointing 8 uses entry 2.
        for (int i = 0; i < pointings.size(); i += offset) {
            pointing = (SurveyPointing) pointings.elementAt(i);
            priority = (String) ((Vector) attributes.get("priority")).get(i / offset);
            int associatedSurveyAreaIndex = pointing.getSurveyAreaNumber();
            // The Integer area number is boxed and matched with equals, so each area header is
            // written once, just before the first pointing of that area.
            if (!surveyAreaCollector.contains(associatedSurveyAreaIndex)) {
                surveyAreaCollector.add(associatedSurveyAreaIndex);
                String surveyAreaFileString = " ";
                for (int j = 0; j < surveyAreaData.getColumnCount(); j++) {
                    // Every table column is written as name="value" from the value's toString.
                    // read matches these names against SdtXML.ATTRIBUTES_AREA ignoring case, so a
                    // value containing a quote or "=" does not read back.
                    surveyAreaFileString += surveyAreaData.getColumnName(j) + "=\"" + surveyAreaData.getValueAt(associatedSurveyAreaIndex, j) + "\" ";
                }
                // The file number is one-based: table row 0 is written as number="1", and
                // parseSurveyAreaInfo subtracts one again.
                String surveyAreaString = "SURVEY_AREA number=\"" + (associatedSurveyAreaIndex + 1) + "\"" + surveyAreaFileString;
                out.println("# " + surveyAreaString);
            }
            // A pointing with null info writes no data row, but its area header and the progress
            // update still happen.
            if (pointing.info != null) {
                if (!pointing.info.trim().equals("")) {
                    // The label gets the one-based area number and the one-based grid label: area
                    // index 0 with info "0_0:0" gives "1-1_1:1". With blank info the row starts at
                    // the RA, and read then reuses the area number and id left by the previous
                    // labelled row.
                    out.print("\"" + (pointing.getSurveyAreaNumber() + 1) + "-" + convertIDLabelBase(pointing.info, 1) + "\" ");
                }
                // Locale.US forces a decimal point, so Double.parseDouble in read accepts the
                // numbers. The trailing space is dropped by read's tokenizer.
                out.printf(Locale.US, "%1.4f %1.4f %1.4f %s \n", pointing.x, pointing.y, pointing.a, priority);
            }
            // The progress bar gets the pointing index, not the count of rows written.
            _progressBar.setValue(i);
        }
        for (int i = 0; i < surveyAreaData.getRowCount(); i++) {
            // Rows not written above, excluded ones and those without pointings, are written
            // after all pointings, so the file holds every area under its own number.
            if (!surveyAreaCollector.contains(i)) {
                String surveyAreaFileString = " ";
                for (int j = 0; j < surveyAreaData.getColumnCount(); j++) {
                    surveyAreaFileString += surveyAreaData.getColumnName(j) + "=\"" + surveyAreaData.getValueAt(i, j) + "\" ";
                }
                String surveyAreaString = "SURVEY_AREA number=\"" + (i + 1) + "\"" + surveyAreaFileString;
                out.println("# " + surveyAreaString);
            }
        }
    }


    /**
     * Parses one file in a single pass: header lines fill _surveyAreaVector and the survey name,
     * and data rows become tile centres with a priority each. After the pass, centres are expanded
     * into pawprints, and the caller's centers, title field, attributes and _pointings are filled
     * only when at least one centre was read.
     */
    @Override
    public boolean read(Vector centers, JTextField surveyTitle, PrimitivePattern pattern, Hashtable attributes) throws IOException {
        File f = _fileUtil.fileOpen();
        // When no file is chosen, nothing is cleared and false is returned.
        if (f == null)
            return false;
        FileInputStream fi = new FileInputStream(f);
        Vector tileCenters = new Vector();
        tileCenters.clear();
        Vector pawprints = new Vector();
        pawprints.clear();
        // centers and the area list are cleared before parsing. If parsing throws, they stay empty
        // or partial, while _pointings and attributes keep the previous file's data.
        centers.clear();
        _surveyAreaVector.clear();
        // The whole file is loaded into memory and decoded with the platform default charset
        // before being read line by line.
        byte[] buf = new byte[fi.available()];
        fi.read(buf);
        fi.close();
        StringReader sr = new StringReader(new String(buf));
        LineNumberReader lnr = new LineNumberReader(sr);
        SurveyPointing pointing = null;
        String tileCenterId = null;
        String ra_str = "";
        String dec_str = "";
        String angle_str = "";
        String priority_str = "";
        double ra = 0.0;
        double dec = 0.0;
        double angle = 0.0;
        int priority = 0;
        int surveyAreaNumber = 0;
        String fileSurveyName = "";
        String surveyName = null;
        Vector tileCenterProperties = new Vector();

        String line = null;
        do {
            line = lnr.readLine();
            if (line != null) line = line.trim();
            // In a do-while, continue jumps to the loop condition, so blank lines are skipped and
            // a null line ends the loop.
            if (line == null || line.length() == 0) continue;
            // Lines starting with "#" are headers; a "#" line that is neither SURVEY_AREA nor
            // SURVEY is ignored.
            if (line.startsWith("#")) {
                line = line.substring(1).trim();
                if (line.indexOf("SURVEY_AREA") > -1) {
                    // Eleven characters is the length of "SURVEY_AREA", so the word must directly
                    // follow the "#" for the rest of the line to start at the number key.
                    line = line.substring(11).trim();
                    try {
                        _surveyAreaVector.add(parseSurveyAreaInfo(line));
                    } catch (BadFileFormatException bffe) {
                        // The area parser's message is kept, and the expected file format and an
                        // example are appended for the user.
                        throw new BadFileFormatException(bffe.getMessage() + "\n\nExpected format:\n" +
                                "      # SURVEY id=SurveyID\"\n" +
                                "      # SURVEY_AREA number=AreaID type=\"SurveyType\" x_x1=\"hh:mm:ss\" y_y1=\"dd:mm:ss.s\" width_x2_radius=\"d.dd\" height_y2=\"d.ddd\" angle=\"d.d\" coordSys=\"cs\" exclude=\"t/f\"\n" +
                                "      \"TileID\" RA Dec Angle Priority\n" +
                                "\nExample:\n" +
                                "      # SURVEY id=\"fourTilesTwoAreas\"\n" +
                                "      # SURVEY_AREA number=1 type=\"Rectangle\" x_x1=\"09:55:00\" y_y1=\"+00:00:00.0\" width_x2_radius=\"2.95\" height_y2=\"1.017\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                "      \"1-1_1:1\" 147.9265 -0.0781 0.0001 1\n" +
                                "      \"1-1_2:1\" 149.3988 -0.0781 0.0001 3\n" +
                                "      # SURVEY_AREA number=2 type=\"Rectangle\" x_x1=\"10:10:00\" y_y1=\"-01:00:00.0\" width_x2_radius=\"1.475\" height_y2=\"2\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                "      \"2-1_1:1\" 152.4137 -1.5698 0.0015 2\n" +
                                "      \"2-2_1:1\" 152.4138 -0.5698 0.0015 0\n");
                    }
                } else if (line.startsWith("SURVEY")) {
                    // This branch is reached only after the SURVEY_AREA test, because area lines
                    // also start with "SURVEY". Example: id="fourTilesTwoAreas" splits on "=" into
                    // id and the quoted name, and the quotes are stripped.
                    line = line.substring(6).trim();
                    StringTokenizer st = new StringTokenizer(line, "=");
                    if (st.countTokens() >= 2 && st.nextToken().compareToIgnoreCase("id") == 0) {
                        {
                            fileSurveyName = st.nextToken();
                            if (fileSurveyName.startsWith("\"") && fileSurveyName.endsWith("\""))
                                fileSurveyName = fileSurveyName.substring(1, fileSurveyName.length() - 1);
                        }
                    }
                    // Without a usable id token, the name becomes "". It is null only when no
                    // SURVEY line appears at all.
                    surveyName = fileSurveyName;
                }
            } else {
                // A leading quote marks a label. The tokenizer on quotes returns the label first
                // and then the rest of the line after the closing quote.
                if (line.startsWith("\"")) {
                    StringTokenizer st = new StringTokenizer(line, "\"");
                    tileCenterId = st.nextToken();
                    // A label such as "2-1_1:1" gives area index 1 and id "0_0:0". Any other label
                    // is kept verbatim as the id, and the area number stays as set by an earlier
                    // row.
                    if (tileCenterId.matches("\\d+-\\d+_\\d+:\\d+")) {
                        String[] idParts = tileCenterId.split("-");
                        surveyAreaNumber = Integer.parseInt(idParts[0].trim()) - 1;
                        tileCenterId = convertIDLabelBase(idParts[1].trim(), 0);
                    }
                    line = st.nextToken();
                }
                // The remaining tokens are read in the order RA, Dec, angle and priority, split on
                // spaces or tabs.
                StringTokenizer st = new StringTokenizer(line, " \t");
                if (st.hasMoreTokens()) {
                    try {
                        ra_str = st.nextToken().trim();
                        ra = Double.parseDouble(ra_str);
                    } catch (NumberFormatException nfe) {
                        // The message shows at most ten characters of the bad token, followed by
                        // "..." when it was longer: "147.92650000xyz" shows as "147.926500...".
                        throw new BadFileFormatException("Illegal file format: Expected a double, got  " + ra_str.substring(0, (10 < ra_str.length() ? 10 : ra_str.length())) + (10 < ra_str.length() ? "...  " : "") + "\n\nExpected format:\n" +
                                "      # SURVEY id=SurveyID\"\n" +
                                "      # SURVEY_AREA number=AreaID type=\"SurveyType\" x_x1=\"hh:mm:ss\" y_y1=\"dd:mm:ss.s\" width_x2_radius=\"d.dd\" height_y2=\"d.ddd\" angle=\"d.d\" coordSys=\"cs\" exclude=\"t/f\"\n" +
                                "      \"TileID\" RA Dec Angle Priority\n" +
                                "\nExample:\n" +
                                "      # SURVEY id=\"fourTilesTwoAreas\"\n" +
                                "      # SURVEY_AREA number=1 type=\"Rectangle\" x_x1=\"09:55:00\" y_y1=\"+00:00:00.0\" width_x2_radius=\"2.95\" height_y2=\"1.017\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                "      \"1-1_1:1\" 147.9265 -0.0781 0.0001 1\n" +
                                "      \"1-1_2:1\" 149.3988 -0.0781 0.0001 3\n" +
                                "      # SURVEY_AREA number=2 type=\"Rectangle\" x_x1=\"10:10:00\" y_y1=\"-01:00:00.0\" width_x2_radius=\"1.475\" height_y2=\"2\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                "      \"2-1_1:1\" 152.4137 -1.5698 0.0015 2\n" +
                                "      \"2-2_1:1\" 152.4138 -0.5698 0.0015 0\n");
                    }
                    // A missing token leaves the value parsed from the previous row, because these
                    // variables are declared outside the loop.
                    if (st.hasMoreTokens()) {
                        try {
                            dec_str = st.nextToken().trim();
                            dec = Double.parseDouble(dec_str);
                        } catch (NumberFormatException nfe) {
                            throw new BadFileFormatException("Illegal file format: expected a double, got " + dec_str.substring(0, (10 < dec_str.length() ? 10 : dec_str.length())) + (10 < dec_str.length() ? "...  " : "") + "\n\nExpected format:\n" +
                                    "      # SURVEY id=SurveyID\"\n" +
                                    "      # SURVEY_AREA number=AreaID type=\"SurveyType\" x_x1=\"hh:mm:ss\" y_y1=\"dd:mm:ss.s\" width_x2_radius=\"d.dd\" height_y2=\"d.ddd\" angle=\"d.d\" coordSys=\"cs\" exclude=\"t/f\"\n" +
                                    "      \"TileID\" RA Dec Angle Priority\n" +
                                    "\nExample:\n" +
                                    "      # SURVEY id=\"fourTilesTwoAreas\"\n" +
                                    "      # SURVEY_AREA number=1 type=\"Rectangle\" x_x1=\"09:55:00\" y_y1=\"+00:00:00.0\" width_x2_radius=\"2.95\" height_y2=\"1.017\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                    "      \"1-1_1:1\" 147.9265 -0.0781 0.0001 1\n" +
                                    "      \"1-1_2:1\" 149.3988 -0.0781 0.0001 3\n" +
                                    "      # SURVEY_AREA number=2 type=\"Rectangle\" x_x1=\"10:10:00\" y_y1=\"-01:00:00.0\" width_x2_radius=\"1.475\" height_y2=\"2\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                    "      \"2-1_1:1\" 152.4137 -1.5698 0.0015 2\n" +
                                    "      \"2-2_1:1\" 152.4138 -0.5698 0.0015 0\n");
                        }
                    }

                    if (st.hasMoreTokens()) {
                        try {
                            angle_str = st.nextToken().trim();
                            angle = Double.parseDouble(angle_str);
                        } catch (NumberFormatException nfe) {
                            throw new BadFileFormatException("Illegal file format: expected a double, got " + angle_str.substring(0, (10 < angle_str.length() ? 10 : angle_str.length())) + (10 < angle_str.length() ? "...  " : "") + "\n\nExpected format:\n" +
                                    "      # SURVEY id=SurveyID\"\n" +
                                    "      # SURVEY_AREA number=AreaID type=\"SurveyType\" x_x1=\"hh:mm:ss\" y_y1=\"dd:mm:ss.s\" width_x2_radius=\"d.dd\" height_y2=\"d.ddd\" angle=\"d.d\" coordSys=\"cs\" exclude=\"t/f\"\n" +
                                    "      \"TileID\" RA Dec Angle Priority\n" +
                                    "\nExample:\n" +
                                    "      # SURVEY id=\"fourTilesTwoAreas\"\n" +
                                    "      # SURVEY_AREA number=1 type=\"Rectangle\" x_x1=\"09:55:00\" y_y1=\"+00:00:00.0\" width_x2_radius=\"2.95\" height_y2=\"1.017\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                    "      \"1-1_1:1\" 147.9265 -0.0781 0.0001 1\n" +
                                    "      \"1-1_2:1\" 149.3988 -0.0781 0.0001 3\n" +
                                    "      # SURVEY_AREA number=2 type=\"Rectangle\" x_x1=\"10:10:00\" y_y1=\"-01:00:00.0\" width_x2_radius=\"1.475\" height_y2=\"2\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                    "      \"2-1_1:1\" 152.4137 -1.5698 0.0015 2\n" +
                                    "      \"2-2_1:1\" 152.4138 -0.5698 0.0015 0\n");
                        }
                    }

                    if (st.hasMoreTokens()) {
                        try {
                            priority_str = st.nextToken().trim();
                            priority = Integer.parseInt(priority_str);
                        } catch (NumberFormatException nfe) {
                            throw new BadFileFormatException("Illegal file format: expected an integer, got " + priority_str.substring(0, (10 < priority_str.length() ? 10 : priority_str.length())) + (10 < priority_str.length() ? "...  " : "") + "\n\nExpected format:\n" +
                                    "      # SURVEY id=SurveyID\"\n" +
                                    "      # SURVEY_AREA number=AreaID type=\"SurveyType\" x_x1=\"hh:mm:ss\" y_y1=\"dd:mm:ss.s\" width_x2_radius=\"d.dd\" height_y2=\"d.ddd\" angle=\"d.d\" coordSys=\"cs\" exclude=\"t/f\"\n" +
                                    "      \"TileID\" RA Dec Angle Priority\n" +
                                    "\nExample:\n" +
                                    "      # SURVEY id=\"fourTilesTwoAreas\"\n" +
                                    "      # SURVEY_AREA number=1 type=\"Rectangle\" x_x1=\"09:55:00\" y_y1=\"+00:00:00.0\" width_x2_radius=\"2.95\" height_y2=\"1.017\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                    "      \"1-1_1:1\" 147.9265 -0.0781 0.0001 1\n" +
                                    "      \"1-1_2:1\" 149.3988 -0.0781 0.0001 3\n" +
                                    "      # SURVEY_AREA number=2 type=\"Rectangle\" x_x1=\"10:10:00\" y_y1=\"-01:00:00.0\" width_x2_radius=\"1.475\" height_y2=\"2\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                                    "      \"2-1_1:1\" 152.4137 -1.5698 0.0015 2\n" +
                                    "      \"2-2_1:1\" 152.4138 -0.5698 0.0015 0\n");
                        }
                    }

                    // The centre starts at the listed position and angle; getPawprints later moves
                    // it to the tile's actual centre.
                    pointing = new SurveyPointing(ra, dec, tileCenterId);
                    pointing.a = angle;
                    pointing.setSurveyAreaNumber(surveyAreaNumber);
                    if (pointing != null) {
                        tileCenters.add(pointing);
                    }
                    // Priorities are kept as strings, one per centre in file order, so entry k
                    // belongs to tileCenters entry k.
                    tileCenterProperties.add("" + priority);
                }
            }
        } while (line != null);
        // A file with only header lines is rejected, even if it defined survey areas.
        if (tileCenters.isEmpty()) {
            throw new BadFileFormatException("File contains no valid Tile Centers\n\nExpected format:\n" +
                    "      # SURVEY id=SurveyID\"\n" +
                    "      # SURVEY_AREA number=AreaID type=\"SurveyType\" x_x1=\"hh:mm:ss\" y_y1=\"dd:mm:ss.s\" width_x2_radius=\"d.dd\" height_y2=\"d.ddd\" angle=\"d.d\" coordSys=\"cs\" exclude=\"t/f\"\n" +
                    "      \"TileID\" RA Dec Angle Priority\n" +
                    "\nExample:\n" +
                    "      # SURVEY id=\"fourTilesTwoAreas\"\n" +
                    "      # SURVEY_AREA number=1 type=\"Rectangle\" x_x1=\"09:55:00\" y_y1=\"+00:00:00.0\" width_x2_radius=\"2.95\" height_y2=\"1.017\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                    "      \"1-1_1:1\" 147.9265 -0.0781 0.0001 1\n" +
                    "      \"1-1_2:1\" 149.3988 -0.0781 0.0001 3\n" +
                    "      # SURVEY_AREA number=2 type=\"Rectangle\" x_x1=\"10:10:00\" y_y1=\"-01:00:00.0\" width_x2_radius=\"1.475\" height_y2=\"2\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                    "      \"2-1_1:1\" 152.4137 -1.5698 0.0015 2\n" +
                    "      \"2-2_1:1\" 152.4138 -0.5698 0.0015 0\n");
        }
        // centers receives the same objects that getPawprints then moves and turns in place, so
        // the caller sees the adjusted tile centres and angles.
        centers.addAll(tileCenters);
        for (int i = 0; i < tileCenters.size(); i++) {
            // Pawprints are appended tile by tile, in the order the centres appear in the file.
            pawprints.addAll(getPawprints((SurveyPointing) tileCenters.get(i), pattern));
        }
        if (centers.isEmpty()) {
            throw new BadFileFormatException("File contains no valid Tile Centers\n\nExpected format:\n" +
                    "      # SURVEY id=SurveyID\"\n" +
                    "      # SURVEY_AREA number=AreaID type=\"SurveyType\" x_x1=\"hh:mm:ss\" y_y1=\"dd:mm:ss.s\" width_x2_radius=\"d.dd\" height_y2=\"d.ddd\" angle=\"d.d\" coordSys=\"cs\" exclude=\"t/f\"\n" +
                    "      \"TileID\" RA Dec Angle Priority\n" +
                    "\nExample:\n" +
                    "      # SURVEY id=\"fourTilesTwoAreas\"\n" +
                    "      # SURVEY_AREA number=1 type=\"Rectangle\" x_x1=\"09:55:00\" y_y1=\"+00:00:00.0\" width_x2_radius=\"2.95\" height_y2=\"1.017\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                    "      \"1-1_1:1\" 147.9265 -0.0781 0.0001 1\n" +
                    "      \"1-1_2:1\" 149.3988 -0.0781 0.0001 3\n" +
                    "      # SURVEY_AREA number=2 type=\"Rectangle\" x_x1=\"10:10:00\" y_y1=\"-01:00:00.0\" width_x2_radius=\"1.475\" height_y2=\"2\" angle=\"0.0\" coordSys=\"FK5 (J2000)\" exclude=\"false\"\n" +
                    "      \"2-1_1:1\" 152.4137 -1.5698 0.0015 2\n" +
                    "      \"2-2_1:1\" 152.4138 -0.5698 0.0015 0\n");
        }

        // The inherited pointing list is replaced only here, after the file has parsed without
        // error.
        this._pointings.clear();
        this._pointings.addAll(pawprints);

        surveyTitle.setText(surveyName);      // tell the GUI what the survey's name is that we just read

        // All earlier attributes are removed, leaving only "priority", which exportTileCenters
        // reads back at index i/offset.
        attributes.clear();
        attributes.put("priority", tileCenterProperties);
        return true;
    }

    /**
     * Splits on "=", so each chunk holds one value followed by the next key. For number="1"
     * type="Rectangle" angle="0.0", the chunks are number, "1" type, "Rectangle" angle and "0.0".
     * Each value is stored in the slot of the key found in the previous chunk. Keys must match
     * SdtXML.ATTRIBUTES_AREA ignoring case, and no value may contain "=" or a quote.
     */
    private Object[] parseSurveyAreaInfo(String line) throws BadFileFormatException {
        String[] keys = SdtXML.ATTRIBUTES_AREA;
        Object[] values = new Object[9];
        int j = 0;
        int index = -1;
        String key = "";
        String[] chunks = line.split("=");
        for (int i = 0; i < chunks.length; i++) {
            String temp = chunks[i].trim();
            // number must be the first key: any other first chunk leaves key empty and throws
            // "Illegal input file format:" below.
            if (temp.matches("number.*")) {
                i++;
                if (i < chunks.length) {
                    String[] parts = chunks[i].trim().split("\"");
                    // The number must be quoted, as exportTileCenters writes it. An unquoted
                    // number=1 leaves parts with one element and throws
                    // ArrayIndexOutOfBoundsException. It is stored zero-based in slot 8, and
                    // getSurveyAreaTableData reads it at index ATTRIBUTES_AREA.length, so the two
                    // agree only while that array has 8 entries.
                    values[8] = Integer.parseInt(parts[1].trim()) - 1;
                    // The text after the number's closing quote is the next key, here "type".
                    key = parts[2].trim();
                } else {
                    throw new BadFileFormatException("Illegal input file format: key " + key + " has no corresponding value");
                }
            } else {
                if (key.length() == 0)
                    throw new BadFileFormatException("Illegal input file format:");
                index = -1;
                // A linear search ignoring case finds the slot of the key carried over from the
                // previous chunk.
                for (j = 0; j < keys.length; j++) {
                    if (key.compareToIgnoreCase(keys[j]) == 0) {
                        index = j;
                        break;
                    }
                }
                if (index > -1) {
                    String[] parts = temp.split("\"");
                    values[index] = parts[1].trim();
                    // The last chunk has nothing after its closing quote, so key is left unchanged
                    // there.
                    if (parts.length > 2)
                        key = parts[2].trim();
                } else {
                    // The message shows the whole chunk, value included, not just the unknown key.
                    throw new BadFileFormatException("Illegal input file format: Survey attribute key " + temp + " unknown");
                }
            }
        }
        return values;
    }


    private Vector getPawprints(SurveyPointing center, PrimitivePattern pattern) {
        SurveyPointing pointing = null;
        Vector pawprints = new Vector();
        // The list gives pawprint 0's position and angle; the centre read becomes the tile's own
        // centre and angle, where TileCentersToPawprints places the pattern again, turned about it
        // by the tile's angle. Centre and angle are moved until pawprint 0, so placed and turned,
        // lies at the listed position with the listed angle.
        double[] tileCenter = VistaTiles.getCurrentInstance().getTileCenter(0, center.x, center.y);
        double angle = center.a;
        // Ten correction passes are always made, with no convergence test, so the remaining offset
        // is whatever the tenth pass leaves.
        for (int i = 0; i < 10; i++) {
            SurveyPointing first = VistaTiles.getCurrentInstance().getPointingsAt(tileCenter[0], tileCenter[1])[0];
            AnglePoint2D turned = new AnglePoint2D(first.x, first.y, first.a);
            RaDecUtil.rotateAngle(turned, tileCenter[0], tileCenter[1], false, angle);
            // IEEEremainder keeps the RA step within plus or minus 180 degrees across 0/360: a
            // listed RA of 0.5 against a turned RA of 359.5 gives a step of +1, not -359.
            tileCenter[0] += Math.IEEEremainder(center.x - turned.x, 360.);
            // Dec is corrected without wrapping; the angle below is wrapped the same way as RA.
            tileCenter[1] += center.y - turned.y;
            angle += Math.IEEEremainder(center.a - turned.a, 360.);
        }
        // The caller's centre object is overwritten with the found tile centre and angle, so the
        // listed values are lost after read.
        center.a = angle;
        center.x = tileCenter[0];
        center.y = tileCenter[1];
        // The pawprints are taken again at the final centre, and each is linked back to that
        // centre object.
        SurveyPointing[] pointings = VistaTiles.getCurrentInstance().getPointingsAt(tileCenter[0], tileCenter[1]);
        for (int i = 0; i < pointings.length; i++) {
            pointings[i].tileCenter = center;
            // Every pawprint carries the tile's angle and area number, since the file stores them
            // only once per tile.
            pointings[i].a = center.a;
            pointings[i].setSurveyAreaNumber(center.getSurveyAreaNumber());
            // Only the center label up to the first ":" is kept as prefix: with center "4_7:1",
            // pawprint info "x" becomes "4_7:x". A center without a label keeps the pawprint info.
            if (center.info != null) {
                String[] tileCenterComponents = center.info.split(":");
                pointings[i].info = tileCenterComponents[0] + ":" + pointings[i].info;
            }
            pawprints.add(pointings[i]);
        }
        return pawprints;
    }

    @Override
    public Object[][] getSurveyAreaTableData() {
        // Rows are indexed by the stored zero-based area number, not by file order: areas numbered
        // 2 then 1 fill row 1 then row 0. The numbers must run from 1 to the area count, or an
        // index falls outside the array.
        Object[][] data = new Object[_surveyAreaVector.size()][8];
        for (int i = 0; i < _surveyAreaVector.size(); i++) {
            int index = ((Integer) ((Object[]) _surveyAreaVector.get(i))[SdtXML.ATTRIBUTES_AREA.length]).intValue();
            System.arraycopy(_surveyAreaVector.get(i), 0, data[index], 0, SdtXML.ATTRIBUTES_AREA.length);
            // Angle and exclude arrive as strings from the file. Angle becomes a Double, and
            // exclude becomes true only for "true" ignoring case.
            data[index][SdtXML.ATTRIBUTE_INDEX_AREA_ANGLE] = Double.parseDouble((String) data[index][SdtXML.ATTRIBUTE_INDEX_AREA_ANGLE]);
            data[index][SdtXML.ATTRIBUTE_INDEX_AREA_EXCLUDE] = Boolean.parseBoolean((String) data[index][SdtXML.ATTRIBUTE_INDEX_AREA_EXCLUDE]);
        }
        return data;
    }

}
