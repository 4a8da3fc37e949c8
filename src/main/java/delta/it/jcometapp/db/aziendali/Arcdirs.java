/*
 * Declares the arcdirs table name and eight column names as constants, each being arcdirs_ plus a
 * suffix. DB_TYPE ties the table to Database.DBAZI.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Arcdirs {

	// Tipo Database
	public static int      DB_TYPE     = Database.DBAZI;

	// Nome Tabella
	public static final String  TABLE  = "arcdirs";

	// Elenco Colonne

	public static final String  IDFOLDER   = "arcdirs_idfolder";
	public static final String  NAME       = "arcdirs_name";
	public static final String  IDPARENT   = "arcdirs_idparent";
	/**
	 * Only the Java name is ORDER; the column string is arcdirs_order, so it does not clash with
	 * the SQL keyword.
	 */
	public static final String  ORDER      = "arcdirs_order";
	public static final String  DTCREAZ    = "arcdirs_dtcreaz";
	public static final String  UTCREAZ    = "arcdirs_utcreaz";
	public static final String  RIFMENU    = "arcdirs_rifmenu";
	public static final String  NOTE       = "arcdirs_note";

}
