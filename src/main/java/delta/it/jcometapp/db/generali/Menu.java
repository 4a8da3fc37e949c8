/*
 * Holds the column names of the menu table, each TABLE plus a suffix such as "menu_parent", with
 * DB_TYPE set to Database.DBGEN.
 */
package delta.it.jcometapp.db.generali;

import delta.it.jcometapp.db.Database;

//========================================================================================
//TABELLA: menu

public class Menu {

	public  static final String TABLE            			= "menu"          ;
	public  static final String CODE         				= TABLE + "_code"			   ;
	public  static final String PROGR     					= TABLE + "_progr"			;
	public  static final String NAME       				    = TABLE + "_name"			   ;
	/**
	 * PARENT, CODE and PROGR are plain names here; nothing in this class links rows to parents or
	 * orders them.
	 */
	public  static final String PARENT     					= TABLE + "_parent"				      ;
	public  static final String ABIL       				    = TABLE + "_abil"			   ;
	public  static final String PERSONALIZZ  				= TABLE + "_personalizz"       ;

	public  static int DB_TYPE = Database.DBGEN;

}
