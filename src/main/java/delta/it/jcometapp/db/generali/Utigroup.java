/*
 * Holds the column names of the utigroup table built from TABLE, three int codes for its type
 * column, and DB_TYPE set to Database.DBGEN.
 */
package delta.it.jcometapp.db.generali;

import delta.it.jcometapp.db.Database;

//========================================================================================
//TABELLA: utigroup

public class Utigroup {

	public  static final String TABLE            			= "utigroup"          ;
	public  static final String NAME         				= TABLE + "_name"			   ;
	public  static final String DESCRIPT       				= TABLE + "_descript"			   ;
	public  static final String TYPE         				= TABLE + "_type"				   ;

	/**
	 * These are consecutive codes 0, 1 and 2 for the type column.
	 */
	public  static final int TYPE_SUPERVIS	            = 0;
	public  static final int TYPE_AMMINIST	            = 1;
	public  static final int TYPE_GENERICO	            = 2;
	    
	public  static int DB_TYPE = Database.DBGEN;

}
