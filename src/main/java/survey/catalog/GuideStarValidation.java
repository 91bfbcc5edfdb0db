package survey.catalog;

import java.io.IOException;

import survey.sphere.SphericalGeometry;
import survey.util.RaDecUtil;
import survey.util.SurveyDefCfg;
import survey.vista.AuxPosRequirements;

/**
 * This class checks parameters of GuideStarCandidates to determine whether they
 * can be used as guide stars
 *
 */
public class GuideStarValidation{

    public static final String CATALOG_EPOCH = "DEFAULT_CATALOG_EPOCH";
    private double EpochCatalog;

    public static final String PM_CORRECTION_EPOCH = "EPOCH_TOBE_OBSERVED";
    private double EpochObserve;

    /**
     * Always replaced by the constructor argument.
     */
    private double _minPmErrorRatio = 5.0;

    // sufficient separation criteria
    // in deg apart
    private double _minDistDeg;
    private double _deltaMag; // bright within delta mag

    // valid magnitude range
    private double _minMag;
    private double _maxMag;

    public static final String PROPERTY_GSC2_REMOVE_DOUBLES = "GSC2_REMOVE_DOUBLES";
    private boolean _gsc2removeDoubles = false;
    public static final String PROPERTY_GSC2_REMOVE_DOUBLES_DIST = "GSC2_REMOVE_DOUBLES_DIST";
    private double _gsc2removeDoublesDistArcsecs = 0.0;
    public static final String PROPERTY_TOGGLE_CHECK_GSC2_ELLIPTICITY = "TOGGLE_CHECK_GSC2_ELLIPTICITY";
    private double _maxEllipticity;
    public static final String PROPERTY_TOGGLE_CHECK_GSC2_CLASS ="TOGGLE_CHECK_GSC2_CLASS";
    public static final String PROPERTY_TOGGLE_CHECK_UCAC3_TYPE ="TOGGLE_CHECK_UCAC3_TYPE";
    public static final String PROPERTY_TOGGLE_CHECK_UCAC3_DOUBLE ="TOGGLE_CHECK_UCAC3_DOUBLE";
    public static final String PROPERTY_TOGGLE_CHECK_UCAC3_2MASSID ="TOGGLE_CHECK_UCAC3_2MASSID";
    public static final String PROPERTY_TOGGLE_CHECK_UCAC3_NU1 ="TOGGLE_CHECK_UCAC3_NU1";
    public static final String PROPERTY_TOGGLE_CHECK_UCAC3_CLBL ="TOGGLE_CHECK_UCAC3_CLBL";
    public static final String PROPERTY_TOGGLE_CHECK_UCAC3_LEDA ="TOGGLE_CHECK_UCAC3_LEDA";

    public static final String PRINT_ACCEPTED_STARS_AT_STAGE_CONSOLE = "TOGGLE_PRINT_ACCEPTED_STARS_AT_STAGE_CONSOLE";
    private boolean PrintAccStarsStageOnOff = false;

    public static final String PRINT_MAG_REJECTED_STARS_CONSOLE = "TOGGLE_PRINT_MAG_REJECTED_STARS_CONSOLE";
    private boolean PrintRejMagStarsOnOff = false;

    public static final String PRINT_OTHER_REJECTED_STARS_CONSOLE = "TOGGLE_PRINT_OTHER_REJECTED_STARS_CONSOLE";
    private boolean PrintRejOthStarsOnOff = false;

    public static final String PRINT_PROPER_MOTION_CONSOLE = "TOGGLE_PRINT_PROPER_MOTION_CONSOLE";
    private boolean PrintProperMotionOnOff = false;

