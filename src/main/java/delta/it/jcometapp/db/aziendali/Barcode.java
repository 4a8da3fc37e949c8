/*
 * Declares the name of the barcode table and its column names as string constants, plus DB_TYPE,
 * which ties the table to Database.DBAZI; the class holds no logic.
 */
package delta.it.jcometapp.db.aziendali;

import delta.it.jcometapp.db.Database;

public class Barcode {
	
	public static int DB_TYPE = Database.DBAZI;

	public static final String TABLE 			= "barcode";

	public static final String CODECOL 			= "barcode_codecol";
	public static final String CODETAG 			= "barcode_codetag";
	public static final String CODE 			= "barcode_code";
	public static final String BARCODE 			= "barcode_barcode";
	public static final String FORNABIT_1 		= "barcode_fornabit_1";
	public static final String FORNABIT_2 		= "barcode_fornabit_2";
	public static final String TYPE 			= "barcode_type";

}
