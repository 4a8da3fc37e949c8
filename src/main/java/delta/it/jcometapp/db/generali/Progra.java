/*
 * Holds the column names of the progra table as constants derived from TABLE, together with two
 * sets of integer codes: TYPE_ values 0 to 3 and a chain of PACKAGE_ values. Unlike most tables in
 * this package, the class has no DB_TYPE field.
 */
package delta.it.jcometapp.db.generali;

//========================================================================================
//TABELLA: progra

public class Progra {

	public  static final String TABLE            			= "progra"          ;
	public  static final String PROGRAM         			= TABLE + "_program"				   ;
	public  static final String DESCRIPT       				= TABLE + "_descript"			   ;
	public  static final String PASSWORD         			= TABLE + "_password"	         ;
	public  static final String INFO         				= TABLE + "_info"		        ;
 	public  static final String ABILINFO 	         		= TABLE + "_abilinfo"		        ;
	public  static final String TYPE         				= TABLE + "_type"	        	 ;	 
 	public  static final String LISTMODE 	         		= TABLE + "_listmode"	 		   ;
	public  static final String HELP	     			 	= TABLE + "_help"	         	;	 
 	public  static final String IDXTAB		     		 	= TABLE + "_idxtab"		        ; 
	public  static final String PARAMS			     		= TABLE + "_params"              ;
	public  static final String PACKAGE  					= TABLE + "_package"             ;
	public  static final String FINDMODE  					= TABLE + "_findmode"            ; 
	public  static final String SEARCHADV     				= TABLE + "_searchadv"           ;
	public  static final String LISTHIDE     				= TABLE + "_listhide"            ;	
	public  static final String PERSONALIZZ  				= TABLE + "_personalizz"         ;	
	public  static final String PATHIMG  					= TABLE + "_pathimg"   	  	     ;
	
	/**
	 * APPLIC and VERSION stand apart from the block above but follow the same TABLE-prefix
	 * pattern, so VERSION reads "progra_version".
	 */
	public  static final String APPLIC  		      		= TABLE + "_applic"     	  	     ;
	public  static final String VERSION  		      		= TABLE + "_version"     	  	     ;
	
	/**
	 * These are four plain int codes, 0 to 3, with no gaps.
	 */
	public  static final int TYPE_A	            			= 0;
	public  static final int TYPE_C	            			= 1;
	public  static final int TYPE_T	            			= 2;
	public  static final int TYPE_F	            			= 3;
	
	 
	/**
	 * Each code is the previous one plus 1, so PACKAGE_BASE is 1, PACKAGE_CONTABILITA is 3 and
	 * PACKAGE_MACELLAZIONE is 12. Inserting a new entry in the middle shifts every later value and
	 * changes the meaning of any number already stored or compared.
	 */
	public  static final int PACKAGE_NULL                  = 0;
	public  static final int PACKAGE_BASE                  = PACKAGE_NULL        + 1;
	public  static final int PACKAGE_UTILITY               = PACKAGE_BASE        + 1;
	public  static final int PACKAGE_CONTABILITA           = PACKAGE_UTILITY     + 1;
	public  static final int PACKAGE_MAGAZZINO             = PACKAGE_CONTABILITA + 1;
	public  static final int PACKAGE_EFFETTI	           = PACKAGE_MAGAZZINO   + 1; 
	public  static final int PACKAGE_PROVVIGIONI           = PACKAGE_EFFETTI     + 1;
	public  static final int PACKAGE_ACQUISTI	 	       = PACKAGE_PROVVIGIONI + 1;
	public  static final int PACKAGE_VENDITE	           = PACKAGE_ACQUISTI    + 1;
	public  static final int PACKAGE_PRODUZIONE	           = PACKAGE_VENDITE     + 1;
	public  static final int PACKAGE_CESPITI	           = PACKAGE_PRODUZIONE  + 1;
	public  static final int PACKAGE_CENTRICOSTO           = PACKAGE_CESPITI     + 1; 
	/**
	 * Appending a new code after this line as PACKAGE_MACELLAZIONE + 1 gives 13 and leaves all
	 * existing values unchanged.
	 */
	public  static final int PACKAGE_MACELLAZIONE          = PACKAGE_CENTRICOSTO + 1;

}
