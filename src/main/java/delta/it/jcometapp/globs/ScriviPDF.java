package delta.it.jcometapp.globs;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import delta.it.jcometapp.db.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

//###########################################################
// ClassObject: ScriviPDF
// Description: 
//		Classe di gestione scrittura file pdf semplificato
//###########################################################
public class ScriviPDF {

	private Context context = null;
	private Database db = null;
	private String err = null;
	private String mex = null;
	
	private ArrayList<MyHashMap> coordi_ff = null;
	private int rigacorpo = 0;
	/**
	 * Default step between body rows, used when addRigaCorpo gets 0.
	 */
	private int corposalto = 0;
	private int corpostart = 0;
	/**
	 * Body row at or beyond which a new page begins.
	 */
	private int corpoend = 0;
	
	/**
	 * For print type 2, rows past this value force a new page before the last-page fields are
	 * written.
	 */
	public int corpoendlastpg = 0;
	public MyHashMap vettdf = null;
	public MyHashMap vettdc = null;
	public Integer npagina = 0;
	
	private Cursor settings = null;
	private FileOutputStream fospdf = null;
	private Document docpdf = null;
	private PdfWriter pdfwriter = null;
	private File filepdf = null;
	
	// Variabili relativi al linefeed e carriage return
	private String REGEX_NEWLINE = "\\r\\n|\\r|\\n";
	
	//###########################################################
	// Costruttore di classe
	public ScriviPDF(Context context, Database db) {
		this.context = context;
		this.db = db;
		// Only the settings row with _id 1 is read. The cursor stays open until closeFile.
		Cursor aux = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
		settings = aux;
		if(settings != null)
			settings.moveToFirst();
	}
	
	//###########################################################
	public String getErr() {
		return err;
	}

	//###########################################################
	public String getMex() {
		return mex;
	}
	
	//###########################################################
	// Method: settaGenerali
	// Params:
	//		struttura, nome file
	// Return:
	//		settaGenerali, boolean
	// Desc:
	//		Imposta parametri generali per la scrittura del file di stampa
	//###########################################################
	@SuppressWarnings("resource")
	public boolean settaGenerali(MyHashMap vett_gen, String nome_file_pdf) {
		try {
			if(vett_gen == null || vett_gen.isEmpty()) {
				err = "KO";
				mex = "Errore lettura dati generali su tabella coordinate di stampa!";
				return false;
			}
			if(Globs.checkNullEmpty(nome_file_pdf))
				nome_file_pdf = "doc.pdf";
			// Values of coordi_pageform: 1 gives A3, 2 Letter, 3 Legal, 4 a custom width and
			// height in points, and 5 is rejected. Any other value keeps A4.
			Rectangle formatoPagina = PageSize.A4;
			if (vett_gen.getInt("coordi_pageform").equals(1)) {
				formatoPagina = PageSize.A3;
			} else if (vett_gen.getInt("coordi_pageform").equals(2)) {
				formatoPagina = PageSize.LETTER;
			} else if (vett_gen.getInt("coordi_pageform").equals(3)) {
				formatoPagina = PageSize.LEGAL;
			} else if (vett_gen.getInt("coordi_pageform").equals(4)) {
				formatoPagina = new Rectangle(vett_gen.getInt("coordi_pagelar"), vett_gen.getInt("coordi_pagealt"));
			} else if (vett_gen.getInt("coordi_pageform").equals(5)) {
				err = "KO";
				mex = "Il layout predefinito è per la stampa su dispositivi ad aghi, pertanto non è possibile utilizzarlo!";
				return false;
			}
			
			if (vett_gen.getInt("coordi_pageori").equals(1)) {
				//con orientamento landscape --> f.rotate()
				formatoPagina = formatoPagina.rotate();
			}
			//altrimenti è in orientamento Portrait --> f
			filepdf = new File(Globs.PATH_STAMPE+nome_file_pdf);
			fospdf = new FileOutputStream(filepdf);
			// Margins are zero because every field is placed at absolute coordinates.
			docpdf = new Document(formatoPagina, 0f, 0f, 0f, 0f);
			pdfwriter = PdfWriter.getInstance(docpdf, fospdf);
			docpdf.open();
			
			//creo un array con i valori dei campi dinamici da cercare quando ne richiamo uno per la scrittura 
			vettdf = new MyHashMap();
			vettdc = new MyHashMap();
			
			corpostart = vett_gen.getInt("coordi_corpostart");		//primo riferimento Y del corpo da usare in tutti i documenti
			corpoend = vett_gen.getInt("coordi_corpoend");			//secondo riferimento Y del corpo (se raggiunge) da usare in tutti i documenti, in particolare x fattura
			corpoendlastpg = vett_gen.getInt("coordi_corpoendlastpg"); //riferimento Y del corpo solo per l'ultima pagina
			corposalto = vett_gen.getInt("coordi_corposalto");		//salto per la gestione di uno spostamento automatico del corpo per un altro rigo
			rigacorpo = vett_gen.getInt("coordi_corpostart");		//riga corpo attuale
		} catch (DocumentException e) {
			e.printStackTrace();
			Log.i("STAMPAPDF", "DocumentException: "+e.getMessage());
			err = "KO";
			mex = e.getMessage();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("STAMPAPDF", "IOException: "+e.getMessage());
			err = "KO";
			mex = e.getMessage();
			return false;
		}
		return true;
	}
	
