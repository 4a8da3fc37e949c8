/*
 * Holds the column names of the chat table as string constants, each formed from TABLE plus a
 * suffix. Like Licenze, Progra and Tabmail, it declares no DB_TYPE.
 */
package delta.it.jcometapp.db.generali;

//========================================================================================
//TABELLA: chat

public class Chat {

	/**
	 * Changing this value renames all nine columns below at once; for example, ID reads "chat_id".
	 */
	public  static final String TABLE            			= "chat"             ;
	public  static final String ID       				    = TABLE + "_id"				   ;
	public  static final String TIMESEND         			= TABLE + "_timesend"	       ;
	public  static final String DTSEND       				= TABLE + "_dtsend"			   ;
 	public  static final String USERMITT 	         		= TABLE + "_usermitt"		        ;
	public  static final String USERDEST 	         		= TABLE + "_userdest"		        ;
	public  static final String MESSAGE 	         		= TABLE + "_message"		        ;
	public  static final String DTRICE	     	    		= TABLE + "_dtrice"              ;		 
 	public  static final String DTREAD   	       			= TABLE + "_dtread"	            ;	
 	public  static final String USERCANC   	       			= TABLE + "_usercanc"	            ;	 		 		 	  	 
}