    /**
     * 
     * @param minMag - minimum valid magnitude
     * @param maxMag - maximum valid magnitude
     * @param deltaMag - magnitude difference within which a close neighbour
     * counts as a conflicting object
     * @param minDistArcsec - minimum separation (arcsec) between candidates
     * @param maxEllipticity - maximum accepted GSC2 ellipticity
     * @param minPmErrorRatio - minimum ratio of proper motion to its error
     */
    public GuideStarValidation(double minMag, double maxMag, double deltaMag,
            double minDistArcsec, double maxEllipticity,
            double minPmErrorRatio, String catalogName, String region) {

        // set parameter values
        _minMag = minMag;
        _maxMag = maxMag;
        _deltaMag = deltaMag;
        // The separation is kept in degrees. For example, 10 arcsec becomes 10/3600 = 0.00278 deg.
        _minDistDeg = minDistArcsec/3600;
        _maxEllipticity = maxEllipticity;
        _minPmErrorRatio = minPmErrorRatio;

        // read property for printing to prompt or not during vistaValidate stage
        try{
            // A value of "true" or "yes", in any case, turns the option on, and any other value
            // turns it off. On IOException the field keeps its false initializer.
            if( SurveyDefCfg.getProperty(PRINT_ACCEPTED_STARS_AT_STAGE_CONSOLE)
                .equalsIgnoreCase("true")    ||
            SurveyDefCfg.getProperty(PRINT_ACCEPTED_STARS_AT_STAGE_CONSOLE)
                .equalsIgnoreCase("yes") ){
                PrintAccStarsStageOnOff = true;
            } else {
                PrintAccStarsStageOnOff = false;
            }
        } catch(IOException ioe){
            // if we can't find the property setting,  assume false
            System.out.println("Could not get property "
                    + PRINT_ACCEPTED_STARS_AT_STAGE_CONSOLE
                    + " from sadt.cfg file."
                    + " Setting PrintStarsStageOnOff to "+PrintAccStarsStageOnOff);
        }

        // read property for printing Mag rejected stars to prompt or not during vistaValidate stage
        try{
            if(SurveyDefCfg.getProperty(PRINT_MAG_REJECTED_STARS_CONSOLE)
                .equalsIgnoreCase("true") ||
            SurveyDefCfg.getProperty(PRINT_MAG_REJECTED_STARS_CONSOLE)
                .equalsIgnoreCase("yes")){
                PrintRejMagStarsOnOff = true;
            } else {
                PrintRejMagStarsOnOff = false;
            }
        }catch(IOException ioe){
            //if we can't find the property setting, assume false
            System.out.println("Could not get property "
                    + PRINT_MAG_REJECTED_STARS_CONSOLE
                    + " from sadt.cfg file."
                    +" Setting PrintStarsonOff to "+PrintRejMagStarsOnOff);
        }

        // read property for printing other rejected stars to prompt or not during vistaValidate stage
        try {
            if( SurveyDefCfg.getProperty(PRINT_OTHER_REJECTED_STARS_CONSOLE).equalsIgnoreCase("true")
                    || SurveyDefCfg.getProperty( PRINT_OTHER_REJECTED_STARS_CONSOLE).equalsIgnoreCase("yes")){
                PrintRejOthStarsOnOff = true;
            } else {
                PrintRejOthStarsOnOff = false;
            }
        } catch (IOException ioe) {
            //if we can't find the property setting
            System.out.println("Could not get property "
                    + PRINT_OTHER_REJECTED_STARS_CONSOLE
                    + " from sadt.cfg file."
                    + " Setting PrintStarsonOff to "+PrintRejOthStarsOnOff);
        }

        // read property for printing star PM information or not during vistaValidate stage
        try{
            if(SurveyDefCfg.getProperty(PRINT_PROPER_MOTION_CONSOLE)
                .equalsIgnoreCase("true") ||
            SurveyDefCfg.getProperty(PRINT_PROPER_MOTION_CONSOLE)
                .equalsIgnoreCase("yes")){
                PrintProperMotionOnOff = true;
            } else {
                PrintProperMotionOnOff = false;
            }
        }catch(IOException ioe){
            //if we can't find the property setting,  assume false
            System.out.println("Could not get property "
                    + PRINT_PROPER_MOTION_CONSOLE
                    + " from sadt.cfg file."
                    + " Setting PrintProperMotionOnOff to "+PrintProperMotionOnOff);
        }

        // read in epoch at which the observations will take place
        // and convert into a number
        try{
            // Any failure, including a missing or non-numeric value, sets the epoch to 0.0. If
            // both epochs fall back to 0.0, slaPm gets a zero interval: positions do not move, but
            // corrected entries still get epoch 0.0.
            EpochObserve = Double.parseDouble(
                    SurveyDefCfg.getProperty(PM_CORRECTION_EPOCH));
        }catch(Exception e){
            EpochObserve = 0.0;
            System.out.println("Could not get property "
                    + PM_CORRECTION_EPOCH
                    + " which must be a number from sadt.cfg file."
                    + " Setting epochobserve to "+EpochObserve);
        }

        // read epoch at which the catalog data was taken
        // and convert into a number
        try{
            EpochCatalog = Double.parseDouble(
                    SurveyDefCfg.getProperty(CATALOG_EPOCH));
         }catch(Exception e){
            EpochCatalog = 0.0;
            System.out.println("Could not get property "
                    + CATALOG_EPOCH
                    + " which must be a number from sadt.cfg file."
                    + " Setting epochcatalog to "+EpochCatalog);
        }

        // read property for removal of GSC2 double detections close on sky from within the catalog
        try{
            if(SurveyDefCfg.getProperty(PROPERTY_GSC2_REMOVE_DOUBLES)
                .equalsIgnoreCase("true") ||
            SurveyDefCfg.getProperty(PROPERTY_GSC2_REMOVE_DOUBLES)
                .equalsIgnoreCase("yes")){
                _gsc2removeDoubles = true;
            } else {
                _gsc2removeDoubles = false;
            }
        }catch(IOException ioe){ // if we can't find the property setting,  assume false
            System.out.println("Could not get property "
                    + PROPERTY_GSC2_REMOVE_DOUBLES
                    + " from sadt.cfg file."
                    + " Setting _gsc2removeDoubles to "+_gsc2removeDoubles);
        }

        // read in separation (in arcsecs) for detecting GSC2 double objects close on sky from within the catalog
        // and convert into a number
        try{
            _gsc2removeDoublesDistArcsecs = Double.parseDouble(
                    SurveyDefCfg.getProperty(PROPERTY_GSC2_REMOVE_DOUBLES_DIST));
        }catch(Exception e){
            // If the distance cannot be read, removal of doubles is also switched off. With the
            // distance at 0.0, no separation can be below it, so the GSC2 double exemption in
            // sufficientSeparation never applies.
            _gsc2removeDoubles = false;
            _gsc2removeDoublesDistArcsecs = 0.0;
            System.out.println("Could not get property "
                    + PROPERTY_GSC2_REMOVE_DOUBLES_DIST
                    + " which must be a number from sadt.cfg file."
                    + " Setting _gsc2removeDoubles to "+_gsc2removeDoubles
                    + " and _gsc2removeDoublesDistArcsecs to "
                    + _gsc2removeDoublesDistArcsecs);
        }

    } // constructor

    /**
     * Checks whether an entry corresponds to a guide star candidate that meets
     * or exceeds the criteria for use.
     *
     * @param entries array of ComparableEntries that contain possible guide
     * star candidates.
     * @param index the index of the ComparableEntry in the entries array to
     * check.
     * @param catalogName the catalog which is being used
     * @param region whether is it LOWFS_PY,LOWFS_NY or AG
     *
     * @return true if ComparableEntry entries[index] meets requirement for use
     * as a guide star, false otherwise.
     */