	//###########################################################
	// Method: closeFile
	// Params:
	//		
	// Return:
	//		closeFile, boolean
	// Desc:
	//		Chiude file di stampa
	//###########################################################
	public boolean closeFile() {
		if (settings != null) {
			settings.close();
		}
		
		try {
			if (docpdf != null) {
				// The document is closed first so iText writes its final content while the stream
				// is still open. On any failure the partial file is deleted and the message is
				// kept in mex.
				docpdf.close();
			}
			if (fospdf != null) {
				fospdf.close();
			}
			if(pdfwriter != null) {
				pdfwriter.close();
			}
		} catch (Exception e) {
			if (fospdf != null) {
				try {
					fospdf.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if(filepdf != null) {
				filepdf.delete();
			}
			err = "KO";
			mex = e.getMessage();
			e.printStackTrace();
			return false;
		}
		return true;
	}

	//###########################################################
	// Method: scrivi_fissi
	// Params:
	//		mappa stampa, tipo di stampa, numero copie, 
	//		se passare a una nuova pagina
	// Return:
	//		scrivi_fissi, boolean
	// Desc:
	//		Scrive campi di intestazione del foglio di stampa
	//###########################################################
	public boolean scrivi_fissi(ArrayList<MyHashMap> arr_stampa, Integer tipo_stampa, Integer Ncopie, boolean continua) {
		boolean esito = false;
		
		if (arr_stampa != null) {
			coordi_ff = arr_stampa;
		}
		if(tipo_stampa == null) {
			tipo_stampa = 0; 
		}
		if(Ncopie == null) {
			Ncopie = Globs.DEF_INT;
		}

		// se il corpo ha superato il limite previsto per l'ultima pagina, passa a una nuova pagina
		if(corpoendlastpg != 0 && tipo_stampa.equals(2) && rigacorpo > corpoendlastpg) {
			// Starts a new page and redraws the page fields before the last-page fields are
			// written, so those never go below corpoendlastpg. The nested call passes a null print
			// type, which becomes 0, so only mode-0 fields are redrawn.
			scrivi_fissi(null, null, null, true);				
		}
		if (continua){
			rigacorpo = corpostart;
			// iText returns false when the current page is still empty, so npagina counts only
			// pages actually added.
			if(docpdf.newPage()) {
				npagina = npagina + 1;
			}
		}
		if (coordi_ff != null && !coordi_ff.isEmpty()) {
			// Refreshed before every redraw so the header prints the current page counter.
			vettdf.put("PAGEPROG", npagina.toString());
	
			if (Globs.AZIENDA != null) {
					for (Map.Entry<String, Object> entryaz : Globs.AZIENDA.entrySet()){
						vettdf.put(entryaz.getKey(), String.valueOf(entryaz.getValue()));
					}
	
					vettdf.put("azienda_comcompleg", Globs.AZIENDA.getString("azienda_legcap")+" "+Globs.AZIENDA.getString("azienda_legcom")+" ("+Globs.AZIENDA.getString("azienda_legprv")+")");
					vettdf.put("azienda_comcompdom", Globs.AZIENDA.getString("azienda_domcap")+" "+Globs.AZIENDA.getString("azienda_domcom")+" ("+Globs.AZIENDA.getString("azienda_domprv")+")");
					vettdf.put("azienda_indleg", Globs.AZIENDA.getString("azienda_legind"));
					if (!Globs.AZIENDA.getString("azienda_legnum").isEmpty()) vettdf.put("azienda_indleg", vettdf.get("azienda_indleg")+", "+Globs.AZIENDA.getString("azienda_legnum"));
					vettdf.put("azienda_indcompleg", Globs.AZIENDA.getString("azienda_legind")+", "+Globs.AZIENDA.getString("azienda_legnum")+" ("+Globs.AZIENDA.getString("azienda_legcap")+") "+Globs.AZIENDA.getString("azienda_legcom")+" ("+Globs.AZIENDA.getString("azienda_legprv")+")");
					vettdf.put("azienda_inddom", Globs.AZIENDA.getString("azienda_domind"));
					if (!Globs.AZIENDA.getString("azienda_domnum").isEmpty()) vettdf.put("azienda_inddom", vettdf.get("azienda_inddom")+", "+Globs.AZIENDA.getString("azienda_domnum"));
					vettdf.put("azienda_indcompdom", Globs.AZIENDA.getString("azienda_domind")+", "+Globs.AZIENDA.getString("azienda_domnum")+" ("+Globs.AZIENDA.getString("azienda_domcap")+") "+Globs.AZIENDA.getString("azienda_domcom")+" ("+Globs.AZIENDA.getString("azienda_domprv")+")");
			}
			
			for (int k = 0; k < coordi_ff.size(); k++) {
				MyHashMap mappa = coordi_ff.get(k);
				// Only fields whose print mode equals tipo_stampa are drawn, so the page-break
				// redraw with mode 0 skips fields of other modes.
				if(mappa.getBoolean("coordi_disable") || !mappa.getInt("coordi_printmode").equals(tipo_stampa)) {
					continue;
				}
				
				String testoCampo = getCampoText(mappa);
				String paramIniziale = mappa.getString("coordi_param");
				int rigaAttuale = mappa.getInt("coordi_posy");	// salvo riga iniziale di stampa
				int rigaIniziale = rigaAttuale;
				// The -1 limit keeps trailing empty pieces, so a trailing newline still yields its
				// blank line and the line count matches the text.
				String[] arrayStringhe = testoCampo.split(REGEX_NEWLINE, -1);
				
				for(int j = 0; j < arrayStringhe.length; j++) {
					mappa.put("coordi_param", arrayStringhe[j]);
					scrivi_riga(mappa);
					if(j < arrayStringhe.length-1) {
						// Each further line moves down by coordi_corporigsalto, or by the font
						// size when that is unset. With coordi_posy 50 and font 10 the lines print
						// at 50, 60, 70. The new y is written into the map itself.
						rigaAttuale = rigaAttuale + (!mappa.getInt("coordi_corporigsalto").equals(Globs.DEF_INT) ? mappa.getInt("coordi_corporigsalto") : mappa.getInt("coordi_fontdim"));
						mappa.put("coordi_posy", rigaAttuale);
					}
				}
				mappa.put("coordi_param", paramIniziale);
				mappa.put("coordi_posy", rigaIniziale);
			}
			esito = true;
		}
		return esito;
	}

	//###########################################################
	// Method: scrivi_ciclici
	// Params:
	//		array con struttura elementi dettaglio
	// Return:
	//		scrivi_ciclici, boolean
	// Desc:
	//		Scrive sul file PDF tutte le righe del corpo del documento
	//###########################################################
	public boolean scrivi_ciclici(ArrayList<MyHashMap> arr_stampa) {
		
		if(arr_stampa == null) {
			return false;
		}
		ArrayList<MyHashMap> coordi_ciclici = Globs.copy_arraylist(arr_stampa);
		int rigacorpostart = 0;
		int corporigaggmax = 0;
		int salto_max = 0;
		ArrayList<MyHashMap> arr_text_multiline = null;
		
		for(int i = 0; i < coordi_ciclici.size(); i++) {
			MyHashMap mappa = coordi_ciclici.get(i);
			
			if(mappa.getBoolean("coordi_disable")) {
				continue;
			}
			// Fields without an extra-row number belong to the current body row. Single-line ones
			// are drawn at once. Multi-line ones are set aside so every single-line field is drawn
			// before the multi-line loop moves rigacorpo.
			if(mappa.getInt("coordi_corporigagg").equals(Globs.DEF_INT)) {
				String campo_text_append = getCampoText(mappa);
				String[] arrcampo_append = campo_text_append.split(REGEX_NEWLINE, -1);
				
				// se il testo è composto da una sola riga (no carriage return/line feed), stampa subito 
				if(arrcampo_append.length <= 1) {											
					mappa.put("coordi_param", campo_text_append);						
					scrivi_riga(mappa);
				} else {
					// se il testo è composto da più righe, lo processo riga per riga alla fine
					if(arr_text_multiline == null) {
						arr_text_multiline = new ArrayList<MyHashMap>();
					}
					arr_text_multiline.add(mappa);
				}
			} else {
				if(mappa.getInt("coordi_corporigagg") > corporigaggmax) {
					corporigaggmax = mappa.getInt("coordi_corporigagg");
				}
			}
		}
		
		// cicla il testo che ha carriage return (multilinea) e lo processa
		if(arr_text_multiline != null && arr_text_multiline.size() > 0) {
			for(int i = 0; i < arr_text_multiline.size(); i++) {
				MyHashMap mappa = arr_text_multiline.get(i);
					
				String campo_text = getCampoText(mappa);										
				String[] arrcampo = campo_text.split(REGEX_NEWLINE, -1);

				// stampa il campo riga per riga
				if(arrcampo.length > 1) {
					int rigainiziale = rigacorpo;
					for(int k = 0; k < arrcampo.length; k++) {
						// For fields with an absolute y, scrivi_riga subtracts this offset, so
						// line k sits corposalto*k below the first. Fields that follow the body
						// use rigacorpo, advanced below.
						mappa.put("posy_multiline", (corposalto * k));		// imposta la y corrente
						mappa.put("coordi_param", arrcampo[k]);
						scrivi_riga(mappa);
						if(k < arrcampo.length-1) {
							// rigacorpostart keeps the deepest row reached by a multi-line field,
							// while rigacorpo is put back for the next field, so all fields of the
							// row start on the same line.
							addRigaCorpo(0);
							rigacorpostart = rigacorpo;
						}
					}
					// alla fine ripristina la riga iniziale
					rigacorpo = rigainiziale;
					mappa.remove("posy_multiline");
				}
			}
		}
		
		// calcolo il valore in pixel dell'oggetto più alto
		// se > 0, avanza la riga solo 1 volta (ad es. serve x i barcode che altrimenti si sovrappongono col testo sotto)
		salto_max = -1;
		// The tallest barcode or image decides one extra advance of the body, so content below
		// does not overlap it. A barcode counts its height plus the absolute offset of its text,
		// e.g. 30 + |-8| = 38. An empty barcode with coordi_zeronum adds nothing, and -1 means
		// nothing tall was found.
		for(int i = 0; i < coordi_ciclici.size(); i++) {
			MyHashMap ff = coordi_ciclici.get(i);
			int salto = -1;
			if(ff.getBoolean("coordi_barcode")) {
				String campo = getCampoText(ff);
				if(ff.getBoolean("coordi_zeronum") && campo.isEmpty()) {
					salto = -1;
				} else {
					salto = ff.getInt("coordi_baralt") + Math.abs(ff.getInt("coordi_barposcode"));
				}
			} else if(ff.getInt("coordi_object").equals(8)) {
				salto = ff.getInt("coordi_imagealt");
			} 
			if(salto > salto_max) {	
				salto_max = salto;
			}
		}
		if(salto_max != -1) {
			addRigaCorpo(salto_max);
		}

		// When a multi-line field went deeper, its last row replaces the position reached above,
		// including any barcode or image advance.
		if(rigacorpostart != 0) {
			rigacorpo = rigacorpostart;
			rigacorpostart = 0;
		}

		// Extra rows are drawn in order from 1 to corporigaggmax. The body advances once per row,
		// before its first printed field. Empty zeronum fields do not count, barcode fields do not
		// advance, and a rectangle (object 5) also adds its own height.
		for (int numero_riga = 1; numero_riga <= corporigaggmax; numero_riga++) {
			boolean nuovariga = false;
			
			for (int i = 0; i < coordi_ciclici.size(); i++) {
				MyHashMap mappa = coordi_ciclici.get(i);

				boolean disable = mappa.getBoolean("coordi_disable");
				if(disable || mappa.getInt("coordi_corporigagg") != numero_riga) {
					continue;
				}
				
				boolean zeronum = mappa.getBoolean("coordi_zeronum");
				String zeronumtext = getCampoText(mappa);
				if(zeronum && zeronumtext.isEmpty()) {
					continue;
				}
				
				if(!nuovariga) {
					if(!mappa.getBoolean("coordi_barcode")) {
						// avanza il corpo una sola volta prima del primo campo della riga aggiuntiva
						if (mappa.getInt("coordi_object").equals(5)) {
							addRigaCorpo(mappa.getInt("coordi_corporigsalto") + mappa.getInt("coordi_rettalt"));
						} else {
							addRigaCorpo(mappa.getInt("coordi_corporigsalto"));
						}
					}
					nuovariga = true;
				}
				String campo_text = getCampoText(mappa);
				String[] arrcampo = campo_text.split(REGEX_NEWLINE, -1);
				if(arrcampo.length > 1) {	// se il testo del campo è multilinea
					int rigainiziale = rigacorpo;
					for(int k = 0; k < arrcampo.length; k++) {
						mappa.put("coordi_param", arrcampo[k]);
						scrivi_riga(mappa);
						addRigaCorpo(0);
						rigacorpostart = rigacorpo;
					}
					// alla fine ripristina la riga iniziale
					rigacorpo = rigainiziale;
				} else {					// se non c'è carriage return, stampa subito
					mappa.put("coordi_param", campo_text);
					scrivi_riga(mappa);
				}
			}
			
			if(rigacorpostart != 0) {
				rigacorpo = rigacorpostart;
				rigacorpostart = 0;
			}

		}
		// Leaves one default step after the item so the next one starts on a fresh row; this may
		// trigger a page break.
		addRigaCorpo(0);
		return true;
	}

	//###########################################################
	// Method: getCampoText
	// Params:
	//		struttura campo da scrivere
	// Return:
	//		getCampoText, String
	// Desc:
	//		Ritorna il testo formattato del campo da stampare
	//###########################################################
	public String getCampoText(MyHashMap mappa) {
		String campo = Globs.DEF_STRING;
		String text = mappa.getString("coordi_param");
		int charfirst = mappa.getInt("coordi_charfirst");
		int charlen = mappa.getInt("coordi_charlen");
		int charlenpt = mappa.getInt("coordi_charlenpt");
		int charmode = mappa.getInt("coordi_charmode");
		String formato = mappa.getString("coordi_formato");
		boolean zeronum = mappa.getBoolean("coordi_zeronum");
		String fontname = mappa.getString("coordi_fontname");
		int fontdim = mappa.getInt("coordi_fontdim");
		int fonttype = mappa.getInt("coordi_fonttype");
		
		BaseFont baseFont;
		
		try {
			// Falls back to Helvetica when the named font yields no base font or throws.
			baseFont = FontFactory.getFont(fontname, fontdim, fonttype).getBaseFont();
			if (baseFont==null) baseFont = FontFactory.getFont("Helvetica", fontdim, fonttype).getBaseFont();

		}catch (Exception e){
			baseFont = FontFactory.getFont("Helvetica", fontdim, fonttype).getBaseFont();
		}
		
		// per gli oggetti di tipo testo il parametro è la chiave del valore da stampare
		if(mappa.getInt("coordi_object").compareTo(3) < 0) {
			if(mappa.getInt("coordi_type").equals(1)) {
				text = vettdf.getString(text);
			} else {
				text = vettdc.getString(text);
			}
		}
		if(text == null) {
			text = Globs.DEF_STRING;
		}
		if(text.contains("\n") || text.contains("\r") || text.contains("\r\n")) {
			String[] arrayStringhe = text.split(REGEX_NEWLINE, -1);
			
			for(int i = 0; i < arrayStringhe.length; i++) {
				// Each line is cut by characters, then truncated or wrapped by width in points,
				// then formatted, and the lines are joined again with "\n".
				String substring = setformat(substring_charlenpt(substring_charlen(arrayStringhe[i], charfirst, charlen), baseFont, fontdim, charlenpt, charmode), formato, zeronum);
				if(i == arrayStringhe.length-1) {
					campo = campo.concat(substring);
				} else {
					campo = campo.concat(substring+"\n");
				}
			}
		} else {
			campo = setformat(substring_charlenpt(substring_charlen(text, charfirst, charlen), baseFont, fontdim, charlenpt, charmode), formato, zeronum);
		}
		return campo;
	}

	//###########################################################
	// Method: scrivi_riga
	// Params:
	//		struttura campo da scrivere
	// Return:
	//		scrivi_riga, void
	// Desc:
	//		Scrive stampa riga
	//###########################################################
	public void scrivi_riga(MyHashMap mappa) {
		
		try {
			if(mappa.getBoolean("coordi_disable")) {
				return;
			}
			
			int posx, posy, lineendx, lineendy;
			posx = mappa.getInt("coordi_posx");
			posy = getPosition(mappa.getInt("coordi_posy"));

			// A field with both coordinates at 0 is treated as not placed and skipped. The test is
			// repeated below because body fields take their y from rigacorpo.
			if(posx == 0 && posy == 0) {
				return;
			}
			lineendx = mappa.getInt("coordi_lineendx");
			lineendy = getPosition(mappa.getInt("coordi_lineendy"));			// indica dim riga tratteggiata/linea/rettangolo/cerchio

			if(!mappa.getInt("coordi_type").equals(1)) {
				// Body fields without coordi_posyabs take their y from the current body row. Both
				// ends of a line get that same y, so lines drawn there are horizontal.
				if (!mappa.getBoolean("coordi_posyabs")){
					posy = getPosition(rigacorpo);
					lineendy = getPosition(rigacorpo);
				} else if (mappa.getBoolean("coordi_posyabs") && mappa.containsKey("posy_multiline")) { //posy assoluta, appendo riga aggiuntiva x multilinea
					posy -= mappa.getInt("posy_multiline");
					lineendy -= mappa.getInt("posy_multiline");
				}
				// The marker text #ENDTEXT# stretches the line down to corpoend, such as a rule
				// spanning the whole body.
				if (mappa.getString("coordi_param").equalsIgnoreCase("#ENDTEXT#")){
					lineendy = getPosition(corpoend);
				}
			}
			float pendim = 0.5f;
			if (mappa.getFloat("coordi_pendim")!=0){
				pendim = mappa.getFloat("coordi_pendim");
			}

			if(posx == 0 && posy == 0) {
				return;
			}
			
			PdfContentByte contenuto = pdfwriter.getDirectContent();
			BaseFont baseFont;
			
			contenuto.resetRGBColorFill();
			contenuto.resetRGBColorStroke();
			
	        // Impostazione fonts
	        try {
				baseFont = FontFactory.getFont(mappa.getString("coordi_fontname"), mappa.getInt("coordi_fontdim"), mappa.getInt("coordi_fonttype")).getBaseFont();
				if (baseFont==null) baseFont = FontFactory.getFont("Helvetica", mappa.getInt("coordi_fontdim"), mappa.getInt("coordi_fonttype")).getBaseFont();

			}catch (Exception e){
				baseFont = FontFactory.getFont("Helvetica", mappa.getInt("coordi_fontdim"), mappa.getInt("coordi_fonttype")).getBaseFont();
			}
	        
	        //Character spacing
	        //Questo valore è comunque dipe dalla dimensione del font quindi è preferibile usargile in pt anziché percentuale
			contenuto.setCharacterSpacing(Globs.DEF_FLOAT);	//Reset al default
    		// The spacing is scaled by 12, so a stored 0.1 gives 1.2 pt between characters.
    		if (!mappa.getFloat("coordi_charspace").equals(Globs.DEF_FLOAT)) { //ma di fatto la dim carattere scritto in pixel è diversa in pt
            	contenuto.setCharacterSpacing(mappa.getFloat("coordi_charspace")*12); //adeguiamo per rendere uguale all'effetto della stampa
            }
    		//Char Scaling Width
            contenuto.setHorizontalScaling(100);	//Reset al default
    		if (!mappa.getFloat("coordi_charscale").equals(Globs.DEF_FLOAT)) {
            	contenuto.setHorizontalScaling(mappa.getFloat("coordi_charscale"));
            }

    		//Setting fontsize
    		if (!mappa.getInt("coordi_fontdim").equals(Globs.DEF_INT)) contenuto.setFontAndSize(baseFont, mappa.getInt("coordi_fontdim"));
            
            if (!mappa.getString("coordi_colborder").isEmpty()) {
            	// Colours are six hex digits RRGGBB. A value that is not hex, or is shorter than
            	// four characters, throws, and the outer catch then skips the whole field.
            	contenuto.setRGBColorStroke(Integer.parseInt(mappa.getString("coordi_colborder").substring(0,2),16),Integer.parseInt(mappa.getString("coordi_colborder").substring(2,4),16),Integer.parseInt(mappa.getString("coordi_colborder").substring(4),16));
            }
            if (!mappa.getString("coordi_colbackgr").isEmpty()) {
            	contenuto.setRGBColorFill(Integer.parseInt(mappa.getString("coordi_colbackgr").substring(0,2),16),Integer.parseInt(mappa.getString("coordi_colbackgr").substring(2,4),16),Integer.parseInt(mappa.getString("coordi_colbackgr").substring(4),16));
            }

            contenuto.setLineWidth(pendim);	//Pendim è la dimensione del bordo
            contenuto.setLineCap(0);
            contenuto.setLineJoin(0);
            
            // Dash patterns: unset draws a solid line (gap 0), 1 draws dashes of pen length with
            // gaps of 5, 2 draws dashes of 10 with gaps of 15, 3 draws dashes of 10 with gaps of
            // 5.
            if (mappa.getInt("coordi_pentip").equals(Globs.DEF_INT)) {
            	contenuto.setLineDash(new float[] {pendim, 0}, 0f); //Reset al default
            }else if (mappa.getInt("coordi_pentip").equals(1)) {
	            contenuto.setLineDash(new float[] {pendim, 5}, 0f);
            }else if (mappa.getInt("coordi_pentip").equals(2)) {
	            contenuto.setLineDash(new float[] {10, 15}, 0f);
            }else if (mappa.getInt("coordi_pentip").equals(3)) {
	            contenuto.setLineDash(new float[] {10, 5}, 0f);
            }

            if (mappa.getInt("coordi_object").equals(3) || mappa.getInt("coordi_object").equals(1) || mappa.getInt("coordi_object").equals(2)) {
            	// TESTO
            	if (baseFont!=null && mappa.getInt("coordi_fontdim") != 0) {
            		contenuto.beginText();
            		// coordi_align takes the PdfContentByte alignment values and coordi_rotazione
            		// is in degrees.
            		contenuto.showTextAligned(mappa.getInt("coordi_align"), mappa.getString("coordi_param"), posx, posy, mappa.getInt("coordi_rotazione"));
            		contenuto.endText();
	            }
            } else if (mappa.getInt("coordi_object").equals(4)) {			// TRATTEGGIATO/LINEA
            	if (!mappa.getInt("coordi_type").equals(1)) {
            		// Body lines are moved one row step below the current body row.
            		posy -= mappa.getInt("coordi_corporigsalto");
            		lineendy -= mappa.getInt("coordi_corporigsalto");
            	}
				contenuto.moveTo(posx, posy);
				contenuto.lineTo(lineendx, lineendy);
				contenuto.stroke();
            } else if (mappa.getInt("coordi_object").equals(5)) {
            	//RETTANGOLO-ROUNDED SQUARE
            	if (!mappa.getInt("coordi_type").equals(1)) {
            		posy -= mappa.getInt("coordi_corporigsalto");
            	}
            	if (!mappa.getInt("coordi_rettsmu").equals(Globs.DEF_INT)) {
            		// The corner radius is a third of coordi_rettsmu, e.g. 9 gives 3 pt.
            		contenuto.roundRectangle(posx, posy, mappa.getInt("coordi_rettlar"), mappa.getInt("coordi_rettalt"), mappa.getInt("coordi_rettsmu")/3f);
            	}else {
            		contenuto.rectangle(posx, posy, mappa.getInt("coordi_rettlar"), mappa.getInt("coordi_rettalt"));
            	}
            	// A rectangle is filled only for a six-digit background other than 000000, so a
            	// black background draws an outline only.
            	if (!mappa.getString("coordi_colbackgr").isEmpty() && mappa.getString("coordi_colbackgr").length() == 6 && !mappa.getString("coordi_colbackgr").equalsIgnoreCase("000000"))
					contenuto.fillStroke();
				else 
					contenuto.stroke();
            	
            	// After drawing, stroke and fill are both set to the border colour (black if none)
            	// so the label text below uses it.
            	if (!mappa.getString("coordi_colborder").isEmpty() && mappa.getString("coordi_colborder").length() == 6) {
            		contenuto.setRGBColorStroke(Integer.parseInt(mappa.getString("coordi_colborder").substring(0,2),16),Integer.parseInt(mappa.getString("coordi_colborder").substring(2,4),16),Integer.parseInt(mappa.getString("coordi_colborder").substring(4),16));
            		contenuto.setRGBColorFill(Integer.parseInt(mappa.getString("coordi_colborder").substring(0,2),16),Integer.parseInt(mappa.getString("coordi_colborder").substring(2,4),16),Integer.parseInt(mappa.getString("coordi_colborder").substring(4),16));
                }else {
                	contenuto.setRGBColorStroke(0,0,0);
                	contenuto.setRGBColorFill(0,0,0);
				}
	            if (baseFont!=null && !mappa.getString("coordi_param").isEmpty() && mappa.getInt("coordi_fontdim") != 0) {
	            	contenuto.beginText();
	            	// The label sits 3 pt from the left edge and one font size below the top. With
	            	// posy 500, height 40 and font 10 the baseline is at 530.
	            	contenuto.showTextAligned(mappa.getInt("coordi_align"), mappa.getString("coordi_param"), posx+3, posy+mappa.getInt("coordi_rettalt")-mappa.getInt("coordi_fontdim"), mappa.getInt("coordi_rotazione"));
	            	contenuto.endText();
            	}
            } else if (mappa.getInt("coordi_object").equals(6)) {
            	// ELLISSE
            	if (!mappa.getInt("coordi_type").equals(1)) {
            		posy -= mappa.getInt("coordi_corporigsalto");
            	}
            	// ellipse takes two opposite corners of its bounding box, not a width and a
            	// height.
            	contenuto.ellipse(posx, posy, posx + mappa.getInt("coordi_rettlar"), posy + mappa.getInt("coordi_rettalt"));
            	if (!mappa.getString("coordi_colbackgr").isEmpty() && mappa.getString("coordi_colbackgr").length() == 6 && !mappa.getString("coordi_colbackgr").equalsIgnoreCase("000000"))
					contenuto.fillStroke();
				else 
					contenuto.stroke();

            } else if (mappa.getInt("coordi_object").equals(8)) {
            	// IMMAGINE
            	Image im = null;
            	byte[] BlobImage = null;
            	if (!mappa.getString("coordi_param").isEmpty()) {
            		// vuol dire che è parametrizzabile
            		if (mappa.getInt("coordi_type").equals(1)) {
            			// A non-empty coordi_param names a Base64 value in vettdf or vettdc.
            			// Otherwise the Base64 kept in coordi_image is used.
            			BlobImage = Base64.decode(vettdf.getString(mappa.getString("coordi_param")), Base64.DEFAULT);
            		} else {
            			BlobImage = Base64.decode(vettdc.getString(mappa.getString("coordi_param")), Base64.DEFAULT);
            		}
            	}
            	if(BlobImage == null) {
            		BlobImage = Base64.decode(mappa.getString("coordi_image"), Base64.DEFAULT);
            	}
            	if (BlobImage != null && BlobImage.length > 0) {
        			im = Image.getInstance(BlobImage);
        		}
        		
				if (im != null) {
					im.setAlignment(8);
					im.scaleAbsolute(mappa.getInt("coordi_imagelar"), mappa.getInt("coordi_imagealt"));
					// iText places an image by its lower-left corner, so subtracting the height
					// puts its top at posy. With posy 700 and height 50 it spans 650 to 700.
					im.setAbsolutePosition(posx, posy - mappa.getInt("coordi_imagealt"));
					im.setRotationDegrees(mappa.getInt("coordi_rotazione"));
					contenuto.addImage(im);
				}
            }
            
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("STAMPAPDF", "Exception: "+e.getMessage());
		}
	}
	
	//###########################################################
	// Method: substring_charlen
	// Params:
	//		stringa, indice iniziale, lunghezza
	// Return:
	//		substring_charlen, Stringa
	// Desc:
	//		Ritorna sottostringa
	//###########################################################
	public static String substring_charlen(String param, int charfirst, int charlen) {
		String substring = param;

        if (substring==null) substring = "";
        // charfirst is 1-based. With only charfirst set, the text from that position on is kept
        // when long enough. charfirst 0 with a length means start at 1.
        if (charfirst!=0 && charlen==0) {
            if (substring.length()>=charfirst) substring = substring.substring(charfirst-1);
        }
        else {
            if (charlen!=0) {
                if (charfirst==0) charfirst=1;
                // The window is applied only when the text reaches its last character.
                // "ABCDEFGH" and "ABCD" with charfirst 2 and length 3 give "BCD", while "ABC" with
                // the same values is returned whole.
                if (substring.length()>=charfirst+charlen-1) {
                    try {
                        substring = substring.substring(charfirst-1, charfirst+charlen-1);
                    }catch (IndexOutOfBoundsException e){
                        System.out.println("substring_campo() - IndexOutOfBoundsException in substring testo etichetta!!");
                    }
                }
            }
        }
		return substring;
	}

	//###########################################################
	// Method: substring_charlenpt()
	// Params:
	//		stringa, font, dimensione font, larghezza massima in punti, modalità di spezzatura
	// Return:
	//		substring_charlenpt, String
	// Desc:
	//		Permette di scrivere una stringa spezzata su più righe
	//###########################################################
	public static String substring_charlenpt(String param, BaseFont baseFont, int fontdim, int charlen, int charmode) {
        String substring;

        // With no font the text is returned as given, even null.
        if (baseFont==null) { //Non devo fare nessun calcolo dei pt potrebbe dare errore
            substring = param;
        }else {
        	substring = param;
            if (substring==null) substring = "";
            if (!substring.isEmpty() && charlen != 0) {
				// charlen is a width in points here. Mode 0 cuts before the character at which the
				// running width reaches it. With characters 5 pt wide and a limit of 12, two
				// characters are kept.
				if (charmode == 0) {
					// tronca la stringa alla larghezza massima
					StringBuffer stringa = new StringBuffer(substring);
					float punti = 0;
					for (int i = 0; i < stringa.length(); i++) {
						punti = punti + baseFont.getWidthPoint(stringa.charAt(i), fontdim);
						if ((int) punti >= charlen) {
							substring = stringa.substring(0, i);
							break;
						}
					}
				} else if (charmode == 1 || charmode == 2) {
					// va a capo alla larghezza massima (con modalità 2 dopo l'ultimo spazio)
					StringBuffer stringa = new StringBuffer(substring);
					float punti = 0;
					int spaceposition = -1;
					
					// Mode 1 inserts a newline before the overflowing character. Mode 2 breaks
					// after the last space seen, falling back to mode 1 when there is none.
					// Newlines already in the text reset the running width. Other modes leave the
					// text unchanged.
					for (int i = 0; i < stringa.length(); i++) {
						if (stringa.charAt(i)=='\n') {
							punti = 0;
						} else {
							if (stringa.charAt(i)==' ' && charmode == 2) spaceposition = i;
							punti = punti + baseFont.getWidthPoint(stringa.charAt(i), fontdim);
							if ((int) punti >= charlen) {
								if (spaceposition!=-1) {
									i = spaceposition;
									stringa.insert(i+1, "\n").toString();
									punti = 0;
									spaceposition = -1;
								}else {
									stringa.insert(i, "\n").toString();
									punti = 0;
								}
							}
						}
					}
					substring = stringa.toString();
				}
			}
        }
		return substring;
	}
	
	//###########################################################
	// Method: setformat
	// Params:
	//		input, formato, se restituire vuoto per valori nulli
	// Return:
	//		setformat, Stringa
	// Desc:
	//		Imposta il formato di un campo o vettore
	//###########################################################
	public static String setformat(String param, String formato, boolean space) {
		String ret = param;
		Double valore;

		if(ret == null) {
			ret =  Globs.DEF_STRING;
		}
		// Empty text or an empty format is returned unchanged.
		if(!ret.isEmpty() && !formato.isEmpty()) {
			try {
				if(formato.equalsIgnoreCase("date")) {
					ret = Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, ret);
					// With space set, the default date, time or datetime prints as an empty
					// string, and "bool" likewise blanks "No".
					if(space && Globs.DEF_DATE.equals(ret)) {
						ret = Globs.DEF_STRING;
					}
				}else if(formato.equalsIgnoreCase("time")) {
					ret = Globs.convdate(Globs.DATE_VIS, Globs.TYPE_TIME, ret);
					if(space && ret.equals(Globs.DEF_TIME)) {
						ret = Globs.DEF_STRING;
					}
				}else if(formato.equalsIgnoreCase("datetime")) {
					ret = Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATETIME, ret);
					if(space && ret.equals(Globs.DEF_DATETIME)) {
						ret = Globs.DEF_STRING;
					}
				} else if(formato.equalsIgnoreCase("bool")) {
					if(Globs.chartobool(ret)) {
						ret = "Si";
					} else {
						ret = "No";
					}
					if(space && ret.equalsIgnoreCase("No")) {
						ret = Globs.DEF_STRING;
					}
				} else if(formato.equalsIgnoreCase("boolx")) {
					if(Globs.chartobool(ret)) {
						ret = "X";
					} else {
						ret = Globs.DEF_STRING;
					}
				} else {
					// A format containing %s treats the value as a date and inserts it into the
					// pattern.
					if (formato.indexOf("%s")!=-1) { //devo fare una formattazione ad es. di una data
						ret = Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, ret);
						if(space && ret.equals(Globs.DEF_DATE)) {
							return Globs.DEF_STRING;
						}
						ret = String.format (formato, ret);

					} else {
						if (ret.isEmpty()){
							ret = "0";
						}
						//Transform to Double
						if (ret.contains(",")) {
							// Commas are read as decimal points. If the text is still not a
							// number, the NumberFormatException is swallowed and the text is
							// returned with its commas already turned into dots.
							ret = ret.replace(",",".");
						}
						valore=Double.parseDouble(ret);
						if (space && valore.equals(Globs.DEF_DOUBLE)) {
							return Globs.DEF_STRING;
						}
					
						DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
						boolean vaccamIva = false;
						// Parentheses are removed from the pattern and switch negative values to
						// bracketed form. With pattern "(0.00)" in a locale using a dot, -12.5
						// gives "(12.50)".
						if (formato.contains("(") || formato.contains(")")) {
							formato = formato.replace("(", "").replace(")", "");
							vaccamIva = true;
						}
						DecimalFormat nformat = new DecimalFormat(formato, otherSymbols);
						nformat.setGroupingSize(3);
						ret = nformat.format(valore);
						
						// i valori negativi vengono racchiusi tra parentesi
						if (vaccamIva && !ret.isEmpty() && ret.startsWith("-")) {
							ret=ret.replace("-", "(");
							ret=ret.concat(")");
						}
					}
				}
			} catch (NumberFormatException e){
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	//###########################################################
	// Method: addRigaCorpo
	// Params:
	//		riga corpo da stampare
	// Return:
	//		addRigaCorpo(), void
	// Desc:
	//		Aggiunge riga al corpo
	//###########################################################
	private void addRigaCorpo(int salto) {
		// A step of 0 means the default body step corposalto. Reaching corpoend starts a new page
		// through scrivi_fissi, which resets rigacorpo to corpostart, so a rigacorpo saved earlier
		// by a caller refers to the previous page.
		if(salto != 0) {
			rigacorpo += salto;
		} else {
			rigacorpo += corposalto;
		}
		if(rigacorpo >= corpoend) {
			scrivi_fissi(null, null, null, true);
		}
	}
	
	//###########################################################
	// Method: getPosition()
	// Params:
	//		posizione riga spostamento campo
	// Return:
	//		getPosition, int
	// Desc:
	//		Cambia la posizione di un campo
	//###########################################################
	private int getPosition(int riga) {
		if(riga == 0) {
			return riga;
		}
		// Converts a top-down offset into a PDF y, whose origin is the bottom edge. On A4 (top
		// 842) an offset of 100 gives 842 - 10 - 100 = 732. Zero is returned as 0, so scrivi_riga
		// treats an unset row as not placed.
		return (int)docpdf.getPageSize().getTop() - 10 - riga;
	}
	
	//###########################################################
	// Method: getFilePDF()
	// Params:
	//		
	// Return:
	//		getFilePDF, File
	// Desc:
	//		Recupera file da generare
	//###########################################################
	public File getFilePDF() {
		return filepdf;
	}

}
