/*
 * Holds the tabum table name, its three column names and a DB_TYPE that links the table to
 * Database.DBAZI.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Tabum {
	public static final String TABLE = "tabum";

	public static final String CODE           = "tabum_code";
	public static final String DESCRIPT       = "tabum_descript";
	public static final String NOTE           = "tabum_note";

	public static int DB_TYPE = Database.DBAZI;
}