    public boolean isValid( ComparableEntry entries [], int index,
            String catalogName, String region ){
        

      //guide star validation to be done for different catalogs: GSC2, UCAC3, USNO and 2MASS

        boolean GSC2_flag=false;
        boolean TwoMass_flag=false;
        boolean UCAC3_flag=false;
        boolean USNO_flag=false;

       //Check catalog and set the flag

        if((catalogName.toUpperCase().indexOf("GSC") !=-1)&&(catalogName.indexOf("2") !=-1)){
            // The catalogs are tested in this order, so a name matching several patterns takes the
            // first match. GSC, UCAC, USNO and 2MASS are matched ignoring case, while the digit is
            // looked for in the name exactly as given.
            GSC2_flag=true;
        }
        else if( (catalogName.toUpperCase().indexOf("UCAC") !=-1)&&(catalogName.indexOf("3") !=-1)){
            UCAC3_flag=true;
        }
        else if( (catalogName.toUpperCase().indexOf("USNO") !=-1)){
            USNO_flag=true;
        }
        else if((catalogName.toUpperCase().indexOf("2MASS") !=-1)&&(catalogName.indexOf("2") !=-1)){
            TwoMass_flag=true;
        }

        // If the name matches none of the four catalogs, no branch runs and false is returned.
        boolean result = false;

            //Check criteria according to the catalog
            // 1.GSC2
            if(GSC2_flag){
                // Check if we need to read in the mag ranges from the IP instead of AO Params                               
                if(!(AuxPosRequirements.getmagisfromIP())){

            // When magnitudes are not taken from the IP, the range is written into the _minMag and
            // _maxMag fields. It stays there for later calls and for direct calls to
            // validMagnitude. A region other than the three names leaves whatever range was set
            // last, either by the constructor or by an earlier call.
            if("LOWFS_PY".equals(region))
                      {
                          _minMag =AuxPosRequirements.getminMag_LOWFS_PY_GSC2();
                          _maxMag =AuxPosRequirements.getmaxMag_LOWFS_PY_GSC2();
                      }
            if("LOWFS_NY".equals(region))
                      {
                          _minMag =AuxPosRequirements.getminMag_LOWFS_NY_GSC2();
                          _maxMag =AuxPosRequirements.getmaxMag_LOWFS_NY_GSC2();
                      }
                      
           if("AG".equals(region))
                      {
                          // For AG the accepted range is the overlap of the PY and NY ranges. For
                          // example, PY 10 to 16 and NY 11 to 17 give 11 to 16. If the two ranges
                          // do not overlap, _minMag ends up above _maxMag and validMagnitude
                          // rejects every star.
                          _minMag =Math.max(AuxPosRequirements.getminMag_AG_PY_GSC2(),
                              AuxPosRequirements.getminMag_AG_NY_GSC2());
                          _maxMag =Math.min(AuxPosRequirements.getmaxMag_AG_PY_GSC2(),
                              AuxPosRequirements.getmaxMag_AG_NY_GSC2());
                      }


                }
               

                // doPmCorrection runs first because it moves entries[index] to the observation
                // epoch, and the separation and later checks then use the moved position. It
                // always returns true, so it never rejects a star. Because && stops at the first
                // false, later checks are skipped once one fails, and only that reason is added to
                // the entry's comments.
                result=false;


                /*!!! ALL TESTS listed in condition should be conservative and
                rather give a star the benefit of the doubt */

                if (doPmCorrection(entries[index])
                      && sufficientSeparation(entries, index,catalogName)
                      && validMagnitude(entries [index])
                      && suitableGSC2Classification(entries [index])
                      && suitableGSC2Ellipticity(entries [index]) ){
                          result=true;
                }

            }
            else if(UCAC3_flag){

                // Check if we need to read in the mag ranges from the IP instead of AO Params
                if(!(AuxPosRequirements.getmagisfromIP())){

            if("LOWFS_PY".equals(region))
                      {
                          _minMag =AuxPosRequirements.getminMag_LOWFS_PY_UCAC3();
                          _maxMag =AuxPosRequirements.getmaxMag_LOWFS_PY_UCAC3();
                      }
            if("LOWFS_NY".equals(region))
                      {
                          _minMag =AuxPosRequirements.getminMag_LOWFS_NY_UCAC3();
                          _maxMag =AuxPosRequirements.getmaxMag_LOWFS_NY_UCAC3();
                      }

           if("AG".equals(region))
                      {
                          _minMag =Math.max(AuxPosRequirements.getminMag_AG_PY_UCAC3(),
                              AuxPosRequirements.getminMag_AG_NY_UCAC3());
                          _maxMag =Math.min(AuxPosRequirements.getmaxMag_AG_PY_UCAC3(),
                              AuxPosRequirements.getmaxMag_AG_NY_UCAC3());
                      }


                }


                // The six UCAC3 flag checks each pass when their toggle is off or cannot be read.
                result=false;


                /*!!! ALL TESTS listed in condition should be conservative and
                rather give a star the benefit of the doubt */

                //Check the condition for DS flag
                if (doPmCorrection(entries[index])
                      && sufficientSeparation(entries, index,catalogName)
                      && validMagnitude(entries [index])
                      && suitableUCAC3dsf(entries[index])
                      && suitableUCAC3type(entries[index])
                      && suitableUCAC32massid(entries[index])
                      && suitableUCAC32nu1(entries[index])
                      && suitableUCAC32clbl(entries[index])
                      && suitableUCAC32leda(entries[index]) ){
                          result=true;
                }

            }
            else if(USNO_flag){

                // Check if we need to read in the mag ranges from the IP instead of AO Params
                if(!(AuxPosRequirements.getmagisfromIP())){

            if("LOWFS_PY".equals(region))
                      {
                          _minMag =AuxPosRequirements.getminMag_LOWFS_PY_USNO();
                          _maxMag =AuxPosRequirements.getmaxMag_LOWFS_PY_USNO();
                      }
            if("LOWFS_NY".equals(region))
                      {
                          _minMag =AuxPosRequirements.getminMag_LOWFS_NY_USNO();
                          _maxMag =AuxPosRequirements.getmaxMag_LOWFS_NY_USNO();
                      }

           if("AG".equals(region))
                      {
                          _minMag =Math.max(AuxPosRequirements.getminMag_AG_PY_USNO(),
                              AuxPosRequirements.getminMag_AG_NY_USNO());
                          _maxMag =Math.min(AuxPosRequirements.getmaxMag_AG_PY_USNO(),
                              AuxPosRequirements.getmaxMag_AG_NY_USNO());
                      }


                }


                // USNO applies only the proper motion, separation and magnitude checks.
                result=false;


                /*!!! ALL TESTS listed in condition should be conservative and
                rather give a star the benefit of the doubt */

                if (doPmCorrection(entries[index])
                      && sufficientSeparation(entries, index,catalogName)
                      && validMagnitude(entries [index]) ){
                          result=true;
                }

            }
            else if(TwoMass_flag){

                // Check if we need to read in the mag ranges from the IP instead of AO Params
                if(!(AuxPosRequirements.getmagisfromIP())){

            if("LOWFS_PY".equals(region))
                      {
                          _minMag =AuxPosRequirements.getminMag_LOWFS_PY_2MASS();
                          _maxMag =AuxPosRequirements.getmaxMag_LOWFS_PY_2MASS();
                      }
            if("LOWFS_NY".equals(region))
                      {
                          _minMag =AuxPosRequirements.getminMag_LOWFS_NY_2MASS();
                          _maxMag =AuxPosRequirements.getmaxMag_LOWFS_NY_2MASS();
                      }

           if("AG".equals(region))
                      {
                          _minMag =Math.max(AuxPosRequirements.getminMag_AG_PY_2MASS(),
                              AuxPosRequirements.getminMag_AG_NY_2MASS());
                          _maxMag =Math.min(AuxPosRequirements.getmaxMag_AG_PY_2MASS(),
                              AuxPosRequirements.getmaxMag_AG_NY_2MASS());
                      }


                }

                // 2MASS applies only the proper motion, separation and magnitude checks.
                result=false;


                /*!!! ALL TESTS listed in condition should be conservative and
                rather give a star the benefit of the doubt */

                if (doPmCorrection(entries[index])
                      && sufficientSeparation(entries, index,catalogName)
                      && validMagnitude(entries [index]) ){
                          result=true;
                }

            }

     return result;


    }

