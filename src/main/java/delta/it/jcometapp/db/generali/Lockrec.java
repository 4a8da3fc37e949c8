/*
 * Writes, reads and deletes rows of the lockrec table, keyed by a lock string, by sending SQL text
 * to an HTTP endpoint. Each method builds a statement whose quoted values pass through escapeSql,
 * URL-encodes it, and posts action, dbname and query form fields to Globs.MYSQLAPI_HOST plus
 * MYSQLAPI_ENDPOINT. It then reads the reply, whose first row holds a status and a message split
 * by HTTP.REST_SEPCOLS. All three requests name Database.DBGEN_NAME, while each inserted row
 * stores Database.DBAZI_NAME in its database column.
 */
package delta.it.jcometapp.db.generali;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.HTTP;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

//========================================================================================
//TABELLA: lockrec

public class Lockrec {

	/**
	 * isLockRecord and freeLockRecord spell column names literally in their SQL, so renaming a
	 * constant here does not change those two queries.
	 */
	public  static final String TABLE            			= "lockrec"          ;
	public  static final String DTLOCK         				= TABLE + "_dtlock"		           ;
	public  static final String UTENTE         				= TABLE + "_utente"			   ;
	public  static final String APPLIC       	   			= TABLE + "_applic"			       ;
 	public  static final String DATABASE 	         		= TABLE + "_database"		        ;
	public  static final String CHIAVELOCK 	         		= TABLE + "_chiavelock"		        ;    	 
	public  static final String NAMEPC		         		= TABLE + "_namepc"		        ;
	public  static final String TSUSER 	         	   	    = TABLE + "_tsuser"               ;
 	
	public  static int DB_TYPE = Database.DBGEN;
	
	// escapes a value placed inside a quoted SQL string literal
	private static String escapeSql(String value) {
		// Doubling backslashes and single quotes keeps the value inside its quotes, so O'Neil
		// becomes O''Neil and a\b becomes a\\b. A null argument is returned as null.
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
		
// ****************************************************************************	
// CHECK LOCK-RECORD -> ritorna i campi di lockrec oppure NULL
// ****************************************************************************

	public static MyHashMap isLockRecord(String chiave) { 
		
		StringBuffer uri;
		
		// query
		String query = "SELECT * FROM lockrec WHERE lockrec_chiavelock = '" + escapeSql(chiave) + "'";
		// The statement travels in a form field, so it is URL-encoded with MySQL.charset. If that
		// charset is unsupported, the error is only logged and the unencoded SQL is sent.
		try { query = URLEncoder.encode(query, MySQL.charset); }
		catch (UnsupportedEncodingException e) { Log.e( "HTTP", "Errore URLEncoder = " + e ); }
		
		// uri
    	uri = new StringBuffer()
		.append("action=select&")
		.append("dbname=" + Database.DBGEN_NAME + "&")
		.append("query=" + query);

		// run post http
		MyHashMap record = null;
		String httpResp = HTTP.POST(Globs.MYSQLAPI_HOST+Globs.MYSQLAPI_ENDPOINT, uri.toString());
		if ((httpResp != null) && !httpResp.isEmpty()) {
			// Row 0 of the reply is the status row and row 1 is the record. The negative split
			// limit keeps trailing empty fields, so an empty last column is not dropped.
			String[] ResponseObjs = httpResp.split(HTTP.REST_SEPROWS, -2);
			for (int ir=0; ir<ResponseObjs.length; ir++) {
				String[] ResponseCols = ResponseObjs[ir].split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
				// record data
				if (ir != 0) {
					record = new MyHashMap();
					// name_value pair
					for (int ic=0; ic<ResponseCols.length; ic++) {
						String[] nameval = ResponseCols[ic].split(HTTP.REST_SEPCVAL, -2);
						// A column that does not split into exactly a name and a value, such as
						// one lacking REST_SEPCVAL, is skipped. After the first record row the
						// loop stops, so any further rows are ignored.
						if (nameval.length == 2) record.put(nameval[0], nameval[1]);					
					}
					break;
				}
				// status row
				else {	
					// A status row with fewer than two columns counts as KO, so the method returns
					// null.
					String status = ResponseCols.length > 1 ? ResponseCols[0] : "KO";
					String message = ResponseCols.length > 1 ? ResponseCols[1] : httpResp;
					// error
					if (status.equals("KO")) return null;
				}
			}
		}
		// A null or empty reply, a reply with no record row, or a record with no parsed pairs all
		// give null.
		return (record==null || record.isEmpty()) ? null : record; 
		
	} // end method
	
// ****************************************************************************	
// CREA RECORD DI LOCK -> true/false a seconda del risultato
// ****************************************************************************

	public static boolean setLockRecord(Context context, String chiave) { 
		
		StringBuffer uri;
		
	    // insert
		if (Globs.checkNullEmpty(chiave)) return false;
		// Keys over 255 characters are cut, so a 300-character key is stored as its first 255. The
		// other two methods search with the key exactly as given, so a caller must pass them the
		// cut key to match the stored row.
		if (chiave.length() > 255) chiave = chiave.substring(0, 255);
	    // Values follow the column order: tsuser is always '0', DTLOCK is the current time in
	    // Globs.DATE_DBS format, and the user name is read from Globs.UTENTE under Utenti.NAME.
	    String query = "INSERT" + " INTO " + Lockrec.TABLE + " (" +
	    		Lockrec.DATABASE + "," +	   
	    		Lockrec.CHIAVELOCK + "," +
	    		Lockrec.UTENTE + "," +
	    		Lockrec.DTLOCK + "," +	    		
	    		Lockrec.NAMEPC + "," +	    
	    		Lockrec.TSUSER + "," +
	    		Lockrec.APPLIC + ") VALUES (" +
	    		
	    		"'" + escapeSql(Database.DBAZI_NAME) + "'," +
	    		"'" + escapeSql(chiave) + "'," +
	    		"'" + escapeSql(Globs.UTENTE.getString(Utenti.NAME)) + "'," +
	    		"'" + Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATETIME) + "'," +
	    		"'" + escapeSql(Build.MODEL) + "'," +
	    		"'" + 0 + "'," + // tsuser 
	    		"'" + escapeSql(context.getResources().getString(R.string.app_name)) + "')";    
		try { query = URLEncoder.encode(query, MySQL.charset); }
		catch (UnsupportedEncodingException e) { Log.e( "HTTP", "Errore URLEncoder = " + e ); }
		
		// query secondo post
    	String reqdbname = "dbname=" + Database.DBGEN_NAME + "&";
    	String querypar = "query=" + query;
    	
    	// uri
    	uri = new StringBuffer()
		.append("action=insert&")		
		.append(reqdbname)
		.append(querypar);
    	
    	// run post http
		String httpResp = HTTP.POST(Globs.MYSQLAPI_HOST+Globs.MYSQLAPI_ENDPOINT, uri.toString());		
		// A null or empty reply means the insert is reported as failed.
		if ((httpResp == null) || httpResp.isEmpty()) return false;
		if ((httpResp != null) && !httpResp.isEmpty()) {
			// retcode/message
			if (httpResp != null) if (!httpResp.isEmpty()) {
				// A reply whose first column is KO, or one that lacks REST_SEPCOLS and so yields a
				// single column, returns false; any other status counts as inserted.
				String[] ResponseCols = httpResp.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
	    		String status = ResponseCols.length > 1 ? ResponseCols[0] : "KO";
	    		String message = ResponseCols.length > 1 ? ResponseCols[1] : httpResp;
	    		// error
	    		if (status.equals("KO")) return false;
			}
		}
    	return true;
		
	} // end method
	
// ****************************************************************************	
// TOGLI RECORD DI LOCK -> true/false a seconda del risultato
// ****************************************************************************

