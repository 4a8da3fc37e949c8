/*
 * Static constants naming the commen table, its five columns and seven int type codes; nothing is
 * stored or computed.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Commen {
	public static int DB_TYPE = Database.DBAZI;
	/**
	 * The codes run from 0 to 6. TYPE_CLI is 1 and TYPE_FOR is 2 here, unlike 0 and 1 in Clifor
	 * and Effett.
	 */
	public static final int TYPE_GEN = 0;
	public static final int TYPE_CLI = 1;
	public static final int TYPE_FOR = 2;
	public static final int TYPE_PRO = 3;
	public static final int TYPE_DOC = 4;
	public static final int TYPE_EMAIL = 5;
	public static final int TYPE_EMAILAPP = 6;
	
	public static final String TABLE = "commen";
	public static final String CODE = "commen_code";
	public static final String TYPE = "commen_type";
	public static final String CODETYPE = "commen_codetype";
	public static final String DESCRIPT = "commen_descript";
	public static final String TESTO = "commen_testo";

}
