/*
 * Holds the column-name constants for the parapps table, each TABLE plus a suffix, with DB_TYPE
 * set to Database.DBGEN.
 */
package delta.it.jcometapp.db.generali;

import delta.it.jcometapp.db.Database;

//========================================================================================
//TABELLA: parapps

public class Parapps {

	public  static final String TABLE            			= "parapps"          ;
	/**
	 * Accessi declares the same _utente and _applic suffixes, but the table prefix keeps
	 * "parapps_utente" distinct from "accessi_utente" when both tables appear in one query.
	 */
	public  static final String UTENTE         				= TABLE + "_utente"					;
	public  static final String APPLIC       				= TABLE + "_applic"				 	;
	public  static final String PATHFILE         			= TABLE + "_pathfile"                	 ;
	public  static final String LISTMODE     	    		= TABLE + "_listmode"      			   ;
 	public  static final String APPORDER 	         		= TABLE + "_apporder"	                ;
	public  static final String ARCFOLDER 	         		= TABLE + "_arcfolder"	              ;
	public  static final String DEFCOLRIC	     		 	= TABLE + "_defcolric"      	  		;
	public  static final String DIVIDERPOS		     		= TABLE + "_dividerpos"         		;
	public  static final String FLUSSO		     	   		= TABLE + "_flusso"     	       	 	    ;
 	public  static final String LAYOUT		     	   		= TABLE + "_layout"     	       	 	    ;  	 
	public  static final String APPINIT	     				= TABLE + "_appinit"             		  ;
 	/**
 	 * The four dlg columns (DLGDIMW, DLGDIMH, DLGPOSX, DLGPOSY) are only names here; their units
 	 * and value ranges are not set in this class.
 	 */
 	public  static final String DLGDIMW               		= TABLE + "_dlgdimw" 	             ;
 	public  static final String DLGDIMH                		= TABLE + "_dlgdimh"   	          ;
 	public  static final String DLGPOSX 		            = TABLE + "_dlgposx"	              ;
 	public  static final String DLGPOSY		            	= TABLE + "_dlgposy"		           ;  	  	 	 
   	
   	public  static int DB_TYPE = Database.DBGEN;

}
