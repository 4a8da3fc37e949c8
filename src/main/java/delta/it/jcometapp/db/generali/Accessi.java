/*
 * Holds the column names of one table as string constants, each built by appending a suffix to
 * TABLE, so that SQL text elsewhere can name columns without spelling them out. The class has no
 * behaviour of its own: callers concatenate these names into queries, and DB_TYPE records which
 * database the table belongs to.
 */
package delta.it.jcometapp.db.generali;

import delta.it.jcometapp.db.Database;

//========================================================================================
//TABELLA: accessi

public class Accessi {

	/**
	 * Every column constant below is this value plus an underscore and a suffix, so UTENTE reads
	 * "accessi_utente", and renaming the table here renames every column at once.
	 */
	public  static final String TABLE            			= "accessi"             ;
	/**
	 * Parapps, Lockrec and Logs declare the same _utente and _applic suffixes, but the table
	 * prefix keeps the names apart, so "accessi_utente" never clashes with "parapps_utente" in a
	 * joined query.
	 */
	public  static final String UTENTE         				= TABLE + "_utente"				   ;
	public  static final String APPLIC       				= TABLE + "_applic"				   ;
 	public  static final String ACCESSO 	         		= TABLE + "_accesso"		        ;
	public  static final String MODIFICA 	         		= TABLE + "_modifica"		        ;
	public  static final String CANCELLAZIONE 	         	= TABLE + "_cancellazione"		    ;
	public  static final String INSERIMENTO 	         	= TABLE + "_inserimento"		    ;
 	public  static final String VISUALIZZAZIONE 	   		= TABLE + "_visualizzazione"        ;
 	public  static final String MULTICANC    	      		= TABLE + "_multicanc"            ;
 	public  static final String MULTIMODIF   	      		= TABLE + "_multimodif"           ;
 	public  static final String SENDEMAIL   	      		= TABLE + "_sendemail"            ;
	public  static final String EXPORT    	      			= TABLE + "_export"               ;
	public  static final String IMPORT    	      			= TABLE + "_import"               ;
 	public  static final String STAMPA    	          		= TABLE + "_stampa"               ;
 	public  static final String STAMPAEXP    	          	= TABLE + "_stampaexp"            ; 	  
	public  static final String PIANIFABIL  			    = TABLE + "_pianifabil"	  	      ;
	public  static final String PIANIFGIORN    	    		= TABLE + "_pianifgiorn"          ;
	public  static final String PIANIFINIZ1    				= TABLE + "_pianifiniz1"          ;
	public  static final String PIANIFFINE1   		    	= TABLE + "_pianiffine1"          ;
	public  static final String PIANIFINIZ2    				= TABLE + "_pianifiniz2"          ;			 
	public  static final String PIANIFFINE2    				= TABLE + "_pianiffine2"          ;		
	public  static final String ARCDOCDELETE    			= TABLE + "_arcdocdelete"         ;
	public  static final String ARCDOCINSERT    		  	= TABLE + "_arcdocinsert"         ;
	public  static final String ARCDOCVISUAL    	  		= TABLE + "_arcdocvisual"         ;
	public  static final String ARCFOLDDELETE   		    = TABLE + "_arcfolddelete"        ;
	public  static final String ARCFOLDINSERT    			= TABLE + "_arcfoldinsert"        ;
	public  static final String ARCFOLDRENAME    	  		= TABLE + "_arcfoldrename";       ;
	public  static final String DBAZI			     	  	= TABLE + "_dbazi";               ;
	public  static final String GRUPPO			     	  	= TABLE + "_gruppo";              ;
	
	/**
	 * This field is not final, so its value is read when it is used rather than fixed at build
	 * time. Lockrec, Logs, Menu, Parapps, Utenti and Utigroup set the same Database.DBGEN value.
	 */
	public  static int DB_TYPE = Database.DBGEN;
}
