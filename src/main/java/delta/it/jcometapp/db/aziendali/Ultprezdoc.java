/*
 * Names the ultprezdoc table, its columns and the DB_TYPE that links it to Database.DBAZI. Each
 * row holds CLIFORTYPE, CLIFORCODE and PROCODE alongside one PREZZO and four numbered SCONTO
 * columns, and this class defines no code constants for CLIFORTYPE.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Ultprezdoc {
	public static final String TABLE = "ultprezdoc";

	public static final String CLIFORTYPE   = "ultprezdoc_clifortype";
	public static final String CLIFORCODE   = "ultprezdoc_cliforcode";
	public static final String PROCODE      = "ultprezdoc_procode";
	public static final String PREZZO       = "ultprezdoc_prezzo";
	public static final String SCONTO_1     = "ultprezdoc_sconto_1";
	public static final String SCONTO_2     = "ultprezdoc_sconto_2";
	public static final String SCONTO_3     = "ultprezdoc_sconto_3";
	public static final String SCONTO_4     = "ultprezdoc_sconto_4";

	public static int DB_TYPE = Database.DBAZI;
}
