/*
 * Defines the local SQLite table movmag as column-name constants, int codes for some integer
 * columns and a CREATE TABLE statement, plus two static helpers that change its rows. The schema
 * makes every column NOT NULL with a default (empty text, 0, or Globs.DEF_DATE for DATE columns)
 * and uses a composite primary key of ten columns, _id through movmag_cliforcode.
 * annulla_movimenti deletes rows and scrivi_movimenti inserts-or-replaces or updates them. Both
 * scope rows to one user, by default the name held in Globs.UTENTE, and then narrow them with the
 * same optional params keys, working through the handle returned by Database.getDb().
 */
package delta.it.jcometapp.db.locale;

import android.content.ContentValues;
import android.content.Context;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.Map;

/**
 * All members are static, so callers use the constants and helpers without creating an instance.
 */
public class Movmagtmp {

	/**
	 * Both helpers and CREATE_TABLE address the table through this name; because CREATE_TABLE uses
	 * IF NOT EXISTS, an existing table is left as it is.
	 */
	public static final String TABLE = "movmag";
	
	//DATI
	public static final String ID 		  				= "_id";
	/**
	 * Every delete and update issued by this class filters on this column first, so rows of other
	 * users are untouched unless params names that user.
	 */
	public static final String UTENTE 	  				= "movmag_utente";
	/**
	 * Part of the primary key, but not among the params keys the helpers filter on, so rows that
	 * differ only here are deleted or updated together.
	 */
	public static final String CODEMOV 	  				= "movmag_codemov";
	public static final String CODE 	  				= "movmag_code";
	public static final String DATE 	  				= "movmag_date";
	public static final String NUM 	  					= "movmag_num";
	public static final String GROUP 	  				= "movmag_group";
	public static final String RIGA 	  				= "movmag_riga";
	/**
	 * Stored as an INTEGER defaulting to 0, so a row written without this key gets TYPESOGG_CLI.
	 */
	public static final String TYPESOGG 	  			= "movmag_typesogg";
	public static final int TYPESOGG_CLI 	  			= 0;
	public static final int TYPESOGG_FOR 	  			= 1;
	public static final int TYPESOGG_NULL 	  			= 2;
	public static final String CLIFORCODE 	  			= "movmag_cliforcode";
	public static final String TYPEMOV	 	  			= "movmag_typemov";
	public static final int TYPEMOV_ART	 	  			= 0;
	public static final int TYPEMOV_COM	 	  			= 1;
	public static final int TYPEMOV_EST	 	  			= 2;
	public static final String CODEPRO 	  				= "movmag_codepro";
	public static final String DESCPRO 	  				= "movmag_descpro";
	public static final String CODEDEP	 	  			= "movmag_codedep";
	public static final String CODIVA	 	  			= "movmag_codiva";
	public static final String NUMLOTTO 	  			= "movmag_numlotto";
	public static final String UNITAMIS 	  			= "movmag_unitamis";
	public static final String QUANTITA 	  			= "movmag_quantita";
	public static final String QUANTITA2 	  			= "movmag_quantita2";
	public static final String PESONETTO 	  			= "movmag_pesonetto";
	public static final String PESOLORDO 	  			= "movmag_pesolordo";
	public static final String NUMPEZZI 	  			= "movmag_numpezzi";
	public static final String NUMPEZZI2 	  			= "movmag_numpezzi2";
	public static final String NUMCOLLI 	  			= "movmag_numcolli";
	public static final String COEFMOLTIP 	  			= "movmag_coefmoltip";
	public static final String PREZNETTIVA 	  			= "movmag_preznettiva";
	public static final String IMPONETTIVA   	  		= "movmag_imponettiva";
	public static final String PREZLORDIVA 	  			= "movmag_prezlordiva";
	public static final String IMPOLORDIVA   	  		= "movmag_impolordiva";
	public static final String OMAGGIO 	  				= "movmag_omaggio";
	public static final String TABSCONTOPRO 	  		= "movmag_tabscontopro";
	public static final String TABSCONTOCLF 	  		= "movmag_tabscontoclf";
	public static final String SCONTO_1 	  			= "movmag_sconto_1";
	public static final String SCONTO_2 	  			= "movmag_sconto_2";
	public static final String SCONTO_3 	  			= "movmag_sconto_3";
	public static final String SCONTO_4 	  			= "movmag_sconto_4";
	public static final String SCONTOMAX 	  			= "movmag_scontomax";
	public static final String IMPOSCONTO 	  			= "movmag_imposconto";
	public static final String UMMAGCOD 	  			= "movmag_ummagcod";
	public static final String UMMAGRPC 	  			= "movmag_ummagrpc";
	public static final String UMMAGQTA 	  			= "movmag_ummagqta";
	public static final String TABPROVVPRO 	  			= "movmag_tabprovvpro";
	public static final String TABPROVVCLF 	  			= "movmag_tabprovvclf";
	public static final String PERCPROVV 	  			= "movmag_percprovv";
	public static final String IMPOPROVV 	  			= "movmag_impoprovv";
	public static final String DTSCADENZA 	  			= "movmag_dtscadenza";
	public static final String VUOTICODE 	  			= "movmag_vuoticode";
	public static final String VUOTICONS 	  			= "movmag_vuoticons";
	public static final String VUOTIRESI 	  			= "movmag_vuotiresi";
	public static final String IMPVUOTICONS 	  		= "movmag_impvuoticons";
	public static final String IMPVUOTIRESI  	  		= "movmag_impvuotiresi";
	/**
	 * INTEGER column defaulting to 0, which equals STATUSORDER_NULL, so rows written without this
	 * key carry that code.
	 */
	public static final String STATUSORDER 	  			= "movmag_statusorder";
	public static final int STATUSORDER_NULL 	  		= 0;
	public static final int STATUSORDER_INORDI 	  		= 1;
	public static final int STATUSORDER_CONSAC 	  		= 2;
	public static final int STATUSORDER_CONSAL 	  		= 3;
	public static final String CODEDOCORDER 	  		= "movmag_codedocorder";
	public static final String DTDOCORDER 	  			= "movmag_dtdocorder";
	public static final String NUMDOCORDER 	  			= "movmag_numdocorder";
	public static final String GROUPDOCORDER 	  		= "movmag_groupdocorder";
	public static final String RIGADOCORDER 	  		= "movmag_rigadocorder";
	public static final String ORIGDOCCODE 	  			= "movmag_origdoccode";
	public static final String ORIGDOCDATE 	  			= "movmag_origdocdate";
	public static final String ORIGDOCNUM 	  			= "movmag_origdocnum";
	public static final String ORIGDOCGROUP 	  		= "movmag_origdocgroup";
	public static final String ORIGDOCRIGA 	  			= "movmag_origdocriga";
	public static final String DTCONS_1 	  			= "movmag_dtcons_1";
	public static final String DTCONS_2 	  			= "movmag_dtcons_2";
	public static final String INDICONTAB 	  			= "movmag_indicontab";
	public static final String CODELISTIN 	  			= "movmag_codelistin";
	public static final String STATUSGIAC 	  			= "movmag_statusgiac";
	public static final String TABTAGLIA 	  			= "movmag_tabtaglia";
	public static final String TABCOLORE 	  			= "movmag_tabcolore";
	public static final String ASSORTPRO 	  			= "movmag_assortpro";
	public static final String CONTRATTO 	  			= "movmag_contratto";
	public static final String NUMEROSAL 	  			= "movmag_numerosal";
	public static final String PROMOCODE 	  			= "movmag_promocode";
	/**
	 * INTEGER column defaulting to 0, which equals PROMOTYPE_NULL, so rows written without this
	 * key carry that code.
	 */
	public static final String PROMOTYPE 	  			= "movmag_promotype";
	public static final int PROMOTYPE_NULL 	  			= 0;
	public static final int PROMOTYPE_PUNTI 		  	= 1;
	public static final int PROMOTYPE_PREMI 		  	= 2;
	public static final String PROMOPUNTI 	  			= "movmag_promopunti";
	public static final String NOTERIGA 	  			= "movmag_noteriga";
	