	public static boolean freeLockRecord(String dbname, String chiave) { 
		
		StringBuffer uri;
		
	    // delete
		if (Globs.checkNullEmpty(chiave)) return false;
    	// Both the database name and the key must match, so a row written by setLockRecord is
    	// removed only when dbname equals the Database.DBAZI_NAME it stored.
    	String where = Globs.DEF_STRING
    	    .concat(" @AND lockrec_database = '" + escapeSql(dbname) + "'")
    		.concat(" @AND lockrec_chiavelock = '" + escapeSql(chiave) + "'");
	    // Each condition begins with an @AND marker; the first becomes WHERE and the rest become
	    // AND. For example, " @AND a = 'x' @AND b = 'y'" turns into " WHERE a = 'x' AND b = 'y'".
	    String query = "DELETE" + " FROM " + Lockrec.TABLE +
	    		(!where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where);
		try { query = URLEncoder.encode(query, MySQL.charset); }
		catch (UnsupportedEncodingException e) { Log.e( "HTTP", "Errore URLEncoder = " + e ); }
	    
	    // query
    	uri = new StringBuffer()
		.append("action=delete&")
		.append("dbname=" + Database.DBGEN_NAME + "&")
		.append("query=" + query);

    	// run post http
		String httpResp = HTTP.POST(Globs.MYSQLAPI_HOST+Globs.MYSQLAPI_ENDPOINT, uri.toString());		
		// A null or empty reply is not parsed and the method returns true. Only a KO status, or a
		// reply without REST_SEPCOLS, returns false.
		if ((httpResp != null) && !httpResp.isEmpty()) {
			// retcode/message
			String[] ResponseCols = httpResp.split(Pattern.quote(HTTP.REST_SEPCOLS), -2);
    		String status = ResponseCols.length > 1 ? ResponseCols[0] : "KO";
    		String message = ResponseCols.length > 1 ? ResponseCols[1] : httpResp;
    		// error
    		if (status.equals("KO")) return false;
		}
    	return true;
		
	} // end method
	
}
