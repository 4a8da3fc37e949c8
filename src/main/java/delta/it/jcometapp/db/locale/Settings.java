/*
 * Defines the local settings table as column-name constants, int codes for three integer options
 * and a CREATE TABLE statement keyed on _id alone. Every column is NOT NULL with a default, so a
 * row written with no values reads as empty text and option code 0.
 */
package delta.it.jcometapp.db.locale;

public class Settings {

	public static final String TABLE = "settings";
	
	//DATI
	public static final String ID 		  				= "_id";
	public static final String USER 	  				= "settings_user";
	public static final String PASS 	  				= "settings_pass";
	public static final String WEBURL 	  				= "settings_weburl";
	/**
	 * Defaults to 0, which is SCANBCTYPE_SCAN1D, when a row omits it. The two option columns below
	 * work the same way, with 0 codes ADDROWTYPE_NEW and TYPEINSDAT_MAN.
	 */
	public static final String SCANBCTYPE 	  			= "settings_scanbctype";
	public static final int SCANBCTYPE_SCAN1D			= 0;
	public static final int SCANBCTYPE_SCAN2D			= 1;
	public static final int SCANBCTYPE_CAMERA			= 2;
	public static final String ADDROWTYPE 	  			= "settings_addrowtype";
	public static final int ADDROWTYPE_NEW				= 0;
	public static final int ADDROWTYPE_SUM				= 1;
	public static final String TYPEINSDAT 	  			= "settings_typeinsdat";
	public static final int TYPEINSDAT_MAN				= 0;
	public static final int TYPEINSDAT_BARQTASELECT		= 1;
	public static final int TYPEINSDAT_BARQTAPREDEF		= 2;
	public static final String JCOMETUSER 	  			= "settings_jcometuser";
	
	//MAPPING TABELLA
	public static final String CREATE_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
			ID + " INTEGER NOT NULL DEFAULT 0, " +
			USER + " TEXT NOT NULL DEFAULT '', " +
			PASS + " TEXT NOT NULL DEFAULT '', " +
			WEBURL + " TEXT NOT NULL DEFAULT '', " +
			SCANBCTYPE + " INTEGER NOT NULL DEFAULT 0, " +
			ADDROWTYPE + " INTEGER NOT NULL DEFAULT 0, " +
			TYPEINSDAT + " INTEGER NOT NULL DEFAULT 0, " +
			JCOMETUSER + " TEXT NOT NULL DEFAULT '', " +
			"PRIMARY KEY (" + 
			ID + "));";

}
