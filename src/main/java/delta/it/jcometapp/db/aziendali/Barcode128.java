/*
 * Parses a UCC/EAN-128 barcode string into ContentValues, optionally mapping each application
 * identifier (AI) to a column through a row of the barcode128 table. getBarcodeValues loads that
 * row by application and table code. It then walks the barcode, reads each AI with getBarcodeAI
 * and cuts its value by a fixed length, by a '|' separator or by the row's start and length
 * settings. Each value is stored under the AI itself or under the mapped column, and getIdxTab
 * finds which of the row's ten AI slots matches. Read errors are shown in an AlertDialog built
 * from the given Context, so that Context must be able to show a dialog.
 */
package delta.it.jcometapp.db.aziendali;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;

import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

public class Barcode128 {

	public static final String TABLE 			= "barcode128";
	
	/**
	 * APPLIC and CODETAB are the two columns getBarcodeValues filters on to pick the mapping row.
	 */
	public static final String APPLIC 			= "barcode128_applic";
	public static final String CODETAB 			= "barcode128_codetab";
	public static final String DESCRIPT 		= "barcode128_descript";
	public static final String NOTE 			= "barcode128_note";
	/**
	 * Each of the ten slots N has columns barcode128_<name>_N, and getBarcodeValues and getIdxTab
	 * build these names by joining the prefix and the slot number, so every string here must keep
	 * that pattern.
	 */
	public static final String CODEAI_1			= "barcode128_codeai_1";
	/**
	 * CHARINIZ is a 1-based start position and CHARLEN a length within the value; each is applied
	 * only when greater than zero.
	 */
	public static final String CHARINIZ_1 		= "barcode128_chariniz_1";
	public static final String CHARLEN_1 		= "barcode128_charlen_1";
	public static final String DECNUM_1 		= "barcode128_decnum_1";
	public static final String CAMPO_1 			= "barcode128_campo_1";
	public static final String GESMODE_1 		= "barcode128_gesmode_1";
	
	public static final String CODEAI_2			= "barcode128_codeai_2";
	public static final String CHARINIZ_2 		= "barcode128_chariniz_2";
	public static final String CHARLEN_2 		= "barcode128_charlen_2";
	public static final String DECNUM_2 		= "barcode128_decnum_2";
	public static final String CAMPO_2 			= "barcode128_campo_2";
	public static final String GESMODE_2 		= "barcode128_gesmode_2";
	
	public static final String CODEAI_3			= "barcode128_codeai_3";
	public static final String CHARINIZ_3 		= "barcode128_chariniz_3";
	public static final String CHARLEN_3 		= "barcode128_charlen_3";
	public static final String DECNUM_3 		= "barcode128_decnum_3";
	public static final String CAMPO_3 			= "barcode128_campo_3";
	public static final String GESMODE_3 		= "barcode128_gesmode_3";
	
	public static final String CODEAI_4			= "barcode128_codeai_4";
	public static final String CHARINIZ_4 		= "barcode128_chariniz_4";
	public static final String CHARLEN_4 		= "barcode128_charlen_4";
	public static final String DECNUM_4 		= "barcode128_decnum_4";
	public static final String CAMPO_4 			= "barcode128_campo_4";
	public static final String GESMODE_4 		= "barcode128_gesmode_4";
	
	public static final String CODEAI_5			= "barcode128_codeai_5";
	public static final String CHARINIZ_5 		= "barcode128_chariniz_5";
	public static final String CHARLEN_5 		= "barcode128_charlen_5";
	public static final String DECNUM_5 		= "barcode128_decnum_5";
	public static final String CAMPO_5 			= "barcode128_campo_5";
	public static final String GESMODE_5 		= "barcode128_gesmode_5";
		
	public static final String CODEAI_6			= "barcode128_codeai_6";
	public static final String CHARINIZ_6 		= "barcode128_chariniz_6";
	public static final String CHARLEN_6 		= "barcode128_charlen_6";
	public static final String DECNUM_6 		= "barcode128_decnum_6";
	public static final String CAMPO_6 			= "barcode128_campo_6";
	public static final String GESMODE_6 		= "barcode128_gesmode_6";
	
