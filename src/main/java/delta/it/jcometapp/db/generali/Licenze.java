/*
 * Holds the column names of a single table as string constants derived from TABLE, with no other
 * logic. Three groups of columns share the same eight suffixes (ragsoc, ragcom, ragcap, ragind,
 * ragprv, ragpiva, ragcf, ragnum) under the prefixes forn_, user_ and part_. These are followed by
 * one app_ column and a run of pkg_ columns. No DB_TYPE is declared, so this class alone does not
 * say which database holds the table.
 */
package delta.it.jcometapp.db.generali;

//========================================================================================
//TABELLA: licenze
   
public class Licenze {

	/**
	 * Each column name is TABLE followed by an underscore and a suffix, so DTSCADEN reads
	 * "licenze_dtscaden", and renaming the table here renames every column below.
	 */
	public  static final String TABLE            			= "licenze"          ;
	/**
	 * The dt columns come first. Like every constant here they are plain strings, so nothing in
	 * this class fixes their SQL type or date format.
	 */
	public  static final String DTCREAZ         			= TABLE + "_dtcreaz"			   ;
	public  static final String DTSCADEN     				= TABLE + "_dtscaden"		       ;
	public  static final String DTLASTCONN 	         		= TABLE + "_dtlastconn"		   ;
	public  static final String DTCURRENT 	         		= TABLE + "_dtcurrent"		    ;
	public  static final String NUMPOSTAZ 	     			= TABLE + "_numpostaz"		       ; 
	public  static final String NUMSERIAL 	     	    	= TABLE + "_numserial"			   ;
	/**
	 * The FORN_, USER_ and PART_ blocks list the same suffixes in the same order, so a name in one
	 * group maps to the other two by swapping the prefix; for example, FORN_RAGCAP corresponds to
	 * USER_RAGCAP and PART_RAGCAP.
	 */
	public  static final String FORN_RAGSOC    	    	   	= TABLE + "_forn_ragsoc"		   ;
	public  static final String FORN_RAGCOM    	    	   	= TABLE + "_forn_ragcom"		   ;
	public  static final String FORN_RAGCAP    	    	   	= TABLE + "_forn_ragcap"		   ;
	public  static final String FORN_RAGIND    	    	   	= TABLE + "_forn_ragind"		   ;
	public  static final String FORN_RAGPRV    	    	   	= TABLE + "_forn_ragprv"		   ;
	public  static final String FORN_RAGPIVA    	   		= TABLE + "_forn_ragpiva"		   ;
	public  static final String FORN_RAGCF    	    	   	= TABLE + "_forn_ragcf"			   ;
	public  static final String FORN_RAGNUM    	   			= TABLE + "_forn_ragnum"			   ;
	public  static final String USER_RAGSOC    	    	   	= TABLE + "_user_ragsoc"		   ;
	public  static final String USER_RAGCOM    	    	   	= TABLE + "_user_ragcom"		   ;
	public  static final String USER_RAGCAP    	    	   	= TABLE + "_user_ragcap"		   ;
	public  static final String USER_RAGIND    	    	   	= TABLE + "_user_ragind"		   ;
	public  static final String USER_RAGPRV    	    	   	= TABLE + "_user_ragprv"		   ;
	public  static final String USER_RAGPIVA    	   		= TABLE + "_user_ragpiva"		   ;
	public  static final String USER_RAGCF    	    	   	= TABLE + "_user_ragcf"			   ;
	public  static final String USER_RAGNUM    	   			= TABLE + "_user_ragnum"			   ;
	public  static final String PART_RAGSOC    	    	   	= TABLE + "_part_ragsoc"		   ;
 	public  static final String PART_RAGCOM    	    	   	= TABLE + "_part_ragcom"		   ; 
	public  static final String PART_RAGCAP    	    	   	= TABLE + "_part_ragcap"		   ;
	public  static final String PART_RAGIND    	    	   	= TABLE + "_part_ragind"		   ;
	public  static final String PART_RAGPRV    	    	   	= TABLE + "_part_ragprv"		   ;
	public  static final String PART_RAGPIVA    	   		= TABLE + "_part_ragpiva"		   ;
	public  static final String PART_RAGCF    	    	   	= TABLE + "_part_ragcf"			   ;
	public  static final String PART_RAGNUM    	   			= TABLE + "_part_ragnum"			   ; 
	public  static final String CODLIC    	                = TABLE + "_codlic"			       ;
 	public  static final String BLOCCOLIC 	    			= TABLE + "_bloccolic"		       ;
 	public  static final String BLOCCOMEX 	    			= TABLE + "_bloccomex"		       ;
 	public  static final String UIDSERVER 	    	       	= TABLE + "_uidserver"		       ;   	 	 	  
 	public  static final String TERMSERVICE 	    	   	= TABLE + "_termservice"         ; 
 	public  static final String APP_JCOMETAPP 	    		= TABLE + "_app_jcometapp"       ;
 	/**
 	 * These pkg_ names are column names only and carry no numbers. Their set and order also differ
 	 * from the PACKAGE_ codes in Progra: there is a PKG_ARCDOCS with no matching PACKAGE_
 	 * constant, and PKG_VENDITE comes after PKG_PRODUZIONE. The two lists therefore cannot be
 	 * paired by position.
 	 */
 	public  static final String PKG_BASE             	    = TABLE + "_pkg_base"	  	      ;
	public  static final String PKG_UTILITY    	    	    = TABLE + "_pkg_utility"         ;
	public  static final String PKG_ARCDOCS     	    	= TABLE + "_pkg_arcdocs"         ; 
	public  static final String PKG_COMLAV     				= TABLE + "_pkg_comlav"    	 	 ;	
 	public  static final String PKG_LAYOUT					= TABLE + "_pkg_layout"    	 	 ;
 	public  static final String PKG_TAGCOL   				= TABLE + "_pkg_tagcol"    	 	 ;
	public  static final String PKG_CONTAB    				= TABLE + "_pkg_contab"          ;
	public  static final String PKG_MAGAZZ     				= TABLE + "_pkg_magazz"          ;
	public  static final String PKG_ACQUISTI    			= TABLE + "_pkg_acquisti"        ;
	public  static final String PKG_EFFETTI     			= TABLE + "_pkg_effetti"         ; 
	public  static final String PKG_FTELPNOTA    			= TABLE + "_pkg_ftelpnota"       ;
	public  static final String PKG_FTELMAGAZ     			= TABLE + "_pkg_ftelmagaz"       ;
    public  static final String PKG_FATTEL    	    	  	= TABLE + "_pkg_fattel"  	     ;	
	public  static final String PKG_PROVVIG			     	= TABLE + "_pkg_provvig"         ;
 	public  static final String PKG_CESPITI			    	= TABLE + "_pkg_cespiti"         ;
	public  static final String PKG_PRODUZIONE		     	= TABLE + "_pkg_produzione"      ;
	public  static final String PKG_VENDITE     			= TABLE + "_pkg_vendite"         ; 
	public  static final String PKG_VUOTI    				= TABLE + "_pkg_vuoti"           ;
	public  static final String PKG_CENTRICOSTO 			= TABLE + "_pkg_centricosto"     ;
	public  static final String PKG_MACELL       			= TABLE + "_pkg_macell"          ; 
}
