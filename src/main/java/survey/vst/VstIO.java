/*
 * Supplies VST-specific fixed values to the inherited VistaIO code through protected getters: a
 * tile pattern prefix and a three-entry template directory setting.
 */
package survey.vst;

import survey.vista.VistaIO;

public class VstIO extends VistaIO
{
	private final static String TILE_PATTERN_PREFIX = "OCAM_";

	/**
	 * The three entries are, in order, a keyword name, a null middle entry and a path that still
	 * holds unexpanded $INS_ROOT and $INS_USER references.
	 */
	private final static String []REFSTARS_TPLFILE_DIRNAME =
	{
		"TPL.FILE.DIRNAME",
		null,
		"$INS_ROOT/$INS_USER/MISC/VST",
	};


	protected String getTilePatternPrefix()
	{
		return TILE_PATTERN_PREFIX;
	}


	protected String []getREFSTARS_TPLFILE_DIRNAME()
	{
		return REFSTARS_TPLFILE_DIRNAME;
	}
}
