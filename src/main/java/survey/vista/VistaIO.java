package survey.vista;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import survey.util.SdtXML;

/**
 * The VISTA survey file: the survey XML with TILE and PAWPRINT ids 1-based, angles in the offangle
 * convention, the tile pattern named in a PATTERN element of each TILE, a REFSTARS element with
 * the template directory keyword, and the survey preferences as SURVEY attributes.
 */
public class VistaIO extends SdtXML
{
  private final static String TILE_PATTERN_PREFIX = "VIRCAM_";

  /** Keyword, comment (none) and value of the reference star template directory. */
  private final static String[] REFSTARS_TPLFILE_DIRNAME =
  {
    "TPL.FILE.DIRNAME",
    null,
    "$INS_ROOT/$INS_USER/MISC/VIRCAM",
  };

  protected static final String ELEMENT_PATTERN = "PATTERN";

  // SURVEY attributes
  private static final String ATTRIBUTE_IP_VERSION = "ipVersion";
  private static final String ATTRIBUTE_CATALOGUE = "catalogue";
  private static final String ATTRIBUTE_MAX_JITTER = "maxJitter";
  private static final String ATTRIBUTE_OVERLAP_X = "tileOverlapX";
  private static final String ATTRIBUTE_OVERLAP_Y = "tileOverlapY";


  protected String getTilePatternPrefix()
  {
    return TILE_PATTERN_PREFIX;
  }

  protected String[] getREFSTARS_TPLFILE_DIRNAME()
  {
    return REFSTARS_TPLFILE_DIRNAME;
  }

  /**
   * Compact ESO sexagesimal hours (HHMMSS.sss) to decimal degrees, e.g. "102030.123" gives
   * 155.1255125.
   */
  public static String pafHmsToDeg(String hms)
  {
    return sexagesimalToDecimal(hms, 15).stripTrailingZeros().toPlainString();
  }

  /**
   * Compact ESO sexagesimal degrees (+-DDMMSS.ss) to decimal degrees, e.g. "-001530.0" gives
   * -0.258333.
   */
  public static String pafDmsToDeg(String dms)
  {
    return sexagesimalToDecimal(dms, 1).stripTrailingZeros().toPlainString();
  }

  /** Decimal arithmetic, so that exact sexagesimal values give exact decimal text. */
  private static BigDecimal sexagesimalToDecimal(String s, int degreesPerUnit)
  {
    s = s.trim();
    BigDecimal v = new BigDecimal(s).abs();
    BigDecimal[] units = v.divideAndRemainder(BigDecimal.valueOf(10000));
    BigDecimal[] minutes = units[1].divideAndRemainder(BigDecimal.valueOf(100));
    BigDecimal k = BigDecimal.valueOf(degreesPerUnit);
    BigDecimal value = units[0].multiply(k)
            .add(minutes[0].multiply(k).divide(BigDecimal.valueOf(60), MathContext.DECIMAL64))
            .add(minutes[1].multiply(k).divide(BigDecimal.valueOf(3600), MathContext.DECIMAL64));
    return s.startsWith("-") ? value.negate() : value;
  }


  /**
   * After the survey areas: tile and pawprint ids 1-based, their angles as offangles, the
   * tile pattern and the REFSTARS element.
   */
  protected void convertToOutput()
  {
    super.convertToOutput();

    VistaTiles tiles = VistaTiles.getCurrentInstance();
    NodeList tileList = _document.getDocumentElement().getElementsByTagName(ELEMENT_TILE);
    for (int i = 0; i < tileList.getLength(); i++)
    {
      Element tile = (Element) tileList.item(i);
      convertIDLabelBase(1, tile);
      convertAngleAttributeFromPosAngleToOffAngle(tile, 0);
      if (tiles != null && tile.getElementsByTagName(ELEMENT_PATTERN).getLength() == 0)
      {
        Element pattern = _document.createElement(ELEMENT_PATTERN);
        pattern.setTextContent(getTilePatternPrefix() + tiles.getCurrentPatternName());
        tile.insertBefore(pattern, tile.getFirstChild());
      }
    }
    NodeList pawprints = _document.getDocumentElement().getElementsByTagName(ELEMENT_POINTING);
    for (int i = 0; i < pawprints.getLength(); i++)
    {
      convertIDLabelBase(1, (Element) pawprints.item(i));
      convertAngleAttributeFromPosAngleToOffAngle((Element) pawprints.item(i), 0);
    }

    if (_document.getDocumentElement().getElementsByTagName(ELEMENT_REFSTARS).getLength() == 0)
    {
      // a PAF line: KEYWORD "value"; # comment
      String[] dirname = getREFSTARS_TPLFILE_DIRNAME();
      Element refstars = _document.createElement(ELEMENT_REFSTARS);
      refstars.setTextContent(dirname[0] + " \"" + dirname[2] + "\";" +
                              (dirname[1] != null ? " # " + dirname[1] : ""));
      _document.getDocumentElement().appendChild(refstars);
    }
  }

  /** Undoes convertToOutput: survey areas, ids 0-based and angles as position angles. */
  protected void convertFromInput() throws IOException
  {
    super.convertFromInput();

    NodeList tileList = _document.getDocumentElement().getElementsByTagName(ELEMENT_TILE);
    for (int i = 0; i < tileList.getLength(); i++)
    {
      convertIDLabelBase(0, (Element) tileList.item(i));
      convertAngleAttributeFromOffAngleToPosAngle((Element) tileList.item(i), 0);
    }
    NodeList pawprints = _document.getDocumentElement().getElementsByTagName(ELEMENT_POINTING);
    for (int i = 0; i < pawprints.getLength(); i++)
    {
      convertIDLabelBase(0, (Element) pawprints.item(i));
      convertAngleAttributeFromOffAngleToPosAngle((Element) pawprints.item(i), 0);
    }
  }


  //////////////////////// survey preferences (SURVEY attributes) ////////////////////////

  public void setIPversion(String vers)
  {
    setSurveyAttribute(ATTRIBUTE_IP_VERSION, vers);
  }

  public String getIPversion()
  {
    return getSurveyAttribute(ATTRIBUTE_IP_VERSION);
  }

  public void setCatalogueID(String cat)
  {
    setSurveyAttribute(ATTRIBUTE_CATALOGUE, cat);
  }

  public String getCatalogueID()
  {
    return getSurveyAttribute(ATTRIBUTE_CATALOGUE);
  }

  public void setMaxJitter(double jitter)
  {
    setSurveyAttribute(ATTRIBUTE_MAX_JITTER, "" + jitter);
  }

  /** 0 when the file has no value. */
  public double getMaxJitter()
  {
    return getDoubleAttribute(ATTRIBUTE_MAX_JITTER);
  }

  public void setXOverlap(double overlap)
  {
    setSurveyAttribute(ATTRIBUTE_OVERLAP_X, "" + overlap);
  }

  public double getXOverlap()
  {
    return getDoubleAttribute(ATTRIBUTE_OVERLAP_X);
  }

  public void setYOverlap(double overlap)
  {
    setSurveyAttribute(ATTRIBUTE_OVERLAP_Y, "" + overlap);
  }

  public double getYOverlap()
  {
    return getDoubleAttribute(ATTRIBUTE_OVERLAP_Y);
  }

  private double getDoubleAttribute(String tag)
  {
    String value = getSurveyAttribute(tag);
    return value.length() > 0 ? Double.parseDouble(value) : 0.0;
  }
}