	//MAPPING TABELLA
	public static final String CREATE_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
			ID + " INTEGER NOT NULL DEFAULT 0, " +
			UTENTE + " TEXT NOT NULL DEFAULT '', " +
			CODEMOV + " TEXT NOT NULL DEFAULT '', " +
			CODE + " TEXT NOT NULL DEFAULT '', " +
			DATE + " DATE NOT NULL DEFAULT '" + Globs.DEF_DATE + "', " +
			NUM + " INTEGER NOT NULL DEFAULT 0, " +
			GROUP + " TEXT NOT NULL DEFAULT '', " +
			RIGA + " INTEGER NOT NULL DEFAULT 0, " +
			TYPESOGG + " INTEGER NOT NULL DEFAULT 0, " +
			CLIFORCODE + " INTEGER NOT NULL DEFAULT 0, " +
			TYPEMOV + " TEXT NOT NULL DEFAULT '', " +
			CODEPRO + " TEXT NOT NULL DEFAULT '', " +
			DESCPRO + " TEXT NOT NULL DEFAULT '', " +
			CODEDEP + " TEXT NOT NULL DEFAULT '', " +
			CODIVA + " TEXT NOT NULL DEFAULT '', " +
			NUMLOTTO + " TEXT NOT NULL DEFAULT '', " +
			UNITAMIS + " TEXT NOT NULL DEFAULT '', " +
			QUANTITA + " DOUBLE NOT NULL DEFAULT 0, " +
			QUANTITA2 + " DOUBLE NOT NULL DEFAULT 0, " +
			PESONETTO + " DOUBLE NOT NULL DEFAULT 0, " +
			PESOLORDO + " DOUBLE NOT NULL DEFAULT 0, " +
			NUMPEZZI + " DOUBLE NOT NULL DEFAULT 0, " +
			NUMPEZZI2 + " DOUBLE NOT NULL DEFAULT 0, " +
			NUMCOLLI + " DOUBLE NOT NULL DEFAULT 0, " +
			COEFMOLTIP + " DOUBLE NOT NULL DEFAULT 0, " +
			PREZNETTIVA + " DOUBLE NOT NULL DEFAULT 0, " +
			IMPONETTIVA + " DOUBLE NOT NULL DEFAULT 0, " +
			PREZLORDIVA + " DOUBLE NOT NULL DEFAULT 0, " +
			IMPOLORDIVA + " DOUBLE NOT NULL DEFAULT 0, " +
			OMAGGIO + " INTEGER NOT NULL DEFAULT 0, " +
			TABSCONTOPRO + " TEXT NOT NULL DEFAULT '', " +
			TABSCONTOCLF + " TEXT NOT NULL DEFAULT '', " +
			SCONTO_1 + " DOUBLE NOT NULL DEFAULT 0, " +
			SCONTO_2 + " DOUBLE NOT NULL DEFAULT 0, " +
			SCONTO_3 + " DOUBLE NOT NULL DEFAULT 0, " +
			SCONTO_4 + " DOUBLE NOT NULL DEFAULT 0, " +
			SCONTOMAX + " DOUBLE NOT NULL DEFAULT 0, " +
			IMPOSCONTO + " DOUBLE NOT NULL DEFAULT 0, " +
			UMMAGCOD + " TEXT NOT NULL DEFAULT '', " +
			UMMAGRPC + " DOUBLE NOT NULL DEFAULT 0, " +
			UMMAGQTA + " DOUBLE NOT NULL DEFAULT 0, " +
			TABPROVVPRO + " TEXT NOT NULL DEFAULT '', " +
			TABPROVVCLF + " TEXT NOT NULL DEFAULT '', " +
			PERCPROVV + " DOUBLE NOT NULL DEFAULT 0, " +
			IMPOPROVV + " DOUBLE NOT NULL DEFAULT 0, " +
			DTSCADENZA + " DATE NOT NULL DEFAULT '" + Globs.DEF_DATE + "', " +
			VUOTICODE + " TEXT NOT NULL DEFAULT '', " +
			VUOTICONS + " DOUBLE NOT NULL DEFAULT 0, " +
			VUOTIRESI + " DOUBLE NOT NULL DEFAULT 0, " +
			IMPVUOTICONS + " DOUBLE NOT NULL DEFAULT 0, " +
			IMPVUOTIRESI + " DOUBLE NOT NULL DEFAULT 0, " +
			STATUSORDER + " INTEGER NOT NULL DEFAULT 0, " +
			CODEDOCORDER + " TEXT NOT NULL DEFAULT '', " +
			DTDOCORDER + " DATE NOT NULL DEFAULT '" + Globs.DEF_DATE + "', " +
			NUMDOCORDER + " INTEGER NOT NULL DEFAULT 0, " +
			GROUPDOCORDER + " TEXT NOT NULL DEFAULT '', " +
			RIGADOCORDER + " INTEGER NOT NULL DEFAULT 0, " +
			ORIGDOCCODE + " TEXT NOT NULL DEFAULT '', " +
			ORIGDOCDATE + " DATE NOT NULL DEFAULT '" + Globs.DEF_DATE + "', " +
			ORIGDOCNUM + " INTEGER NOT NULL DEFAULT 0, " +
			ORIGDOCGROUP + " TEXT NOT NULL DEFAULT '', " +
			ORIGDOCRIGA + " INTEGER NOT NULL DEFAULT 0, " +
			DTCONS_1 + " DATE NOT NULL DEFAULT '" + Globs.DEF_DATE + "', " +
			DTCONS_2 + " DATE NOT NULL DEFAULT '" + Globs.DEF_DATE + "', " +
			INDICONTAB + " INTEGER NOT NULL DEFAULT 0, " +
			CODELISTIN + " TEXT NOT NULL DEFAULT '', " +
			STATUSGIAC + " INTEGER NOT NULL DEFAULT 0, " +
			TABTAGLIA + " TEXT NOT NULL DEFAULT '', " +
			TABCOLORE + " TEXT NOT NULL DEFAULT '', " +
			ASSORTPRO + " TEXT NOT NULL DEFAULT '', " +
			CONTRATTO + " TEXT NOT NULL DEFAULT '', " +
			NUMEROSAL + " INTEGER NOT NULL DEFAULT 0, " +
			PROMOCODE + " TEXT NOT NULL DEFAULT '', " +
			PROMOTYPE + " INTEGER NOT NULL DEFAULT 0, " +
			PROMOPUNTI + " DOUBLE NOT NULL DEFAULT 0, " +
			NOTERIGA + " TEXT NOT NULL DEFAULT '', " +
			"PRIMARY KEY (" + 
			ID + "," + 
			UTENTE + "," + 
			CODEMOV + "," + 
			CODE + "," + 
			DATE + "," + 
			NUM + "," + 
			GROUP + "," + 
			RIGA + "," + 
			TYPESOGG + "," + 
			CLIFORCODE + "));";