	public static final String CODEAI_7			= "barcode128_codeai_7";
	public static final String CHARINIZ_7 		= "barcode128_chariniz_7";
	public static final String CHARLEN_7 		= "barcode128_charlen_7";
	public static final String DECNUM_7 		= "barcode128_decnum_7";
	public static final String CAMPO_7 			= "barcode128_campo_7";
	public static final String GESMODE_7 		= "barcode128_gesmode_7";
	
	public static final String CODEAI_8			= "barcode128_codeai_8";
	public static final String CHARINIZ_8 		= "barcode128_chariniz_8";
	public static final String CHARLEN_8 		= "barcode128_charlen_8";
	public static final String DECNUM_8 		= "barcode128_decnum_8";
	public static final String CAMPO_8 			= "barcode128_campo_8";
	public static final String GESMODE_8 		= "barcode128_gesmode_8";
	
	public static final String CODEAI_9			= "barcode128_codeai_9";
	public static final String CHARINIZ_9 		= "barcode128_chariniz_9";
	public static final String CHARLEN_9 		= "barcode128_charlen_9";
	public static final String DECNUM_9 		= "barcode128_decnum_9";
	public static final String CAMPO_9 			= "barcode128_campo_9";	
	public static final String GESMODE_9 		= "barcode128_gesmode_9";
	
	public static final String CODEAI_10		= "barcode128_codeai_10";
	public static final String CHARINIZ_10 		= "barcode128_chariniz_10";
	public static final String CHARLEN_10 		= "barcode128_charlen_10";
	public static final String DECNUM_10 		= "barcode128_decnum_10";
	public static final String CAMPO_10 		= "barcode128_campo_10";		
	public static final String GESMODE_10 		= "barcode128_gesmode_10";
	
	// Modalità gestione campi:
	// 1	- Toglie i bianchi e gli /0 iniziali.
	public static final int GESMODE_M1		= 0;
	/**
	 * Only this value gets extra handling in getBarcodeValues, through Globs.justifynozero; the
	 * other modes leave the cut value as it is.
	 */
	public static final int GESMODE_M2		= 1;
	public static final int GESMODE_M3		= 2;
	