    /**
     * Determines whether a guide star candidate stands apart from the other
     * guide star candidates given within entries.
     *
     * @param entries ComparableEntry array containing stars that are possible
     * guide star candidates.
     * @param index int, index in entries which is the guide star candidate to
     * be checked.
     * @param catalogName String
     *
     * @return true if the star entries[index] is sufficiently separated from
     * other objects that meet criteria for use as a guide star, false
     * otherwise.
     */
    public boolean sufficientSeparation(ComparableEntry entries[], int index, String catalogName){


        // A null or empty array rejects the star. An array holding only this entry has no
        // neighbours and so passes.
        if( entries == null || entries.length < 1 ) return false;

        //check if we are dealing with GSC2
        boolean isGsc2 = false;
        if((catalogName.toUpperCase().indexOf("GSC") !=-1)&&(catalogName.indexOf("2") !=-1)){
            isGsc2 = true;
        }

        // index must be a valid position in entries. Every other entry is compared, whether or not
        // it has itself been validated or proper-motion corrected. Neighbours are compared at
        // whatever positions they hold at that moment.
        for( int jj = 0; jj < entries.length; jj++ ){

            if( jj != index ){

                // if the neighboring star is within minDistDeg and has
                // greater than or equal brightness (i.e. deltaMag>0)
                // within deltaMag then the star entries[index] does not have
                // sufficient separation
                if( SphericalGeometry.geodesicDistance(RaDecUtil.rad( entries[index].x ),
                                                       RaDecUtil.rad( entries[index].y ),
                                                       RaDecUtil.rad( entries[jj].x ),
                                                       RaDecUtil.rad( entries[jj].y ) ) <
                                                       RaDecUtil.rad( _minDistDeg  ) &&
                    entries[jj].mag - entries[index].mag < _deltaMag ){
                    // A smaller magnitude is brighter. So a brighter neighbour inside the distance
                    // always conflicts, and a fainter one conflicts only while it is less than
                    // _deltaMag fainter. For example, with _deltaMag 2 and this star at 12.0, a
                    // neighbour at 13.5 conflicts and one at 14.5 does not. The distance is
                    // compared in radians, so 10 arcsec becomes 0.00278 deg and then about 4.85e-5
                    // rad.
                    entries[index].comments += "Insufficient separation " +
                    "between this object and objects with similar magnitude: " +
                    entries[jj].info + ". \n";
                    if(PrintRejOthStarsOnOff && entries[index].inRange)System.out.println(entries[index].info+" "
                    +" -rejected: sep(arcsec) to "+entries[jj].info+" "
                    + SphericalGeometry.geodesicDistance(RaDecUtil.rad( entries[index].x ),
                                                       RaDecUtil.rad( entries[index].y ),
                                                       RaDecUtil.rad( entries[jj].x ),
                                                       RaDecUtil.rad( entries[jj].y ) )* (180 / Math.PI)* 3600
                    +" < "+_minDistDeg*3600+" & "+entries[index].mag+" differs from "+entries[jj].mag+
                    " by < "+ _deltaMag);

                    //for GSC2 with removal of doubles switched on, a neighbour closer than
                    //the double detection distance is taken to be a double catalog entry of
                    //the same object, so this object is not rejected
                    if ( isGsc2 && _gsc2removeDoubles && SphericalGeometry.geodesicDistance(RaDecUtil.rad( entries[index].x ),
                                                       RaDecUtil.rad( entries[index].y ),
                                                       RaDecUtil.rad( entries[jj].x ),
                                                       RaDecUtil.rad( entries[jj].y ) ) <
                                                       RaDecUtil.rad( _gsc2removeDoublesDistArcsecs/3600 ) ){
                        // An exempted double does not end the loop, so any other conflicting
                        // neighbour can still reject the star. The insufficient separation comment
                        // added just above stays in the entry's comments.
                        entries[index].comments = entries[index].comments+"Insufficient separation "
                         +"in GSC2 ignored because the two objects look like an erroneous \n"
                         +"double entry i.e. two catalog entries which refer to the same object. ";

                         if(PrintRejOthStarsOnOff && entries[index].inRange)System.out.println(entries[index].info+" "
                             +" - rejected: GSC2 sep(arcsec) to "+entries[jj].info+" "
                             + SphericalGeometry.geodesicDistance(RaDecUtil.rad( entries[index].x ),
                                                                  RaDecUtil.rad( entries[index].y ),
                                                                  RaDecUtil.rad( entries[jj].x ),
                                                                  RaDecUtil.rad( entries[jj].y ) )* (180 / Math.PI)* 3600
                             +" < "+_gsc2removeDoublesDistArcsecs );
                    }
                    else{
                        // The first conflict that is not exempted rejects the star at once, and
                        // the remaining neighbours are not examined.
                        return false;
                    }

                } // end deltaMag comparison
            } // end not itself comparison
        } // end loop through all neighboring stars

        // Reached when no neighbour conflicts, or when every conflict was an exempted GSC2 double.
        return true;
    } // end sufficient Separation()

    /**
     * Validates the given object's magnitude against the minimum and maximum
     * values.
     *
     * @param entry ComparableEntry The object which will have its magnitude
     * checked.
     *
     * @return boolean True if the specified object is within magnitude range,
     * false otherwise.
     */
    public boolean validMagnitude( ComparableEntry entry ){
        // Both bounds are inclusive. With a range of 9 to 15, magnitudes of exactly 9.0 and 15.0
        // are accepted.
        if ( entry.mag >= _minMag && entry.mag <= _maxMag )
          return true;
        // The reason is appended, so an entry checked several times collects repeated comments.
        entry.comments += "Unsuitable magnitude, object rejected. " ;
        if(PrintRejMagStarsOnOff && entry.inRange )System.out.println(
            entry.toShortString()+" "+entry.mag+" -rejected: mag not "
             +_minMag+" < "+entry.mag+" < "+_maxMag);

        return false;
    } //end validMagnitude()
 
    
    /**
     * Checks the UCAC3 double star flag, if that check is toggled on.
     *
     * @param entry ComparableEntry
     * @return boolean
     */