	//FUNZIONI PERSONALIZZATE
	public static boolean annulla_movimenti(Context context, Database database, MyHashMap params) {
		// Each optional key below appends " AND column = ?" and pushes its value in the same
		// order, keeping placeholders and args aligned. Example: params {movmag_code: "A",
		// movmag_num: "5"} gives "movmag_utente = ? AND movmag_code = ? AND movmag_num = ?" with
		// args [user, "A", "5"].
		String where = UTENTE + " = ?";
		ArrayList<String> args = new ArrayList<String>();
		// Slot 0 holds the current user's name from Globs.UTENTE, so the next step can overwrite
		// it in place.
		args.add(String.valueOf(Globs.UTENTE.getString("utenti_name")));
		// A UTENTE value in params that Globs.checkNullEmpty does not flag replaces slot 0 instead
		// of adding a condition, so the filter still names exactly one user.
		if(params!=null && params.containsKey(UTENTE) && !Globs.checkNullEmpty(params.getString(UTENTE))) args.set(0, params.getString(UTENTE));
		// Only the presence of a key is checked, so a key given with an empty value still filters,
		// matching rows whose column is that value.
		if(params!=null && params.containsKey(CODE)) { where += " AND " + CODE + " = ?"; args.add(String.valueOf(params.getString(CODE))); }
		if(params!=null && params.containsKey(DATE)) { where += " AND " + DATE + " = ?"; args.add(String.valueOf(params.getString(DATE))); }
		// Arguments are bound as text, but SQLite applies the INTEGER column's affinity to the
		// bound value when comparing, so "5" matches a stored 5.
		if(params!=null && params.containsKey(NUM)) { where += " AND " + NUM + " = ?"; args.add(String.valueOf(params.getString(NUM))); }
		if(params!=null && params.containsKey(GROUP)) { where += " AND " + GROUP + " = ?"; args.add(String.valueOf(params.getString(GROUP))); }
		if(params!=null && params.containsKey(TYPESOGG)) { where += " AND " + TYPESOGG + " = ?"; args.add(String.valueOf(params.getString(TYPESOGG))); }
		if(params!=null && params.containsKey(CLIFORCODE)) { where += " AND " + CLIFORCODE + " = ?"; args.add(String.valueOf(params.getString(CLIFORCODE))); }
		if(params!=null && params.containsKey(RIGA)) { where += " AND " + RIGA + " = ?"; args.add(String.valueOf(params.getString(RIGA))); }
		// With null params this removes every row of the current user. The deleted-row count is
		// discarded, so the method returns true whether or not anything matched, and any exception
		// from delete is not caught here.
		database.getDb().delete(TABLE, where, args.toArray(new String[0]));
		return true;
	}