	/**
	 * Returns the fields read from barcode, or null when barcode is null or empty, when nothing
	 * could be read, or when any exception is thrown, for example by a substring running past the
	 * end of a short barcode. When applic and codetab are both null or empty, no row is loaded and
	 * the keys are the raw AI codes.
	 */
	public static ContentValues getBarcodeValues(Context cx, String applic, String codetab, String barcode) {
		try { 
			ContentValues caric = null;
			if( barcode == null || barcode.isEmpty() ) 
				return null;
			
			// Costruisce la select form per recuperare la tab del barcode128 se valorizzata.
			MyHashMap	striscia	= null; 
			// Each filter is appended with an '@AND' placeholder; the first one becomes WHERE and
			// the rest become AND. For example, applic A and codetab T give " WHERE
			// barcode128_applic = 'A' AND barcode128_codetab = 'T'". Single quotes inside the
			// values are doubled so they stay inside the quoted literal.
			if(!Globs.checkNullEmpty(applic) || !Globs.checkNullEmpty(codetab)) {
				String sql = Globs.DEF_STRING;
				if (!Globs.checkNullEmpty(applic)) {
					sql = sql.concat( " @AND "+ Barcode128.APPLIC +" = '"+ applic.replace("'", "''") +"'");
				}
				if (!Globs.checkNullEmpty(codetab)) {
					sql = sql.concat( " @AND "+ Barcode128.CODETAB +" = '"+ codetab.replace("'", "''") +"'");
				}
				
				if (!sql.isEmpty()) 
					sql = sql.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
				
			    striscia = MySQL.selectQuery( Database.DBAZI_NAME , "SELECT * FROM " + Barcode128.TABLE + sql);
			    // An empty result, or one carrying an errmex key, counts as having no mapping row,
			    // so the raw AIs become the keys.
			    if( striscia == null || striscia.isEmpty() || striscia.containsKey( "errmex" ) ) 
			    	striscia = null;
			}
			
			String 	codeai, 
					vstring;
			Integer	vint;
			Double	vdec;
			// i is the read position in barcode, nabz counts the AIs read (capped at 50 to bound
			// the loop), idxab is the matched slot, and flp marks a value already cut to its
			// slot's configured length.
			int 	nabz	= 0, 
					idxab 	= Globs.DEF_INT ,
					i=0, 
					j=0,
					flp		= 0;
			
			while( nabz < 50 ) {				
				nabz		+= 1;
				flp			= 0;
				vint		= null;
				vdec		= null;
				codeai 		= getBarcodeAI( barcode, i );
				
				// An unreadable AI stops parsing. After the warning, whatever was collected so far
				// is returned, which may be null.
				if( codeai == null ) {
					// --------------- Segnala l'errore ------------------
					AlertDialog.Builder dialog = new AlertDialog.Builder(cx);
					dialog.setIcon( R.drawable.ic_warning );
					dialog.setTitle("Attenzione");
					dialog.setMessage( "Errore lettura Barcode UCC/EAN128: Errore lettura codice identificativo!" );
					dialog.create().show();
					return caric;
				}
				
				vstring = Globs.DEF_STRING;

				if( codeai.equalsIgnoreCase("00") ) 
				{
					// Fixed 18-character value; i then moves past both the AI and the value.
					vstring	= barcode.substring( i + codeai.length(), i + codeai.length() + 18);
					i		= i + codeai.length() + 18;
				}
				else if( codeai.equalsIgnoreCase("01") || codeai.equalsIgnoreCase("02") ) 
				{ 
					// Fixed 14-character value, trimmed of surrounding blanks.
					vstring = barcode.substring( i + codeai.length(), i + codeai.length() +14);
					if( !vstring.isEmpty() ) vstring = vstring.trim();
					i		= i + codeai.length() + 14;
				} 
				else if( codeai.equalsIgnoreCase("11") || codeai.equalsIgnoreCase("12") || 
						 codeai.equalsIgnoreCase("13") || codeai.equalsIgnoreCase("15") || codeai.equalsIgnoreCase("17") ) 
				{ 
					vstring = barcode.substring( i + codeai.length(), i + codeai.length() + 6);
					// The six digits read as YYMMDD and become the text 20YY-MM-DD.
					vstring = "20"+ vstring.substring(0, 2) +"-"+ vstring.substring(2, 4) +"-"+ vstring.substring(4);
					i		= i + codeai.length() + 6;
				}
				else if( codeai.equalsIgnoreCase("20") ) 
				{
					vstring = barcode.substring( i + codeai.length(), i + codeai.length() + 2);
					i		= i + codeai.length() + 2;
				}
				else if(codeai.equalsIgnoreCase("10") || codeai.equalsIgnoreCase("21") || codeai.equalsIgnoreCase("22") || 
						codeai.equalsIgnoreCase("240") || codeai.equalsIgnoreCase("241") || codeai.equalsIgnoreCase("242") || 
						codeai.equalsIgnoreCase("250") || codeai.equalsIgnoreCase("251") || codeai.equalsIgnoreCase("253") || 
						codeai.equalsIgnoreCase("254") || codeai.equalsIgnoreCase("30")  || codeai.equalsIgnoreCase("37") ) 
				{ 
					// A variable-length value ends at the next '|' after the AI. For example,
					// '10ABC|21X' gives AI 10 with end 5, value ABC and i 6; then AI 21 finds no
					// separator.
					int end = barcode.indexOf("|", i + codeai.length() );
					// Salta il separatore "|" quando presente
					int sep = 0;
					if( end == -1 ) {
						// With no separator, a matched slot whose CHARLEN is above zero fixes the
						// end at the AI's end plus (CHARINIZ - 1) plus CHARLEN. For example, i 0,
						// AI 10, CHARINIZ 1 and CHARLEN 5 give end 7. Setting flp skips the later
						// start and length cut; without such a slot, the value runs to the end of
						// the barcode.
						idxab = getIdxTab( codeai, striscia );
						if( idxab != Globs.DEF_INT && striscia != null && striscia.getInt( "barcode128_charlen_" + idxab ) > 0 ) {
							end = i + codeai.length() + ( striscia.getInt( "barcode128_chariniz_" + idxab ) - 1 ) + striscia.getInt( "barcode128_charlen_" + idxab );
							flp 	= 1;
						} else 
							end = barcode.length();
						
					} else 
						sep 	= 1;

					vstring		= barcode.substring( i + codeai.length(), end );
					// sep skips the '|' itself, so the next AI is read right after it.
					i 			= end + sep;
					
					// AIs 30 and 37 are also parsed as a Double, which then takes precedence when
					// the value is stored.
					if( codeai.equalsIgnoreCase("30") || codeai.equalsIgnoreCase("37") )
						vdec = Globs.chartodouble( vstring );
				} 
				else if( codeai.startsWith("310") || codeai.startsWith("311") || codeai.startsWith("312") || codeai.startsWith("313") || codeai.startsWith("314") || codeai.startsWith("315") || codeai.startsWith("316") || 
						 codeai.startsWith("320") || codeai.startsWith("321") || codeai.startsWith("322") || codeai.startsWith("323") || codeai.startsWith("324") || codeai.startsWith("325") || codeai.startsWith("326") || codeai.startsWith("327") || codeai.startsWith("328") || codeai.startsWith("329") || 
						 codeai.startsWith("330") || codeai.startsWith("331") || codeai.startsWith("332") || codeai.startsWith("333") || codeai.startsWith("334") || codeai.startsWith("335") || codeai.startsWith("336") || 
						 codeai.startsWith("340") || codeai.startsWith("341") || codeai.startsWith("342") || codeai.startsWith("343") || codeai.startsWith("344") || codeai.startsWith("345") || codeai.startsWith("346") || codeai.startsWith("347") || codeai.startsWith("348") || codeai.startsWith("349") || 
						 codeai.startsWith("350") || codeai.startsWith("351") || codeai.startsWith("352") || codeai.startsWith("353") || codeai.startsWith("354") || codeai.startsWith("355") || codeai.startsWith("356") || codeai.startsWith("357") ||
						 codeai.startsWith("360") || codeai.startsWith("361") || codeai.startsWith("362") || codeai.startsWith("363") || codeai.startsWith("364") || codeai.startsWith("365") || codeai.startsWith("366") || codeai.startsWith("367") ||
						 codeai.startsWith("368") || codeai.startsWith("369") ) 
				
				{ 
					// These measure AIs have four characters and a six-digit value, and the AI's
					// fourth digit gives the number of decimal places.
					vstring 	= barcode.substring( i + codeai.length(), i + codeai.length() + 6);
					i			= i + codeai.length() + 6;
					
					// For example, '3103001250' gives AI 3103, value 001250 and decnum 3. 1250 is
					// divided by 10 three times and rounded to 1.25; a decnum of 0 keeps an
					// Integer instead.
					int decnum 	= Globs.chartoint(codeai.substring(3));
					
					if( decnum > 0 ) {
						Double temp = Globs.chartodouble(vstring);
						for( j=1; j <= decnum; j++) {
							temp 	= temp / 10;
						}
						vdec	= Globs.DoubleRound( temp, decnum);
					}else{
						vint 	= Globs.chartoint(vstring);
					}
					// Only the three-digit prefix is kept, so 3103 is stored or looked up as 310.
					codeai 		= codeai.substring(0, 3);
				} 
				
				// An AI matching no branch leaves vstring empty and stores nothing. caric is
				// created on the first stored value, so it stays null if no value is found.
				if( !vstring.isEmpty() ) {
					if( caric == null ) {
						caric = new ContentValues();
					}
					
					// Without a mapping row, the raw AI is the key, with the value typed as
					// Double, Integer or String in that order of preference.
					if( striscia == null ) {
						if (vdec != null) {
							caric.put(codeai, vdec);
							vdec = null;
						}
						else if (vint != null) {
							caric.put(codeai, vint);
							vint = null;
						}
						else {
							caric.put(codeai, vstring);
						}
					}
					else {
						// With a row, the value goes under the column named in barcode128_campo_N
						// of the slot whose AI matches.
						idxab	= getIdxTab(codeai, striscia);
						if( idxab != Globs.DEF_INT ) {
							if( vdec != null ) {
								caric.put(striscia.getString("barcode128_campo_" + idxab), vdec);
								vdec = null;
							}
							else if( vint != null ) {
								caric.put( striscia.getString( "barcode128_campo_" + idxab), vint );
								vint = null;
							}
							else {
								// Start and length are applied only if the value was not already
								// cut by them. For example, CHARINIZ 3 and CHARLEN 4 turn ABCDEFGH
								// into CDEFGH and then CDEF.
								if( flp == 0 ) {
									if( striscia.getInt( "barcode128_chariniz_" + idxab ) > 0 ) 
										vstring = vstring.substring( striscia.getInt( "barcode128_chariniz_" + idxab) - 1 );
									if( striscia.getInt( "barcode128_charlen_" + idxab ) > 0 ) 
										vstring = vstring.substring(0, striscia.getInt( "barcode128_charlen_" + idxab));
								}
								
								if(striscia.getInt( "barcode128_gesmode_" + idxab ) > 0) {
									if(striscia.getInt( "barcode128_gesmode_" + idxab ) == Barcode128.GESMODE_M2)
										vstring = Globs.justifynozero( vstring );	
								}
								caric.put( striscia.getString( "barcode128_campo_" + idxab), vstring );
							}
						}
					}
				}
				
				// The loop stops once fewer than two characters remain after i, since no AI can be
				// read there.
				if( i + 1 >= barcode.length() ) break;
			}
			
			// A null result after the loop means no value was read: the user is warned and
			// execution falls through to return null.
			if( caric == null ) {
				// --------------- Segnala l'errore ------------------
				AlertDialog.Builder dialog = new AlertDialog.Builder(cx);
				dialog.setIcon( R.drawable.ic_warning );
				dialog.setTitle("Attenzione");
				dialog.setMessage( "Errore lettura Barcode UCC/EAN128!" );
				dialog.create().show();
			} else 
				return caric;
			
		} catch( Exception e ){ e.printStackTrace(); }
		
		// Also reached after a caught exception, whose stack trace is only printed.
		return null;
	}
	
