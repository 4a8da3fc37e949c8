/*
 * Holds the column names of the utenti table as constants derived from TABLE, along with int codes
 * for the chatnotif and menutype columns, the number MAXAPPS_DEF, and DB_TYPE set to
 * Database.DBGEN. Lockrec reads the current user's name from Globs.UTENTE using NAME as the key,
 * so renaming that column here also changes the key Lockrec looks up.
 */
package delta.it.jcometapp.db.generali;

import delta.it.jcometapp.db.Database;

//========================================================================================
//TABELLA: utenti

public class Utenti {

	public  static final String TABLE            			= "utenti"          ;
	/**
	 * This reads "utenti_name"; Lockrec.setLockRecord passes it to Globs.UTENTE.getString to fill
	 * the user column of a lock row.
	 */
	public  static final String NAME         				= TABLE + "_name"					   ;
	public  static final String PASSWORD       				= TABLE + "_password"				   ;  
	public  static final String PRINTAGG         			= TABLE + "_printagg"				   ;
	public  static final String PASSDATE         			= TABLE + "_passdate"				   ;
	public  static final String PASSCOMPLEX      			= TABLE + "_passcomplex"			   ; 
	public  static final String DBAZIENDA        			= TABLE + "_dbazienda"				   ; 
	public  static final String APPINIT      				= TABLE + "_appinit"                   ;
	public  static final String MENU         				= TABLE + "_menu"				   ;
 	public  static final String LANGUAGE 	         		= TABLE + "_language"		        ;
 	public  static final String CODAGE 	  	         		= TABLE + "_codage"		         ;
	public  static final String EMAIL 	         	  		= TABLE + "_email"              ;
	public  static final String FIRMAFILE 	         		= TABLE + "_firmafile"	         ;  	  
	public  static final String FIRMANAME 	         		= TABLE + "_firmaname"	         ;
 	public  static final String DESCRIPT 	         		= TABLE + "_descript"	         ;
  	public  static final String ABIL    	         		= TABLE + "_abil"	             ;
  	public  static final String  OPERCASSA	         		= TABLE + "_opercassa"	         ;
  	public  static final String  GRUPPO     	         	= TABLE + "_gruppo"	             ;  	  
  	public  static final String  LOGABIL    	         	= TABLE + "_logabil"	          ;
  	public  static final String  WEBABIL    	         	= TABLE + "_webabil"	          ;  	
  	public  static final String  SMSABIL    	         	= TABLE + "_smsabil"	          ;
  	public  static final String  MENUFIRST    	        	= TABLE + "_menufirst"	         ;
  	public  static final String  MENULAST    	         	= TABLE + "_menulast"	          ;
  	public  static final String  PREFER    	         		= TABLE + "_prefer"	             ;  	
 	public  static final String  HOMETAB 	        		= TABLE + "_hometab"	         ; 
 	public  static final String  RICRAPID 	        	 	= TABLE + "_ricrapid"	          ;
 	public  static final String  MENUTYPE 	        		= TABLE + "_menutype"	          ;	
 	public  static final String  CHATNOTIF 	        		= TABLE + "_chatnotif" 	      ;
 	public  static final String  CHATSOUND 	        		= TABLE + "_chatsound" 	      ;	
  	/**
  	 * The CHATNOTIF_ and MENUTYPE_ codes both run from 0 to 2 and overlap in value, so a bare
  	 * number does not show which set it belongs to.
  	 */
  	public  static final int CHATNOTIF_NULL          =   0;
  	public  static final int CHATNOTIF_NOTIF         =   1;
 	public  static final int CHATNOTIF_POPUP         =   2;
 	public  static final int MENUTYPE_TREEFIX        =   0; 
  	public  static final int MENUTYPE_TREEHIDE       =   1;
 	public  static final int MENUTYPE_TENDINA        =   2; 	
 	/**
 	 * This is a plain int, 15, kept next to the MAXAPPS column name below; unlike the column
 	 * constants, it is not a string.
 	 */
 	public  static final int MAXAPPS_DEF       		 =  15; 	
 	
  	/**
  	 * It is declared after the int codes but built the same way, giving "utenti_maxapps".
  	 */
  	public  static final String  MAXAPPS 	        		= TABLE + "_maxapps" 	          ; 

 		
	public  static int DB_TYPE = Database.DBGEN;

}
