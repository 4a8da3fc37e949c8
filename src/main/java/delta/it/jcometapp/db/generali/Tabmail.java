/*
 * Holds the column names of the tabmail table, built from TABLE, followed by numeric codes for the
 * imapauth and smtpauth columns. The SMTP codes are defined as the IMAP ones, so both columns
 * share one set of values from 0 to 3. No DB_TYPE is declared here.
 */
package delta.it.jcometapp.db.generali;

//========================================================================================
//TABELLA: tabmail
       
public class Tabmail {

	/**
	 * Every column is TABLE plus a suffix, so SMTPPORT reads "tabmail_smtpport". Keeping that
	 * pattern keeps the names distinct from same-suffix columns in other tables.
	 */
	public  static final String TABLE            		= "tabmail"         ;   
	public  static final String DESCRIPT          		= TABLE + "_descript"		 		  ; 
	public  static final String ADDRESS         		= TABLE + "_address"		           ;
	public  static final String CONFMAIL      			= TABLE + "_confmail"			        ;
	public  static final String CONFLETT       			= TABLE + "_conflett"		   ;
	public  static final String CONFRICE      		    = TABLE + "_confrice"     ;
	public  static final String ARCEMAILS  				= TABLE + "_arcemails"              ;
	public  static final String SYNCEMAILS				= TABLE + "_syncemails"              ;  
	public  static final String FIRMAABIL    			= TABLE + "_firmaabil"    ;
	public  static final String FIRMATEXT		        = TABLE + "_firmatext"    ;
	/**
	 * The IMAP and SMTP columns come in matching sets of name, user, pass, port and auth; SMTPTIME
	 * has no IMAP counterpart.
	 */
	public  static final String IMAPNAME         		= TABLE + "_imapname"      ;   	
	public  static final String IMAPUSER         		= TABLE + "_imapuser"      ; 
	public  static final String IMAPPASS         		= TABLE + "_imappass"	   ; 		
	public  static final String IMAPPORT         		= TABLE + "_imapport"	   ;
	public  static final String IMAPAUTH         		= TABLE + "_imapauth"	   ;	 
	public  static final String SMTPNAME         		= TABLE + "_smtpname"	   ; 
	public  static final String SMTPUSER         		= TABLE + "_smtpuser"	   ;
	public  static final String SMTPPASS         		= TABLE + "_smtppass"     ;
	public  static final String SMTPPORT         		= TABLE + "_smtpport"     ;
	public  static final String SMTPAUTH         		= TABLE + "_smtpauth"     ;
	public  static final String COPIAMAIL         		= TABLE + "_copiamail"     ;
 	public  static final String GROUPTIME         		= TABLE + "_grouptime"     ;
 	public  static final String GROUPMAIL         		= TABLE + "_groupmail"     ;
 	public  static final String SMTPTIME         		= TABLE + "_smtptime"     ;
	public  static final String  FOLDERSENT	            = TABLE + "_foldersent"   ;
	public  static final String  ABILDEBUG	            = TABLE + "_abildebug"     ;
	public  static final String  EMAILPEC	            = TABLE + "_emailpec"     ;
	
	
 	/**
 	 * These boxed Integer codes, 0 to 3, apply to the auth columns; compare them with equals, not
 	 * ==.
 	 */
 	public static final Integer IMAPAUTH_NULL            	= 0  ;
	public static final Integer IMAPAUTH_NORM             	= 1	 ;
 	public static final Integer IMAPAUTH_SSL  	         	= 2	 ;
 	public static final Integer IMAPAUTH_TLS  	         	= 3	 ;
 	
	/**
	 * Each SMTP code refers to the IMAP constant with the same suffix, so SMTPAUTH_TLS is 3, as
	 * IMAPAUTH_TLS is. Changing an IMAP value therefore changes its SMTP twin too.
	 */
	public static final Integer SMTPAUTH_NULL      		 	= IMAPAUTH_NULL	 			   ;
	public static final Integer SMTPAUTH_NORM      		 	= IMAPAUTH_NORM	   	 			   ;
	public static final Integer SMTPAUTH_SSL	         	= IMAPAUTH_SSL	      		       ;
	public static final Integer SMTPAUTH_TLS     		 	= IMAPAUTH_TLS	  			   ;


}