	/**
	 * A first digit of 0, 1 or 2 gives a two-digit AI, except 24x and 25x, which give three digits.
	 * 30 and 37 give two digits too, while any other 3x gives four. Any other first digit returns null.
	 */
	private static String getBarcodeAI( String barcode, int idx ) {
		// ---------------------------- INIZIO Lettura parametri barcode -------------------------------		
		String 	codeai 	= null;
		// The charAt(idx + 1) checks and the substrings need two to four characters from idx on; a
		// shorter tail throws, and getBarcodeValues catches that.
		if( ( barcode.charAt( idx ) == '0' ) ||
			( barcode.charAt( idx ) == '1' ) ||
			( barcode.charAt( idx ) == '2' ) ) {

			codeai 		= barcode.substring( idx, idx + 2);
			if( barcode.charAt( idx ) == '2' && ( barcode.charAt( idx + 1 ) == '4' || barcode.charAt( idx + 1 ) == '5' ) )
				codeai 	= barcode.substring( idx, idx + 3);
		} else if( barcode.charAt( idx ) == '3' ) {
			if( barcode.charAt( idx + 1 ) == '0' ) {
				codeai 	= barcode.substring( idx, idx + 2);
			} else if( barcode.charAt( idx + 1 ) == '7' ) {
				codeai 	= barcode.substring( idx, idx + 2);
			} else {
				codeai 	= barcode.substring( idx, idx + 4);
			}
		}
		// ---------------------------- FINE Lettura parametri barcode -------------------------------
		return codeai;
	}
	
	/**
	 * Returns the slot number from 1 to 10 whose barcode128_codeai_N equals codeai ignoring case,
	 * taking the lowest slot if several match. Returns 0 when the row is null or empty, or when no
	 * slot matches.
	 */
	private static int getIdxTab( String codeai, MyHashMap striscia ) {
		int idxsta	= 1;
		if( striscia == null || striscia.isEmpty() ) {
			return 0;
		}
		while( idxsta <= 10 ) {
			if( codeai.equalsIgnoreCase( striscia.getString( "barcode128_codeai_" + idxsta) ) ) return idxsta; 
			++idxsta;
		}
		
		return 0;
	}
	
	
}