    public boolean suitableUCAC3dsf( ComparableEntry entry ){

    	boolean do_dsf_check=false;

        try{
            // The toggle is read from the configuration on every call, once per entry. If the
            // property cannot be read, the check stays off and the entry passes.
            if(SurveyDefCfg.getProperty(
                    PROPERTY_TOGGLE_CHECK_UCAC3_DOUBLE).equalsIgnoreCase("true")
                || SurveyDefCfg.getProperty(
                    PROPERTY_TOGGLE_CHECK_UCAC3_DOUBLE).equalsIgnoreCase("yes")){
                do_dsf_check=true;
            }else{
                do_dsf_check=false;
            }
        }catch(IOException ioe){
            System.out.println("Could not get property "
                    +PROPERTY_TOGGLE_CHECK_UCAC3_DOUBLE
                    +" from sadt.cfg file. Setting ucac3_dsf to "
                    +do_dsf_check);
        }

        //Set variable to no-dsf and modify when needed
        int no_dsf=ComparableEntry.UCAC3_DSF_NOTSET;
        boolean check_dsf = false;

        // Now check if DS flag has been entered in the UCAC3 catalog
        if(entry.dsf == no_dsf) {
            // -999 marks a flag that is absent from the catalog, and it is accepted like a valid
            // value.
            check_dsf = true;
        }
        else if(entry.dsf == ComparableEntry.UCAC3_DSF_SINGLESTAR){ //It has a value of 0
            // Only 0 and the absent marker pass. Any other value is rejected while the check is
            // on.
            check_dsf =true;
        }

        /*Check if the test is toggled on i.e. applied*/
        if(do_dsf_check){
            if(!check_dsf){
                entry.comments+= "UCAC3 Double star flag not 0, object rejected. ";
                if(PrintRejOthStarsOnOff && entry.inRange)System.out.println(entry.toShortString()
                  +" "+entry.mag+" -rejected: UCAC3_double "+entry.dsf);
            }
            else{
                if(PrintAccStarsStageOnOff && entry.inRange)System.out.println(
                   entry.info+" test passed: UCAC3 double star flag= 0 (OK) or "
                    + no_dsf +" (not present). double star flag= "+entry.dsf );
            }
        }else{
            //If the test is toggled off
            check_dsf = true;
            // Printed on every call while the check is off, once per entry checked.
            System.out.println("UCAC3 Double -check skipped ");
        }


        return check_dsf;
    } //end suitableUCAC3dsf

    /**
     * Checks the UCAC3 object type, if that check is toggled on.
     *
     * @param entry ComparableEntry
     * @return boolean
     */

    public boolean suitableUCAC3type( ComparableEntry entry ){

    	boolean do_type_check=false;
        try{
            if(SurveyDefCfg.getProperty(
                PROPERTY_TOGGLE_CHECK_UCAC3_TYPE).equalsIgnoreCase("true")
                || SurveyDefCfg.getProperty(
                 PROPERTY_TOGGLE_CHECK_UCAC3_TYPE).equalsIgnoreCase("yes")){
                do_type_check=true;
            }else{
                do_type_check=false;
            }
        }catch(IOException ioe){
            System.out.println("Could not get property "
                    +PROPERTY_TOGGLE_CHECK_UCAC3_TYPE
                    +" from sadt.cfg file. Setting ucac3_type to "
                    +do_type_check);
        }


        //Set boolean variable for checking the type
        boolean check_type = false;

        //Set variable to no-type value and modify when needed
        int no_type = ComparableEntry.UCAC3_TYPE_NOTSET;
        int singlestar =1;
        int singlestar_forcedconv = 0;

       // Now check if Object type has been entered in the UCAC3 catalog
        if(entry.type == no_type){
            // Accepted types are 1, 0 and the absent marker -999. All other values fail when the
            // check is on.
            check_type = true;
        }else if(entry.type == singlestar) {  //Object type has single star entry
            check_type =true;
        }
        else if(entry.type == singlestar_forcedconv){   //Object type has forced convergence with use of SExtractor
            check_type =true;
        }


        /*Check if test is toggle on i.e. applied */
        if(do_type_check){
            if(!check_type){
                entry.comments+= "UCAC3 Object Type not single star, object rejected. ";
                if(PrintRejOthStarsOnOff && entry.inRange)System.out.println(entry.toShortString()
                    +" "+entry.mag+" - rejected: UCAC3_type "+entry.type);
            }
            else{
                if(PrintAccStarsStageOnOff && entry.inRange)System.out.println(entry.info+
                " test passed: UCAC3 type=  "
                  + singlestar + " or "+singlestar_forcedconv+ " (OK) or "
                  +no_type + " (not present). type= "+entry.type);
            }
        }
        else{
            check_type = true;
            System.out.println("UCAC3 Type -check skipped ");
        }

        return check_type;
    }//end suitableUCAC3type

    /**
     * Checks the UCAC3 2MASS id, if that check is toggled on.
     *
     * @param entry ComparableEntry
     * @return boolean
     */

