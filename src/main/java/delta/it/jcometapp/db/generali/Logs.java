/*
 * Names the columns of the log table as constants derived from TABLE, plus a one-character
 * separator and integer codes for the values of the type column.
 */
package delta.it.jcometapp.db.generali;

import delta.it.jcometapp.db.Database;

//========================================================================================
//TABELLA: log

public class Logs {

	/**
	 * This is the only class in the package whose TABLE differs from its class name, so its
	 * columns carry the "log_" prefix; for example, DATI reads "log_dati".
	 */
	public  static final String TABLE            			= "log";
	public  static final String ID            			    = TABLE + "_id"  					 ;
	public  static final String UTENTE         				= TABLE + "_utente"					 ;
	public  static final String APPLIC       				= TABLE + "_applic"					 ;
 	public  static final String TABLENAME		         	= TABLE + "_tablename"		    	 ;
	public  static final String DBNAME         				= TABLE + "_dbname"				 ;  
	public  static final String PERIODO   	         		= TABLE + "_periodo"		    	 ;     	 
	public  static final String TYPE         	         	= TABLE + "_type"		    	 ;
	public  static final String DATI 	         	      	= TABLE + "_dati"		    		 ;

	public  static final String SEP_DATA 	         	    = "~"								 ;    	  
	
	/**
	 * These codes run from 0 to 6 without gaps. They are boxed Integer objects, so compare them
	 * with equals rather than ==.
	 */
	public  static final Integer TYPE_INSERT             	= 0	 ;
	public  static final Integer TYPE_UPDATE             	= 1  ;
	public  static final Integer TYPE_DELETE      		 	= 2	 ;
	public  static final Integer TYPE_PRINT	     	     	= 3	 ;
	public  static final Integer TYPE_ERROR      		 	= 4	 ;
	public  static final Integer TYPE_RESTORE  		     	= 5	 ;
	public  static final Integer TYPE_PROCED      		 	= 6	 ;
 
	public  static int DB_TYPE = Database.DBGEN;
	
}
