package survey.vista;

/**
 *  Class which holds data about the configuration of an observed VISTA tile.
 */
public class TileConfig {
  /**
   * The name of this tile.
   */
  public String name=null;
  
  /**
   * A description of this tile.
   */
  public String description=null;

  /**
   * The tile X offsets in arcseconds.
   */
  public double[] offset_x_arcsecs=null;
  
  /**
   * The tile Y offsets in arcseconds.
   */
  public double[] offset_y_arcsecs=null;
  
  /**
   * The detector x offsets in detector units.
   */
  public double[] offset_x_det_units=null;
  
  /**
   * The detector y offset in detector units.
   */
  public double[] offset_y_det_units=null;

  /**
   * The rotation of the exposures on the sky.
   */
  public double[] offset_rotation=null;
}