    public boolean suitableUCAC32massid( ComparableEntry entry ){

    	boolean do_twomassid_check=false;
        try{
            if(SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_UCAC3_2MASSID).equalsIgnoreCase("true")
                 || SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_UCAC3_2MASSID).equalsIgnoreCase("yes")){
                do_twomassid_check=true;
            }else{
                do_twomassid_check=false;
            }
        }catch(IOException ioe){
            System.out.println("Could not get property "
                  +PROPERTY_TOGGLE_CHECK_UCAC3_2MASSID
                  +" from sadt.cfg file. Setting ucac3_2massid to "
                  +do_twomassid_check);
        }

        //Value the entry has if no 2MASS id is present
        int no_id_2mass=ComparableEntry.UCAC3_TWOMASSID_NOTSET;
        boolean check_massid = false;

        // Now check if 2MASS id has been entered in the UCAC3 catalog
        if(entry.twomassid== no_id_2mass) {
            // A 2MASS id must be positive or absent. Zero and negative values other than -999
            // fail.
            check_massid = true;
        }else if(entry.twomassid > 0){  //2MASS id present
            check_massid =true;
        }

        if(do_twomassid_check){
            if(!check_massid){
                entry.comments+= "No UCAC3 id2MASS, object rejected. ";
                if(PrintRejOthStarsOnOff && entry.inRange)System.out.println(entry.toShortString()
                  +" "+entry.mag+" - rejected: UCAC3_id2MASS "+entry.twomassid);
            }
            else{
                if(PrintAccStarsStageOnOff && entry.inRange)System.out.println(entry.info+
                  " test passed: UCAC3 id2MASS > 0 (OK) or "
                  + no_id_2mass + " (not present). id2MASS= "+entry.twomassid);
            }
        }
        else{
            check_massid = true;
            System.out.println("UCAC3 2MASSid -check skipped ");
        }

        return check_massid;
    } //end suitableUCAC32massid

    /**
     * Checks the UCAC3 count of CCD images (nu1), if that check is toggled on.
     *
     * @param entry ComparableEntry
     * @return boolean
     */
    
    public boolean suitableUCAC32nu1( ComparableEntry entry ){

    	boolean do_nu1_check = false;

        try{
            if(SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_UCAC3_NU1).equalsIgnoreCase("true")
                 || SurveyDefCfg.getProperty(
                 PROPERTY_TOGGLE_CHECK_UCAC3_NU1).equalsIgnoreCase("yes")){
                do_nu1_check=true;
            }else{
                do_nu1_check=false;
            }
        }catch(IOException ioe){
            System.out.println("Could not get property "
                  +PROPERTY_TOGGLE_CHECK_UCAC3_NU1
                  +" from sadt.cfg file. Setting ucac3_nu1 to "
                 +do_nu1_check);
        }

        //Value the entry has if the count of observations is not present
        int no_nu1 = ComparableEntry.UCAC3_NU1_NOTSET;
        boolean check_nu1=false;
        

        // Now check if Count of observations has been entered in the UCAC3 catalog
        if(entry.nu1== no_nu1) {
            // The image count must be positive or absent. Zero and negative values other than -999
            // fail.
            check_nu1 = true;
        }else if(entry.nu1 > 0){  //Count of observations has value > 0
            check_nu1 =true;
        }


        if(do_nu1_check){
            if(!check_nu1){
                entry.comments+= "No UCAC3 nu1, object rejected. ";
                if(PrintRejOthStarsOnOff && entry.inRange)System.out.println(entry.toShortString()
                    +" "+entry.mag+" - rejected: UCAC3_nu1 "+entry.nu1);
            }
            else{
                if(PrintAccStarsStageOnOff && entry.inRange)System.out.println(entry.info+
                  " test passed: UCAC3 nu1 (Numb of CCD images used for this star) either: > 0 (OK) or "
                  + no_nu1 + " (not present). nu1= "+entry.nu1);
            }
        }
        else{
            check_nu1 = true;
            System.out.println("UCAC3 nu1 -check skipped ");
        }

        return check_nu1;
    } //end suitableUCAC32nu1

    /**
     * Checks the UCAC3 SuperCosmos star/galaxy classification flag (clbl), if
     * that check is toggled on.
     *
     * @param entry ComparableEntry
     * @return boolean
     */
    
    public boolean suitableUCAC32clbl( ComparableEntry entry ){

    	boolean do_clbl_check = false;

        try{
            if(SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_UCAC3_CLBL).equalsIgnoreCase("true")
                 || SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_UCAC3_CLBL).equalsIgnoreCase("yes")){
                do_clbl_check=true;
            }else{
                do_clbl_check=false;
            }
        }catch(IOException ioe){
            System.out.println("Could not get property "
                  +PROPERTY_TOGGLE_CHECK_UCAC3_CLBL
                  +" from sadt.cfg file. Setting ucac3_clbl to "
                  +do_clbl_check);
        }

        //Value the entry has if the flag is not present
        int no_clbl = ComparableEntry.UCAC3_CLBL_NOTSET;
        boolean check_clbl =false;

        // Now check if SuperCosmos str/galaxy classif./quality flag has been entered in the UCAC3 catalog
        if(entry.clbl== no_clbl) {
            // Only a flag of 2 or the absent marker passes.
            check_clbl = true;
        }else if(entry.clbl == 2){  //flag value accepted as a star
            check_clbl =true;
        }


        if(do_clbl_check){
            if(!check_clbl){
                entry.comments+= "No UCAC3 clbl, object rejected. ";
                if(PrintRejOthStarsOnOff && entry.inRange)System.out.println(entry.toShortString()
                    +" "+entry.mag+" - rejected: UCAC3_clbl "+entry.clbl);
            }
            else{
                if(PrintAccStarsStageOnOff && entry.inRange)System.out.println(entry.info+
                  " test passed: UCAC3 clbl (SuperCosmos str/galaxy classif./quality flag)= 2 (OK) or "
                  + no_clbl + " (not present). clbl= "+entry.clbl);
            }
        }
        else{
            check_clbl = true;
            System.out.println("UCAC3 clbl -check skipped ");
        }

        return check_clbl;
    }  //end suitableUCAC32clbl

    /**
     * Checks the UCAC3 LEDA galaxy match flag, if that check is toggled on.
     *
     * @param entry ComparableEntry
     * @return boolean
     */
    
    public boolean suitableUCAC32leda( ComparableEntry entry ){

        boolean do_leda_check = false;

        try{
            if(SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_UCAC3_LEDA).equalsIgnoreCase("true")
                 || SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_UCAC3_LEDA).equalsIgnoreCase("yes")){
                do_leda_check=true;
            }else{
                do_leda_check=false;
            }
        }catch(IOException ioe){
            System.out.println("Could not get property "
                  +PROPERTY_TOGGLE_CHECK_UCAC3_LEDA
                  +" from sadt.cfg file. Setting ucac3_leda to "
                  +do_leda_check);
        }
        //Value the entry has if the flag is not present
        int no_leda = ComparableEntry.UCAC3_LEDA_NOTSET;
        boolean check_leda =false;

           // Now check if LEDA galaxy match flag has been entered  in the UCAC3 catalog
        if(entry.leda== no_leda) {
            // Only 0, meaning no LEDA match, or the absent marker passes.
            check_leda = true;
        }else if(entry.leda == 0){  //no LEDA galaxy match
            check_leda =true;
        }


        if(do_leda_check){
            if(!check_leda){
                entry.comments+= "UCAC3 leda (LEDA galaxy match flag) not 0, object rejected as a galaxy. ";
                if(PrintRejOthStarsOnOff && entry.inRange)System.out.println(entry.toShortString()
                  +" "+entry.mag+" - rejected: UCAC3_leda (LEDA galaxy match flag)"
                  +entry.leda+" object rejected as a galaxy");
            }
            else{
                if(PrintAccStarsStageOnOff && entry.inRange)System.out.println(entry.info+
                  " test passed: UCAC3 leda (LEDA galaxy match flag)= 0 (OK) or "
                  + no_leda + " (not present). leda= "+entry.leda);
            }
        }
        else{
            check_leda = true;
            System.out.println("UCAC3 leda -check skipped ");
        }

        return check_leda;
    }  //end suitableUCAC32leda

    /**
     * This method checks the star/galaxy classification of GSC2, if that
     * check is toggled on.
     *
     * @param entry ComparableEntry The object to be checked.
     *
     * @return boolean This method will return false if the check is on and
     * the classification is neither 0 nor missing.
     */


   public boolean suitableGSC2Classification( ComparableEntry entry ){
    	boolean do_classification_check=false;

        try{
            if(SurveyDefCfg.getProperty(
                PROPERTY_TOGGLE_CHECK_GSC2_CLASS).equalsIgnoreCase("true")
                 || SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_GSC2_CLASS).equalsIgnoreCase("yes")){
                do_classification_check=true;
            }else{
                do_classification_check=false;
            }
        }catch(IOException ioe){
            System.out.println("Could not get property "
                  +PROPERTY_TOGGLE_CHECK_GSC2_CLASS
                  +" from sadt.cfg file. Setting gsc2_class to "
                  +do_classification_check);
        }

        int no_classification = ComparableEntry.GSC2_CLASSIFICATION_NOTSET; //value the object has if its classification has not be set
        boolean check_classification =false;

        // Only 0 or the absent marker passes.
        if(entry.classification == no_classification) {
            check_classification = true;
        }else if(entry.classification == ComparableEntry.GSC2_CLASSIFICATION_STAR){  //GSC2 classification value for 'star' is 0
            check_classification =true;
        }


        if(do_classification_check){
            if(!check_classification){
                entry.comments+= "Unsuitable classification, object rejected. ";
                if(PrintRejOthStarsOnOff && entry.inRange)System.out.println(entry.toShortString()
                    +" "+entry.mag+" -rejected: GSC2classification= "+entry.classification);
            }
            else{
                if(PrintAccStarsStageOnOff && entry.inRange)System.out.println(entry.info+
                  " test passed: GSC2 classification= "
                  + ComparableEntry.GSC2_CLASSIFICATION_STAR + " stellar (OK) or "
                  + no_classification + " (not present). GSC2 classification= "+entry.classification);
            }
        }
        else{
            check_classification = true;
            System.out.println("GSC2 classification -check skipped ");
        }

        return check_classification;
    } //end suitableGSC2Classification

    /**
     * This method checks the ellipticity of GSC2 objects, if that check is
     * toggled on.
     *
     * @param entry ComparableEntry The object to be checked.
     *
     * @return boolean This method will return false if the check is on and
     * the ellipticity is above the maximum ellipticity.
     */

    public boolean suitableGSC2Ellipticity( ComparableEntry entry ){

    	boolean do_ellipticity_check=false;

        try{
            if(SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_GSC2_ELLIPTICITY).equalsIgnoreCase("true")
                 || SurveyDefCfg.getProperty(PROPERTY_TOGGLE_CHECK_GSC2_ELLIPTICITY).equalsIgnoreCase("yes")){
                do_ellipticity_check=true;
            }else{
                do_ellipticity_check=false;
            }
        }catch(IOException ioe){
            System.out.println("Could not get property "
                  +PROPERTY_TOGGLE_CHECK_GSC2_ELLIPTICITY
                  +" from sadt.cfg file. Setting gsc2_ell to "
                  +do_ellipticity_check);
        }

        // The marker is held as a double and compared exactly with the stored value, so only
        // -999.0 itself counts as absent.
        double no_ellipticity = ComparableEntry.GSC2_ELLIPTICITY_NOTSET;
        boolean check_ellipticity =false;

        //Accept a missing ellipticity or one within the maximum
        if(entry.eccentricity == no_ellipticity) {
            check_ellipticity = true;
        }else if(entry.eccentricity <= _maxEllipticity){  //Acceptable value range for the eccentricity
             check_ellipticity =true;
        }

        if(do_ellipticity_check){
            if(!check_ellipticity){
                entry.comments+= "Unsuitable ellipticity, object rejected. ";
                if(PrintRejOthStarsOnOff && entry.inRange)System.out.println(entry.toShortString()
                  +" "+entry.mag+" -rejected: GSC2ellipticity= "+entry.eccentricity);
            }
            else{
                if(PrintAccStarsStageOnOff && entry.inRange)System.out.println(entry.info+
                  " test passed: GSC2 ellipticity < "
                  + _maxEllipticity + " (OK) or "
                  + no_ellipticity + " (not present). GSC2 ecllipticity= "+entry.eccentricity);
            }
        }
        else{
            check_ellipticity = true;
            System.out.println("GSC2 ellipticity -check skipped ");
        }

        return check_ellipticity;
    }  //end suitableGSC2Ellipticity

    /**
     * This method determines whether the object has a valid set of proper
     * motion values for performing the proper motion correction. If so, it
     * performs the proper motion correction from the catalog epoch to the
     * epoch of observation, with zero parallax and radial velocity.
     *
     * @param entry ComparableEntry The object to be checked.
     *
     * @return boolean This method will returns true if either the proper motion
     * correction has been carried out or if the star has not been proper motion 
     * corrected.
     */
    public boolean doPmCorrection( ComparableEntry entry ){

        // Check that you have the RA and DEC on the tangent plane and the Proper Motions
        // If so, carry out the proper motion correction.
        if ((entry.raPm != ComparableEntry.PM_RA_NOTSET && entry.decPm != ComparableEntry.PM_DEC_NOTSET)
                &&  ( entry.raPm != ComparableEntry.PM_RA_NOTSET && entry.decPm != ComparableEntry.PM_DEC_NOTSET ) &&
                !(entry.raPm == 0 &&entry.decPm ==0)){

            // Both errors at 0.0 are treated as having no error information, so no correction is
            // made. If only one error is 0.0, the significance test still runs.
            if(!(entry.raPmErr ==0.0 && entry.decPmErr ==0.0)){ //default error values that cataloges sometimes have for some stars!
                //check that proper motion is above the error levels
                double pm = Math.sqrt( entry.raPm*entry.raPm + entry.decPm*entry.decPm );
                // This is the error of the total proper motion, with each component's error
                // weighted by that component. pm is non-zero here because the outer test excludes
                // both rates being zero, so the division is defined. For example, raPm 30 and
                // decPm 40 give pm 50. Errors of 2 and 2 give sqrt(900*4 + 1600*4)/50 = 100/50 =
                // 2.
                double dpm = Math.sqrt( entry.raPm*entry.raPm* entry.raPmErr*entry.raPmErr +
                                            entry.decPm*entry.decPm* entry.decPmErr*entry.decPmErr )/pm;
                // The correction is applied when pm is at least _minPmErrorRatio times dpm. With
                // the ratio at 5 and pm 50, errors of 10 give dpm 10 and the star is corrected,
                // because 50 < 50 is false. Errors of 11 give dpm 11, and 50 < 55 leaves the
                // position unmoved.
                if(!((entry.raPm !=  ComparableEntry.PM_RA_NOTSET && entry.decPm !=  ComparableEntry.PM_DEC_NOTSET)
                    && ( entry.raPm !=  ComparableEntry.PM_RA_NOTSET &&
                         entry.decPm !=  ComparableEntry.PM_DEC_NOTSET )) ||
                    !(pm < _minPmErrorRatio*dpm))
                {
                    double[] outRa = new double[1];
                    double[] outDec = new double[1];
                    // Positions go from degrees to radians. The rates are divided by 3600000,
                    // taking milliarcseconds to degrees, and then converted to radians. Parallax
                    // and radial velocity are passed as 0, so only the proper motion moves the
                    // star.
                    slaPm( entry.x*(Math.PI/180) ,entry.y*(Math.PI/180),(entry.raPm/3600000)*(Math.PI/180),
                                      (entry.decPm /3600000)*(Math.PI/180), 0, 0, EpochCatalog, EpochObserve,
                                      outRa, outDec);
                    // The outputs come back in radians and are turned into degrees for x and y.
                    entry.x=outRa[0]*(180/Math.PI);
                    entry.y=outDec[0]*(180/Math.PI);
                    entry.epoch=EpochObserve;
                    // Zeroing both rates after correcting means a second call on the same entry
                    // takes the "both 0.0" branch, so the correction is never applied twice to one
                    // entry.
                    entry.raPm=0.0;
                    entry.decPm=0.0;
                    entry.comments=entry.comments+ " from "+EpochCatalog+" to "+EpochObserve+". " ;
                    if(PrintAccStarsStageOnOff)System.out.println(entry.toShortString()+" "+entry.mag+
                        "        -accepted: pm corrected");
                }
                else{
                    entry.comments = entry.comments+ " No PM correction - PM & PMErr exist but not significant enough to use.";
                    if(PrintProperMotionOnOff & entry.inRange)System.out.println(entry.toShortString()+" "+entry.mag+
                        " Proper Motion & its Errors both exist but PM not significant enough to use.");
                }
            }
            else{
                entry.comments = entry.comments+ " No PM correction - PMs or PMErrs both 0.0";
                if(PrintProperMotionOnOff & entry.inRange)System.out.println(entry.toShortString()+" "+entry.mag+
                    " Proper Motion or its Errors both 0.0 or don't exist");
            }

        }
        else{
            // Reached when either rate is the -999 marker or both rates are 0. An entry already
            // corrected by an earlier call also ends here.
            entry.comments = entry.comments+ " No PM correction - PMs or PMErrs both 0.0";
            if(PrintProperMotionOnOff & entry.inRange)System.out.println(entry.toShortString()+" "+entry.mag+
                " Proper Motion or its Errors both 0.0 or don't exist");
        }
        // Always true, whether or not the position was moved.
        return true;
    } //doPmCorrection

    /**
     * Performs a proper motion correction on the given position.
     *
     * @param ra
     * @param dec
     * @param raRate
     * @param decRate
     * @param parallax
     * @param radialVelocity
     * @param epochFrom
     * @param epochTo
     * @param outRa corrected right ascension in radians.
     * @param outDec corrected declination in radians.
     * 
     */
    public static void slaPm(double ra, double dec, double raRate, double decRate,
            double parallax, double radialVelocity, double epochFrom, double epochTo,
                        double[] outRa, double[] outDec)
    {
        double radialVelocityFactor = 1.022712169831181e-06;

        double[] velocity = new double[3];
        double[] r0 = new double[3];

        double[] position = SphericalGeometry.sphericalToCartesian(ra, dec);

        // With parallax or radial velocity at zero, as doPmCorrection passes them, v is 0 and the
        // radial terms drop out.
        double v = radialVelocityFactor * radialVelocity * parallax;


        // These are the time derivatives of the unit vector (cos dec cos ra, cos dec sin ra, sin
        // dec). raRate is the rate of change of RA itself, not scaled by cos dec.
        velocity[0] = - raRate*position[1] - decRate*Math.cos(ra)*Math.sin(dec) + v*position[0];
        velocity[1] =   raRate*position[0] - decRate*Math.sin(ra)*Math.sin(dec) + v*position[1];
        velocity[2] =                      + decRate*Math.cos(dec)              + v*position[2];

        // t must be in the same time unit as the rates. Equal epochs give t = 0 and leave the
        // position unchanged.
        double t = epochTo - epochFrom;

        // A straight linear step along the velocity. The vector is not rescaled to unit length
        // here.
        for(int j = 0; j < 3; j++){
            position[j] = position[j] + t*velocity[j];
        }

        double[] coord = SphericalGeometry.cartesianToSpherical(position[0], position[1], position[2]);

        // outRa and outDec must each have at least one element, because only index 0 is written.
        outRa[0] = coord[0];
        outDec[0] = coord[1];

        // Java's % keeps the sign of the dividend, so a negative RA stays negative after this
        // step.
        outRa[0] = outRa[0]%(2.0*Math.PI);

        // Negative results are shifted into 0 to 2*PI. For example, -0.1 becomes 2*PI - 0.1, about
        // 6.18.
        outRa[0] = outRa[0] >= 0.0? outRa[0] : (2.0*Math.PI) + outRa[0];

    }



} //End GuideStarValidation class