	// mode: 0 = insert or replace, 1 = update of the rows matching params
	public static boolean scrivi_movimenti(Context context, Database database, int mode, ArrayList<MyHashMap> rows, MyHashMap params) {
		
		// A null or empty list reports success without opening a transaction.
		if(rows==null || rows.size()==0) return true;

		// Only mode 1 needs a filter; in mode 0 where stays null and is never used.
		String where = null;
		ArrayList<String> args = new ArrayList<String>();
		// Builds the same user-scoped filter as annulla_movimenti once for the whole batch. Every
		// row therefore updates the same set of records, and where rows share a column, the last
		// row's value wins.
		if(mode==1) {
			where = UTENTE + " = ?";
			args.add(String.valueOf(Globs.UTENTE.getString("utenti_name")));
			if(params!=null && params.containsKey(UTENTE) && !Globs.checkNullEmpty(params.getString(UTENTE))) args.set(0, params.getString(UTENTE));
			if(params!=null && params.containsKey(CODE)) { where += " AND " + CODE + " = ?"; args.add(String.valueOf(params.getString(CODE))); }
			if(params!=null && params.containsKey(DATE)) { where += " AND " + DATE + " = ?"; args.add(String.valueOf(params.getString(DATE))); }
			if(params!=null && params.containsKey(NUM)) { where += " AND " + NUM + " = ?"; args.add(String.valueOf(params.getString(NUM))); }
			if(params!=null && params.containsKey(GROUP)) { where += " AND " + GROUP + " = ?"; args.add(String.valueOf(params.getString(GROUP))); }
			if(params!=null && params.containsKey(TYPESOGG)) { where += " AND " + TYPESOGG + " = ?"; args.add(String.valueOf(params.getString(TYPESOGG))); }
			if(params!=null && params.containsKey(CLIFORCODE)) { where += " AND " + CLIFORCODE + " = ?"; args.add(String.valueOf(params.getString(CLIFORCODE))); }
			if(params!=null && params.containsKey(RIGA)) { where += " AND " + RIGA + " = ?"; args.add(String.valueOf(params.getString(RIGA))); }
		}
		
		// All rows share one transaction, and the commit mark is set only after the loop, so an
		// early return or exception leaves it unset and every row already written is rolled back.
		try {
			database.getDb().beginTransaction();
			long result;

			for(int pos=0;pos<rows.size();pos++) {

				// A fresh ContentValues per row keeps keys from one row out of the next.
				ContentValues values = new ContentValues();
				// Outside update mode this is set before the row is copied, so a movmag_utente key
				// in the row overrides the current user.
				if(mode!=1) values.put(UTENTE, Globs.UTENTE.getString("utenti_name"));

				for(Map.Entry<String, Object> entry:rows.get(pos).entrySet()){
					// Only keys with the column prefix are copied, and null values are skipped. A
					// replace then falls back to the column default, while an update leaves the
					// column unchanged. Values of any type other than Integer, Long, Double, Boolean
					// and String are dropped silently.
					if(entry.getKey().startsWith("movmag_") && entry.getValue()!=null) {
						// The boxed type picks the ContentValues.put overload, which decides how
						// SQLite stores the value.
						if(entry.getValue() instanceof Integer) values.put(entry.getKey(), (Integer)entry.getValue());
						else if(entry.getValue() instanceof Long) values.put(entry.getKey(), (Long)entry.getValue());
						else if(entry.getValue() instanceof Double) values.put(entry.getKey(), (Double)entry.getValue());
						else if(entry.getValue() instanceof Boolean) values.put(entry.getKey(), (Boolean)entry.getValue());
						else if(entry.getValue() instanceof String) values.put(entry.getKey(), (String)entry.getValue());
					}
				}

				// replace inserts the row, first deleting any existing row with the same
				// ten-column key. Key columns the row omits take their defaults, so rows that
				// differ only in omitted key columns collide and the later one wins. A -1 result
				// fails the whole batch.
				if(mode==0) {
					result = database.getDb().replace(TABLE, null, values);
					if(result==-1) return false;
				} else if(mode==1) {
					// A row that matches nothing makes update return 0 and fails the batch, so if
					// the filter matches no record, nothing is committed.
					result = database.getDb().update(TABLE, values, where, args.toArray(new String[0]));
					if(result==0) return false;
				}

			}
			// Reached only when every row succeeded. For a mode other than 0 or 1 the loop writes
			// nothing, yet this still commits and the method returns true.
			database.getDb().setTransactionSuccessful();
		} catch(Exception e) {
			// Any exception raised inside the try is reported only as false, and the finally block
			// still rolls back.
			return false;
		} finally {
			// Runs on every exit path, including the early returns inside the loop, so the
			// transaction opened above is always ended.
			database.getDb().endTransaction();
		}
		
		return true;
	}
	
}
