/*
 * Edits one document row, which is an article, a free comment or an ad-hoc item, and returns it to
 * the calling activity as a map of movmag_ fields. onCreate reads the local settings row, takes
 * the document context maps (clifor, causmag, tabdoc, pardoc, values) from the intent, and wires
 * the scanner input, the lookup buttons and the field watchers. TaskArticolo resolves a code or
 * barcode against the company MySQL tables in the background. It stores the article, stock, price
 * list and VAT row in activity fields, and settaCampi then copies them into the form.
 * MyTextWatcher calls scriviVett on every price or quantity edit to rebuild vettrow and the
 * computed totals. SalvaRiga validates the form and returns vettrow, plus an optional automatic
 * comment row, through setResult, while settaStato shows or hides panels by row type and by the
 * pardoc flags.
 */
package delta.it.jcometapp.magazzino;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.ArticoliListaActivity;
import delta.it.jcometapp.BarcodeScanActivity;
import delta.it.jcometapp.CommentiListaActivity;
import delta.it.jcometapp.PrezziListaActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.db.aziendali.Barcode128;
import delta.it.jcometapp.db.aziendali.Clifor;
import delta.it.jcometapp.globs.Gest_Listin;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MexBox;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A single instance serves both creating and modifying a row. The activity fields below are shared
 * state between the UI thread and the AsyncTask workers, which assign them in doInBackground.
 */
public class PopRigaDocActivity extends AppCompatActivity {
	
	private Context context = this;
	private Database db = null;
	/**
	 * The spinner position doubles as the row type everywhere in this class: 0 article, 1 comment,
	 * 2 ad-hoc item. The same number is stored in movmag_typemov, so the order of these labels
	 * must not change.
	 */
	private static String[] typerow_items = { "Articolo", "Commento", "Estemporaneo" };
	private static int REQUEST_ARTSEL = 1;
	private static int REQUEST_ARTASS = 2;
	private static int REQUEST_COMSEL = 3;
	private static int REQUEST_PREZSEL = 4;
	/**
	 * It is never assigned, so it holds 0 by Java default. onActivityResult matches the scanner
	 * activity's reply against this value.
	 */
	private static int REQUEST_BARCODE;
	/**
	 * The caller passes one of these two values in the ".typeoper" extra. When the extra is absent
	 * it defaults to a new row.
	 */
	public static int TYPEOPER_ROWNEW = 0;
	public static int TYPEOPER_ROWMOD = 1;

	/**
	 * Current date in database format, used as the reference date when Gest_Listin.calcola_prezzo
	 * recomputes a price list price.
	 */
	private String datecurr = null;
	/**
	 * This cursor stays open for the whole activity life, because settaStato and the scanner setup
	 * read settings_scanbctype and settings_typeinsdat from it after onCreate. onDestroy closes
	 * it.
	 */
	private Cursor settings = null;
	/**
	 * The row being built. scriviVett rewrites its movmag_ keys on every edit and on save, and
	 * SalvaRiga returns it as ".vettrow".
	 */
	private MyHashMap vettrow = null;
	/**
	 * Document context from the caller. Its nested "listin" map, when it has a code, overrides the
	 * clifor price list. TaskArticolo has its own field with the same name, so inside that task
	 * this one must be reached through PopRigaDocActivity.this.
	 */
	private MyHashMap values = null;
	/**
	 * anapro holds the article row, filled by TaskArticolo. scriviVett uses it for weights and
	 * accounting fields, and the price button sends it to the price list activity.
	 */
	private MyHashMap anapro = null;
	/**
	 * Automatic comment row for the current article, built in TaskArticolo step 4. SalvaRiga
	 * returns it as ".comart" so the caller can add it next to the article row.
	 */
	private MyHashMap comart = null;
	/**
	 * The active price row, or null when no valid price was found. TaskArticolo either builds it
	 * from stock prices or reads it from the listin table, and settaCampi turns it into the net
	 * and gross prices.
	 */
	private MyHashMap listin = null;
	/**
	 * Stock row of the article in the causal's deposit. It feeds the availability label, the
	 * reorder quantity rule and the last-price pricing modes.
	 */
	private MyHashMap giacen = null;
	/**
	 * VAT row whose tabiva_percaliq drives every net/gross conversion. It is loaded from the
	 * article's code in TaskArticolo, from the stored row's code in TaskModRow, and again from the
	 * typed code in SalvaRiga.
	 */
	private MyHashMap tabiva = null;
	private MyHashMap clifor = null;
	private MyHashMap causmag = null;
	private MyHashMap tabdoc = null;
	private MyHashMap pardoc = null;
	
	/**
	 * Gate for MyItemSelectedListener. While it is false, the next selection event keeps the
	 * fields and only sets it back to true. Programmatic selections such as the initial one or a
	 * loaded row's type therefore do not wipe the form, while later user changes do.
	 */
	private boolean forceClear = true;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(getLocalClassName(), "onConfigurationChanged");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poprigadocactivity);
		
		// Leggo la data attuale di sistema
		datecurr = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);

		// Recupero ID componenti grafici
		layout_barcode = (LinearLayout)findViewById(R.id.layout_barcode);
		layout_artcode = (LinearLayout)findViewById(R.id.layout_artcode);
		layout_artdesc = (LinearLayout)findViewById(R.id.layout_artdesc);
		layout_taglia = (LinearLayout)findViewById(R.id.layout_taglia);
		layout_colore = (LinearLayout)findViewById(R.id.layout_colore);
		layout_unitamis = (LinearLayout)findViewById(R.id.layout_unitamis);
		layout_quantita = (LinearLayout)findViewById(R.id.layout_quantita);
		layout_numpezzi = (LinearLayout)findViewById(R.id.layout_numpezzi);
		layout_preznettiva = (LinearLayout)findViewById(R.id.layout_preznettiva);
		layout_prezlordiva = (LinearLayout)findViewById(R.id.layout_prezlordiva);
		layout_sconto1 = (LinearLayout)findViewById(R.id.layout_sconto1);
		layout_sconto2 = (LinearLayout)findViewById(R.id.layout_sconto2);
		layout_sconto3 = (LinearLayout)findViewById(R.id.layout_sconto3);
		layout_imponettiva = (LinearLayout)findViewById(R.id.layout_imponettiva);
		layout_impolordiva = (LinearLayout)findViewById(R.id.layout_impolordiva);
		layout_codiva = (LinearLayout)findViewById(R.id.layout_codiva);
		layout_numlotto = (LinearLayout)findViewById(R.id.layout_numlotto);
		layout_dtscaden = (LinearLayout)findViewById(R.id.layout_dtscaden);

		lbl_titpoprigadoc = (TextView)findViewById(R.id.lbl_titpoprigadoc);

		cmb_typerow = (Spinner)findViewById(R.id.cmb_typerow);
		// The adapter is backed by typerow_items, so spinner positions map directly to the row
		// type numbers used by settaStato, settaCampi and SalvaRiga.
		adp_typerow = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typerow_items);
		adp_typerow.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmb_typerow.setAdapter(adp_typerow);

        btn_captbarcode = (Button)findViewById(R.id.btn_captbarcode);
        txt_barcode = (EditText)findViewById(R.id.txt_barcode);

        btn_popfindart = (Button)findViewById(R.id.btn_popfindart);
        txt_artcode = (EditText)findViewById(R.id.txt_artcode);
        txt_artdesc = (EditText)findViewById(R.id.txt_artdesc);
        txt_tabtaglia = (EditText)findViewById(R.id.txt_tabtaglia);
        txt_tabcolore = (EditText)findViewById(R.id.txt_tabcolore);
        txt_artum = (EditText)findViewById(R.id.txt_artum);
        txt_artqta = (EditText)findViewById(R.id.txt_artqta);
        lbl_artdisponib = (TextView)findViewById(R.id.lbl_artdisponib);
        txt_artpez = (EditText)findViewById(R.id.txt_artpez);
        txt_preznettiva = (EditText)findViewById(R.id.txt_preznettiva);
        txt_prezlordiva = (EditText)findViewById(R.id.txt_prezlordiva);
        btn_popfindprenett = (Button)findViewById(R.id.btn_popfindprenett);
        btn_popfindprelord = (Button)findViewById(R.id.btn_popfindprelord);
        txt_artsc1 = (EditText)findViewById(R.id.txt_sc1);
        txt_artsc2 = (EditText)findViewById(R.id.txt_sc2);
        txt_artsc3 = (EditText)findViewById(R.id.txt_sc3);
        txt_imponettiva = (EditText)findViewById(R.id.txt_imponettiva);
        txt_impolordiva = (EditText)findViewById(R.id.txt_impolordiva);
        txt_artiva = (EditText)findViewById(R.id.txt_artiva);
        txt_artlotto = (EditText)findViewById(R.id.txt_artlotto);
        txt_dtscaden = (EditText)findViewById(R.id.txt_dtscaden);

        // Apro il database
		Database.initializeInstance(this);
		db = Database.getInstance();
		db.openDatabase(this);

		// Recupero i dati nel database
		settings = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
		if (settings == null || !settings.moveToFirst()) {
			Toast.makeText(context, "Impostazioni applicazione non valide!", 1).show();
			finish();
			return;
		}

		// Toolbar
		final Toolbar tlbTool = (Toolbar)findViewById(R.id.toolbar_settings);
		setSupportActionBar(tlbTool);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Recupero dati PASSATI dall'activity che mi ha lanciato
		clifor = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".clifor"));
		causmag = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".causmag"));
		tabdoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".tabdoc"));
		pardoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".pardoc"));
		values = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".values"));

		// Setto proprietà
		txt_barcode.setFocusableInTouchMode(true);

		// This listener runs whatever the scanner mode is. It handles only a hardware enter
		// (IME_NULL) or the search action. Any other action is consumed by returning true, so it
		// does not trigger a lookup.
		txt_barcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Gestisco solo invio e ricerca
				if (actionId != EditorInfo.IME_NULL && actionId != EditorInfo.IME_ACTION_SEARCH) {
					return true;
				}
				// Switch al tipo di operazione
				MyHashMap vals = new MyHashMap();
				vals.put("barcode_barcode", txt_barcode.getText().toString());
				new TaskArticolo(vals).execute();
				// The field is cleared and focus is requested in a posted runnable, so the next
				// scan lands in the empty barcode field once the current event has finished.
				txt_barcode.setText("");
				txt_barcode.post(new Runnable() {				
					@Override
					public void run() {
						txt_barcode.requestFocus();	
					}
				});
				return false;
			}
		});
		
		// Mode 0 expects the scanner to type the code followed by a newline. Everything from the
		// first newline on is removed, so "8001234567890\n" becomes "8001234567890". The
		// setText("") that follows fires this watcher again, but with no newline it does nothing.
		if (settings.getInt(settings.getColumnIndex("settings_scanbctype")) == 0) {
			txt_barcode.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString().indexOf("\n") != -1){
						s.delete(s.toString().indexOf("\n"), s.toString().length());
						// Chiudo la tastiera
						Globs.setKeyboard((Activity)context, txt_barcode, Globs.KEYB_HIDE);
						// Switch al tipo di operazione
						MyHashMap vals = new MyHashMap();
						vals.put("barcode_barcode", s.toString());
						new TaskArticolo(vals).execute();
						txt_barcode.setText("");
						txt_barcode.post(new Runnable() {				
							@Override
							public void run() {
								txt_barcode.requestFocus();
							}
						});
					}
				}
			});
		}
		else if (settings.getInt(settings.getColumnIndex("settings_scanbctype")) == 1) {
			txt_barcode.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey (View v, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_ENTER) {
						Log.d("BARCODE", "Barcode = " + txt_barcode.getText().toString());
						if (!txt_barcode.getText().toString().isEmpty()) {
							String barcode = Globs.DEF_STRING;
							for (int i = 0; i < txt_barcode.getText().toString().length(); i++) {
								if (Character.isDigit(txt_barcode.getText().toString().charAt(i))) {
									barcode = barcode.concat(String.valueOf(txt_barcode.getText().toString().charAt(i)));
								}
								else {
									barcode = barcode.concat("|");
								}
							}
							// Chiudo la tastiera
							Globs.setKeyboard((Activity)context, txt_barcode, Globs.KEYB_HIDE);
							// Switch al tipo di operazione
							MyHashMap vals = new MyHashMap();
							vals.put("barcode_barcode", barcode);
							new TaskArticolo(vals).execute();
							txt_barcode.setText("");
							txt_barcode.post(new Runnable() {				
								@Override
								public void run() {
									txt_barcode.requestFocus();
								}
							});
							return true;
						}				
					}
					return false;
				}
			});
		}
		
		// The camera scanner replies through onActivityResult with ".lanciatoDa" and ".barcode".
		btn_captbarcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Chiamo l'activity per la selezione del barcode
				Intent i = new Intent(context, BarcodeScanActivity.class);
				i.putExtra(".lanciatoDa", getLocalClassName());
				startActivityForResult(i, REQUEST_BARCODE);
			}
		});

		// The list opened depends on the row type. For ad-hoc rows (position 2) nothing happens,
		// and settaStato hides this button for that type anyway.
		btn_popfindart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cmb_typerow.getSelectedItemPosition() == 0) {
					// Chiamo l'activity che mi restituirà l'articolo se chiuso con OK
					Intent i = new Intent(context, ArticoliListaActivity.class);
					i.putExtra(".lanciatoDa", getLocalClassName());
					i.putExtra(".typeoper", ArticoliListaActivity.TYPEOPER_ARTSEL);
					i.putExtra(".clifor", clifor);
					i.putExtra(".causmag", causmag);
					i.putExtra(".pardoc", pardoc);
					i.putExtra(".tabdoc", tabdoc);
					// The price list already resolved for this article takes precedence over the
					// one chosen at document level.
					if (listin != null) {
						i.putExtra(".listin", listin);
					}
					else if (values != null && values.getMyHashMap("listin") != null) {
						i.putExtra(".listin", values.getMyHashMap("listin"));
					}
					startActivityForResult(i, REQUEST_ARTSEL);
				}
				else if (cmb_typerow.getSelectedItemPosition() == 1) {
					// Chiamo l'activity che mi restituirà il commento se chiuso con OK
					Intent i = new Intent(context, CommentiListaActivity.class);
					i.putExtra(".lanciatoDa", getLocalClassName());
					i.putExtra(".typeoper", CommentiListaActivity.TYPEOPER_COMSEL);
					i.putExtra(".clifor", clifor);
					i.putExtra(".tabdoc", tabdoc);
					startActivityForResult(i, REQUEST_COMSEL);
				}
			}
		});
		
		// A length limit is applied only when the company configuration sets
		// aziconf_codeproeditmax to something other than DEF_INT.
		if (Globs.AZICONF != null && !Globs.AZICONF.getInt("aziconf_codeproeditmax").equals(Globs.DEF_INT)) {
			txt_artcode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Globs.AZICONF.getInt("aziconf_codeproeditmax")) });
		}
		
		// One shared watcher on the six inputs that affect totals. Each change makes scriviVett
		// recompute vettrow and refresh the computed fields.
		mytw = new MyTextWatcher();
		txt_artqta.addTextChangedListener(mytw);
		txt_preznettiva.addTextChangedListener(mytw);
		txt_prezlordiva.addTextChangedListener(mytw);
		txt_artsc1.addTextChangedListener(mytw);
		txt_artsc2.addTextChangedListener(mytw);
		txt_artsc3.addTextChangedListener(mytw);

		// Set before the spinner listener is attached, so the first selection event after layout
		// or setSelection is swallowed instead of clearing the fields.
		forceClear = false;

		// Listener cambio tipo di riga
		cmb_typerow.setOnItemSelectedListener(new MyItemSelectedListener());	

		// Shared by both price buttons. It works only for article rows that have a code. When no
		// article row is loaded yet, it sends a minimal anapro map that holds only the typed code.
		View.OnClickListener oclPrezzi = new View.OnClickListener() {
			public void onClick(View v) {
				// Chiudo la tastiera
				Globs.setKeyboard((Activity)context, null, Globs.KEYB_HIDE);
				if (cmb_typerow.getSelectedItemPosition() == 0) {
					// Codice articolo vuoto
					if (txt_artcode.getText().toString().isEmpty()) {
						Toast.makeText(context, "Selezionare un articolo!", 1).show();
					}
					else {
						// Chiamo l'activity che mi restituirà il prezzo se chiuso con OK
						Intent i = new Intent(context, PrezziListaActivity.class);
						i.putExtra(".lanciatoDa", getLocalClassName());
						i.putExtra(".typeoper", PrezziListaActivity.TYPEOPER_PREZSEL);
						if (anapro != null && !anapro.isEmpty()) {
							i.putExtra(".anapro", anapro);
						}
						else {
							MyHashMap anapro = new MyHashMap();
							anapro.put("anapro_code", txt_artcode.getText().toString());
							i.putExtra(".anapro", anapro);
						}

						i.putExtra(".clifor", clifor);
						i.putExtra(".causmag", causmag);
						startActivityForResult(i, REQUEST_PREZSEL);
					}
				}
				else {
					// Funzione disponibile solo per gli articoli!
					Toast.makeText(context, "Funzione disponibile solo per gli articoli!", 1).show();
				}
			}
		};
		btn_popfindprenett.setOnClickListener(oclPrezzi);
		btn_popfindprelord.setOnClickListener(oclPrezzi);

		// Controllo il tipo di operazione
		int typeoper = getIntent().getIntExtra(".typeoper", TYPEOPER_ROWNEW);

		if (typeoper == TYPEOPER_ROWNEW) {
			lbl_titpoprigadoc.setText("Nuova Riga");
			
			if (this.pardoc != null) {
				// The initial row type comes from pardoc_typeaddrow. The selection event this
				// causes is consumed by forceClear, so settaStato is called explicitly below.
				cmb_typerow.setSelection(pardoc.getInt("pardoc_typeaddrow"));
			}
			
			vettrow = new MyHashMap();
			
			// Setto il focus iniziale
			if (this.pardoc == null || this.pardoc.getInt("pardoc_typeaddrow").equals(0)) {
				if (settings.getInt(settings.getColumnIndex("settings_scanbctype")) == 0) {
					txt_barcode.requestFocus();
				}
				else if (settings.getInt(settings.getColumnIndex("settings_scanbctype")) == 1) {
					txt_barcode.requestFocus();
				}
				else {
					txt_artdesc.requestFocus();
				}
			}
			else {
				txt_artdesc.requestFocus();
			}
			
			// Set tipo di riga
			settaStato();

			// Recupero il barcode passato dal chiamante
			String barcode = getIntent().getStringExtra(".barcode");
			if (!Globs.checkNullEmpty(barcode)) {
				MyHashMap vals = new MyHashMap();
				vals.put("barcode_barcode", barcode);
				new TaskArticolo(vals).execute();
			}

		}
		else if (typeoper == TYPEOPER_ROWMOD) {
			lbl_titpoprigadoc.setText("Modifica Riga");

			// In modify mode the existing row arrives in ".vettrow". If it is empty the activity
			// closes with RESULT_OK and no data. Otherwise TaskModRow loads the VAT row before
			// filling the form.
			vettrow = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".vettrow"));
			if (vettrow == null || vettrow.isEmpty()) {
				Toast.makeText(context, "Riga non valida.", 1).show();
				setResult(RESULT_OK);
				finish();
			}
			else {
				new TaskModRow().execute();
			}
		}
	}
	
	/**
	 * Applies field rules in this order: always-computed fields are disabled, then panels are
	 * shown or hidden per row type, then the pardoc overrides are applied (1 disables, 2 hides),
	 * then the ad-hoc unit is unlocked, and last the company configuration can hide size and
	 * colour. Later steps override earlier ones.
	 */
	private void settaStato() {
		// Campi non editabili
		txt_artcode.setEnabled(false);
		txt_imponettiva.setEnabled(false);
		txt_impolordiva.setEnabled(false);
		if (cmb_typerow.getSelectedItemPosition() == 0) {
			btn_popfindart.setVisibility(View.VISIBLE);
			layout_barcode.setVisibility(View.VISIBLE);
			// settings_typeinsdat 0 hides barcode entry even for article rows.
			if(settings.getInt(settings.getColumnIndex("settings_typeinsdat")) == 0){
				layout_barcode.setVisibility(View.GONE);
			}
			layout_artcode.setVisibility(View.VISIBLE);
			layout_artdesc.setVisibility(View.VISIBLE);
			layout_taglia.setVisibility(View.VISIBLE);
			layout_colore.setVisibility(View.VISIBLE);
			layout_unitamis.setVisibility(View.VISIBLE);
			layout_quantita.setVisibility(View.VISIBLE);
			layout_numpezzi.setVisibility(View.VISIBLE);
			layout_preznettiva.setVisibility(View.VISIBLE);
			layout_prezlordiva.setVisibility(View.VISIBLE);
			layout_sconto1.setVisibility(View.VISIBLE);
			layout_sconto2.setVisibility(View.VISIBLE);
			layout_sconto3.setVisibility(View.VISIBLE);
			layout_imponettiva.setVisibility(View.VISIBLE);
			layout_impolordiva.setVisibility(View.VISIBLE);
			layout_codiva.setVisibility(View.VISIBLE);
			layout_numlotto.setVisibility(View.VISIBLE);
			layout_dtscaden.setVisibility(View.VISIBLE);
			lbl_artdisponib.setVisibility(View.VISIBLE);
			btn_popfindprenett.setVisibility(View.VISIBLE);
			btn_popfindprelord.setVisibility(View.VISIBLE);
			// Article descriptions come from the article table and are read only. Comment and
			// ad-hoc rows make the description editable.
			txt_artdesc.setEnabled(false);
			txt_artdesc.setLines(2);
			btn_popfindprenett.setEnabled(true);
			btn_popfindprelord.setEnabled(true);
		}
		else if (cmb_typerow.getSelectedItemPosition() == 1) {
			btn_popfindart.setVisibility(View.VISIBLE);
			layout_barcode.setVisibility(View.GONE);
			layout_artcode.setVisibility(View.GONE);
			layout_artdesc.setVisibility(View.VISIBLE);
			layout_taglia.setVisibility(View.GONE);
			layout_colore.setVisibility(View.GONE);
			layout_unitamis.setVisibility(View.GONE);
			layout_quantita.setVisibility(View.GONE);
			layout_numpezzi.setVisibility(View.GONE);
			layout_preznettiva.setVisibility(View.GONE);
			layout_prezlordiva.setVisibility(View.GONE);
			layout_sconto1.setVisibility(View.GONE);
			layout_sconto2.setVisibility(View.GONE);
			layout_sconto3.setVisibility(View.GONE);
			layout_imponettiva.setVisibility(View.GONE);
			layout_impolordiva.setVisibility(View.GONE);
			layout_codiva.setVisibility(View.GONE);
			layout_numlotto.setVisibility(View.GONE);
			layout_dtscaden.setVisibility(View.GONE);
			lbl_artdisponib.setVisibility(View.GONE);
			btn_popfindprenett.setVisibility(View.GONE);
			btn_popfindprelord.setVisibility(View.GONE);
			txt_artdesc.setEnabled(true);
			// A comment row uses the description as its whole content, so the field is enlarged to
			// 10 lines.
			txt_artdesc.setLines(10);
		}
		else if (cmb_typerow.getSelectedItemPosition() == 2) {
			btn_popfindart.setVisibility(View.GONE);
			layout_barcode.setVisibility(View.GONE);
			layout_artcode.setVisibility(View.GONE);
			layout_artdesc.setVisibility(View.VISIBLE);
			layout_taglia.setVisibility(View.GONE);
			layout_colore.setVisibility(View.GONE);
			layout_unitamis.setVisibility(View.VISIBLE);
			layout_quantita.setVisibility(View.VISIBLE);
			layout_numpezzi.setVisibility(View.GONE);
			layout_preznettiva.setVisibility(View.VISIBLE);
			layout_prezlordiva.setVisibility(View.VISIBLE);
			layout_sconto1.setVisibility(View.VISIBLE);
			layout_sconto2.setVisibility(View.VISIBLE);
			layout_sconto3.setVisibility(View.VISIBLE);
			layout_imponettiva.setVisibility(View.VISIBLE);
			layout_impolordiva.setVisibility(View.VISIBLE);
			layout_codiva.setVisibility(View.VISIBLE);
			layout_numlotto.setVisibility(View.GONE);
			layout_dtscaden.setVisibility(View.GONE);
			lbl_artdisponib.setVisibility(View.GONE);
			btn_popfindprenett.setVisibility(View.GONE);
			btn_popfindprelord.setVisibility(View.GONE);
			txt_artdesc.setEnabled(true);
			txt_artdesc.setLines(2);
		}

		// Abilito/Disabilito i campi di testo da PARDOC (1 = disabilita, 2 = nascondi)
		if (pardoc != null) {
			if (pardoc.getInt("pardoc_abiltaglia").equals(1)) {
				Globs.setPanelCompEnabled(layout_taglia, false);
			}
			else if (pardoc.getInt("pardoc_abiltaglia").equals(2)) {
				layout_taglia.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilcolore").equals(1)) {
				Globs.setPanelCompEnabled(layout_colore, false);
			}
			else if (pardoc.getInt("pardoc_abilcolore").equals(2)) {
				layout_colore.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilunitamis").equals(1)) {
				Globs.setPanelCompEnabled(layout_unitamis, false);
			}
			else if (pardoc.getInt("pardoc_abilunitamis").equals(2)) {
				layout_unitamis.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilquantita").equals(1)) {
				Globs.setPanelCompEnabled(layout_quantita, false);
			}
			else if (pardoc.getInt("pardoc_abilquantita").equals(2)) {
				layout_quantita.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilpezzi").equals(1)) {
				Globs.setPanelCompEnabled(layout_numpezzi, false);
			}
			else if (pardoc.getInt("pardoc_abilpezzi").equals(2)) {
				layout_numpezzi.setVisibility(View.GONE);
			}
			
			// This flag acts on the two price list buttons only, not on the price fields
			// themselves.
			if (pardoc.getInt("pardoc_abillistin").equals(1)) {
				btn_popfindprenett.setEnabled(false);
				btn_popfindprelord.setEnabled(false);
			}
			else if (pardoc.getInt("pardoc_abillistin").equals(2)) {
				btn_popfindprenett.setVisibility(View.GONE);
				btn_popfindprelord.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilprezzonetto").equals(1)) {
				Globs.setPanelCompEnabled(layout_preznettiva, false);
			}
			else if (pardoc.getInt("pardoc_abilprezzonetto").equals(2)) {
				// Hiding the net price also hides the net total. The gross flag below does the
				// same for the gross pair.
				layout_preznettiva.setVisibility(View.GONE);
				layout_imponettiva.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilprezzolordo").equals(1)) {
				Globs.setPanelCompEnabled(layout_prezlordiva, false);
			}
			else if (pardoc.getInt("pardoc_abilprezzolordo").equals(2)) {
				layout_prezlordiva.setVisibility(View.GONE);
				layout_impolordiva.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilsconto_1").equals(1)) {
				Globs.setPanelCompEnabled(layout_sconto1, false);
			}
			else if (pardoc.getInt("pardoc_abilsconto_1").equals(2)) {
				layout_sconto1.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilsconto_2").equals(1)) {
				Globs.setPanelCompEnabled(layout_sconto2, false);
			}
			else if (pardoc.getInt("pardoc_abilsconto_2").equals(2)) {
				layout_sconto2.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilsconto_3").equals(1)) {
				Globs.setPanelCompEnabled(layout_sconto3, false);
			}
			else if (pardoc.getInt("pardoc_abilsconto_3").equals(2)) {
				layout_sconto3.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abiliva").equals(1)) {
				Globs.setPanelCompEnabled(layout_codiva, false);
			}
			else if (pardoc.getInt("pardoc_abiliva").equals(2)) {
				layout_codiva.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abilnumlotto").equals(1)) {
				Globs.setPanelCompEnabled(layout_numlotto, false);
			}
			else if (pardoc.getInt("pardoc_abilnumlotto").equals(2)) {
				layout_numlotto.setVisibility(View.GONE);
			}
			
			if (pardoc.getInt("pardoc_abildtscadenza").equals(1)) {
				Globs.setPanelCompEnabled(layout_dtscaden, false);
			}
			else if (pardoc.getInt("pardoc_abildtscadenza").equals(2)) {
				layout_dtscaden.setVisibility(View.GONE);
			}
		}
		
		// Runs after the pardoc block, so a pardoc "disable unit" setting never locks the unit of
		// an ad-hoc row. A unit panel hidden by pardoc stays hidden.
		if (cmb_typerow.getSelectedItemPosition() == 2) {
			// Se Estemporaneo posso editare sempre l'unità di misura
			Globs.setPanelCompEnabled(layout_unitamis, true);
		}
        
        // When the company does not manage sizes and colours, these panels are hidden whatever the
        // row type and pardoc say.
        if (Globs.AZICONF != null && !Globs.AZICONF.getBoolean("aziconf_abiltagliecolori")) {
        	layout_taglia.setVisibility(View.GONE);
        	layout_colore.setVisibility(View.GONE);
        }
	}
	
	/**
	 * type selects the source map: 0 an article resolved by TaskArticolo, 1 a stored movmag row
	 * being modified, 2 a comment chosen from the list, 3 a price chosen from the price list. At
	 * the end, focus and the keyboard move to the field that fits the final row type.
	 */
	private void settaCampi(int type, MyHashMap vals) {
		if (type == 0) {
			// Anapro
			cmb_typerow.setSelection(0,false);
			txt_artcode.setText(vals.getString("anapro_code"));
			txt_artdesc.setText(vals.getString("anapro_descript"));
			txt_tabtaglia.setText(vals.getString("barcode_tag"));
			txt_tabcolore.setText(vals.getString("barcode_col"));
			// The watcher is still attached in this branch, so each setText here triggers
			// scriviVett, and the totals are recomputed as the fields fill.
			txt_artqta.setText(Globs.DEF_STRING);
			txt_preznettiva.setText(Globs.DEF_STRING);
			txt_prezlordiva.setText(Globs.DEF_STRING);
			txt_artum.setText(vals.getString("anapro_unitamis"));
			// A VAT code set on the clifor replaces the article's own code in the field. tabiva is
			// still the row loaded from the article's code until SalvaRiga reloads it from this
			// field.
			if (clifor != null && !clifor.getString("clifor_codesiva").isEmpty()) {
				txt_artiva.setText(clifor.getString("clifor_codesiva"));
			}
			else {
				txt_artiva.setText(vals.getString("anapro_iva"));
			}
			txt_artpez.setText(vals.getString("anapro_numpezzi"));
			// The proposed quantity follows pardoc_gestqta: 1 number of packages, 2 or 3 net or
			// gross weight, 4 or 5 weight times pieces, 6 volume, 7 blank, 8 one. Value 9 uses the
			// reorder rule, and any other value keeps anapro_numpezzi.
			if (pardoc != null) {
				Double qta = vals.getDouble("anapro_numpezzi");
				if (pardoc.getInt("pardoc_gestqta").equals(1)) {
					qta = vals.getDouble("anapro_numcolli");
				}
				else if (pardoc.getInt("pardoc_gestqta").equals(2)) {
					qta = vals.getDouble("anapro_pesonetto");
				}
				else if (pardoc.getInt("pardoc_gestqta").equals(3)) {
					qta = vals.getDouble("anapro_pesolordo");
				}
				else if (pardoc.getInt("pardoc_gestqta").equals(4)) {
					qta = vals.getDouble("anapro_pesonetto") * vals.getDouble("anapro_numpezzi");
				}
				else if (pardoc.getInt("pardoc_gestqta").equals(5)) {
					qta = vals.getDouble("anapro_pesolordo") * vals.getDouble("anapro_numpezzi");
				}
				else if (pardoc.getInt("pardoc_gestqta").equals(6)) {
					qta = vals.getDouble("anapro_volume");
				}
				else if (pardoc.getInt("pardoc_gestqta").equals(7)) {
					qta = Globs.DEF_DOUBLE;
				}
				else if (pardoc.getInt("pardoc_gestqta").equals(8)) {
					qta = 1D;
				}
				else if (pardoc.getInt("pardoc_gestqta").equals(9)) {
					// Reorder rule: it applies only when a minimum stock is set. Available =
					// giacatt + qtaordfor − |qtaimpcli|, for example 5 + 2 − |−3| = 4. If that is
					// at or below the minimum (say 10), the economic lot is proposed. Otherwise
					// the pieces default stays.
					if (giacen != null) {
						if (!giacen.getDouble("giacen_scortamin").equals(Globs.DEF_DOUBLE)) {
							Double qtaAgg = giacen.getDouble("giacen_giacatt") + giacen.getDouble("giacen_qtaordfor") - Math.abs(giacen.getDouble("giacen_qtaimpcli"));
							if (qtaAgg.compareTo(giacen.getDouble("giacen_scortamin")) <= 0) {
								qta = giacen.getDouble("giacen_lottoecon");
							}
						}
					}
				}
				txt_artqta.setText(String.valueOf(Globs.DoubleRound(qta,7)));
			}
			if (giacen != null) {
				// The label computes availability as giacatt + qtaordfor − qtaimpcli with no
				// absolute value. For example, 10 + 5 − 3 shows 12.
				Double disponib = giacen.getDouble("giacen_giacatt") + giacen.getDouble("giacen_qtaordfor") - giacen.getDouble("giacen_qtaimpcli"); 
				lbl_artdisponib.setText("Giacenza: " + Globs.setdec(giacen.getDouble("giacen_giacatt"), "###,##0.00#", ',') + " - Disponibiltà: " + Globs.setdec(disponib, "###,##0.00#", ','));
			}
			// Clifor discounts are written only when set. The price list discounts below are used
			// only when a clifor is present and its first discount is unset.
			if (clifor != null && !clifor.getDouble("clifor_sconto_1").equals(Globs.DEF_DOUBLE)) {
				txt_artsc1.setText(clifor.getString("clifor_sconto_1"));
			}
			if (clifor != null && !clifor.getDouble("clifor_sconto_2").equals(Globs.DEF_DOUBLE)) {
				txt_artsc2.setText(clifor.getString("clifor_sconto_2"));
			}
			if (clifor != null && !clifor.getDouble("clifor_sconto_3").equals(Globs.DEF_DOUBLE)) {
				txt_artsc3.setText(clifor.getString("clifor_sconto_3"));
			}
			// A price row that carries a code, as read from the listin table, is recalculated for
			// quantity 1 at today's date. Rows built from stock prices have no listin_code and
			// keep their stored price.
			if (listin != null && !listin.isEmpty() && !listin.containsKey("errmex")) {
				if (listin.containsKey("listin_code") && listin.getString("listin_code") != null &&
					!listin.getString("listin_code").isEmpty())
				{
					listin = Gest_Listin.calcola_prezzo(datecurr, 1D, listin, listin.getInt("listin_typeprezsco"), Gest_Listin.MODPREZZ_NULL, null, null);
				}
				Double preznetto = Globs.DEF_DOUBLE;
				Double prezlordo = Globs.DEF_DOUBLE;
				if (listin.getDouble("listin_prezatt").equals(Globs.DEF_DOUBLE)) {}
				else {
					// If the list price includes VAT, the net is derived with Globs.scorporo and
					// rounded to 4 decimals. Otherwise the gross is net × (1 + rate/100) rounded
					// to 2, for example 10 at 22% gives 12.2. Without a usable VAT rate the other
					// price stays DEF_DOUBLE.
					if (listin.getBoolean("listin_lordiva")) {
						prezlordo = listin.getDouble("listin_prezatt");
						if (tabiva != null && !tabiva.containsKey("errmex") && !tabiva.getDouble("tabiva_percaliq").equals(Globs.DEF_DOUBLE)) {
							preznetto = Globs.DoubleRound(Globs.scorporo(prezlordo,tabiva.getDouble("tabiva_percaliq")),4);
						}
					}
					else {
						preznetto = listin.getDouble("listin_prezatt");
						if (tabiva != null && !tabiva.containsKey("errmex") && !tabiva.getDouble("tabiva_percaliq").equals(Globs.DEF_DOUBLE)) {
							prezlordo = Globs.DoubleRound(preznetto + preznetto * tabiva.getDouble("tabiva_percaliq") / 100.0,2);
						}
					}
				}
				if (clifor != null && clifor.getDouble("clifor_sconto_1").equals(Globs.DEF_DOUBLE)) {
					if (!listin.getDouble("listin_scontoatt_1").equals(Globs.DEF_DOUBLE)) {
						txt_artsc1.setText(listin.getString("listin_scontoatt_1"));
					}
					if (!listin.getDouble("listin_scontoatt_2").equals(Globs.DEF_DOUBLE)) {
						txt_artsc2.setText(listin.getString("listin_scontoatt_2"));
					}
					if (!listin.getDouble("listin_scontoatt_3").equals(Globs.DEF_DOUBLE)) {
						txt_artsc3.setText(listin.getString("listin_scontoatt_3"));
					}					
				}
				// Both prices are written even when still DEF_DOUBLE. Each write fires the
				// watcher, which recomputes the opposite price and the totals.
				txt_preznettiva.setText(preznetto.toString());
				txt_prezlordiva.setText(prezlordo.toString());
			}
			txt_artlotto.setText(Globs.DEF_STRING);
			txt_dtscaden.setText(Globs.DEF_STRING);
		}
		else if (type == 1) {
			// Rimuovo Text Watcher
			txt_artqta.removeTextChangedListener(mytw);
			txt_preznettiva.removeTextChangedListener(mytw);
			txt_prezlordiva.removeTextChangedListener(mytw);
			txt_artsc1.removeTextChangedListener(mytw);
			txt_artsc2.removeTextChangedListener(mytw);
			txt_artsc3.removeTextChangedListener(mytw);

			forceClear = false;

			// Movmag
			cmb_typerow.setSelection(Integer.valueOf(vals.getInt("movmag_typemov")),false);
			txt_artcode.setText(vals.getString("movmag_codepro"));
			txt_artdesc.setText(vals.getString("movmag_descpro"));
			txt_tabtaglia.setText(vals.getString("movmag_tabtaglia"));
			txt_tabcolore.setText(vals.getString("movmag_tabcolore"));
			txt_artum.setText(vals.getString("movmag_unitamis"));
			txt_artqta.setText(vals.getString("movmag_quantita"));
			txt_artpez.setText(vals.getString("movmag_numpezzi"));
			txt_preznettiva.setText(vals.getString("movmag_preznettiva"));
			txt_prezlordiva.setText(vals.getString("movmag_prezlordiva"));
			txt_artsc1.setText(vals.getString("movmag_sconto_1"));
			txt_artsc2.setText(vals.getString("movmag_sconto_2"));
			txt_artsc3.setText(vals.getString("movmag_sconto_3"));
			txt_imponettiva.setText(vals.getString("movmag_imponettiva"));
			txt_impolordiva.setText(vals.getString("movmag_impolordiva"));
			txt_artiva.setText(vals.getString("movmag_codiva"));
			txt_artlotto.setText(vals.getString("movmag_numlotto"));
			// Stored dates are in database format and are converted to the display format for
			// editing. scriviVett converts them back on save.
			txt_dtscaden.setText(vals.getDateVIS("movmag_dtscadenza"));
		
			// Aggiungo Text Watcher
			txt_artqta.addTextChangedListener(mytw);
			txt_preznettiva.addTextChangedListener(mytw);
			txt_prezlordiva.addTextChangedListener(mytw);
			txt_artsc1.addTextChangedListener(mytw);
			txt_artsc2.addTextChangedListener(mytw);
			txt_artsc3.addTextChangedListener(mytw);
		}
		else if (type == 2) {
			txt_artdesc.setText(vals.getString("commen_testo"));
		}
		else if (type == 3) {
			// Same net/gross derivation as for an article. Here the chosen price list's three
			// discounts overwrite the discount fields unconditionally, even when they are unset.
			Double preznetto = Globs.DEF_DOUBLE;
			Double prezlordo = Globs.DEF_DOUBLE;
			if (vals.getDouble("listin_prezatt").equals(Globs.DEF_DOUBLE)) {}
			else {
				if (vals.getBoolean("listin_lordiva")) {
					prezlordo = vals.getDouble("listin_prezatt");
					if (tabiva != null && !tabiva.containsKey("errmex") && !tabiva.getDouble("tabiva_percaliq").equals(Globs.DEF_DOUBLE)) {
						preznetto = Globs.DoubleRound(Globs.scorporo(prezlordo,tabiva.getDouble("tabiva_percaliq")),4);
					}
				}
				else {
					preznetto = vals.getDouble("listin_prezatt");
					if (tabiva != null && !tabiva.containsKey("errmex") && !tabiva.getDouble("tabiva_percaliq").equals(Globs.DEF_DOUBLE)) {
						prezlordo = Globs.DoubleRound(preznetto + preznetto * tabiva.getDouble("tabiva_percaliq") / 100.0,2);
					}
				}
			}
			txt_artsc1.setText(vals.getString("listin_scontoatt_1"));
			txt_artsc2.setText(vals.getString("listin_scontoatt_2"));
			txt_artsc3.setText(vals.getString("listin_scontoatt_3"));
			txt_preznettiva.setText(preznetto.toString());
			txt_prezlordiva.setText(prezlordo.toString());
		}
		
		// For article rows the keyboard is opened in a posted runnable, after the focus request
		// has taken effect.
		if (cmb_typerow.getSelectedItemPosition() == 0) {
			txt_artqta.requestFocus();
			txt_artqta.post(new Runnable() {			
				@Override
				public void run() {
					Globs.setKeyboard((Activity)context, txt_artqta, Globs.KEYB_SHOW);
				}
			});
		}
		else if (cmb_typerow.getSelectedItemPosition() == 1) {
			txt_artdesc.requestFocus();
			Globs.setKeyboard((Activity)context, txt_artdesc, Globs.KEYB_SHOW);
		}
		else if (cmb_typerow.getSelectedItemPosition() == 2) {
			txt_artdesc.requestFocus();
			Globs.setKeyboard((Activity)context, txt_artdesc, Globs.KEYB_SHOW);
		}
	}	
	
	/**
	 * Rebuilds vettrow from the current field texts and the loaded anapro, listin and tabiva. It
	 * runs on the UI thread from the watcher and on the SalvaRiga worker thread before saving. Its
	 * only exit returns true.
	 */
	private boolean scriviVett() {
		// Tipo di operazione
		int typeoper = getIntent().getIntExtra(".typeoper", TYPEOPER_ROWNEW);
		
		// Calcolo i nuovi prezzi rispetto ai totali
		Double quantita = Globs.chartodouble(txt_artqta.getText().toString()); 
		Double numpezzi = Globs.chartodouble(txt_artpez.getText().toString());
		Double preznetto = Globs.chartodouble(txt_preznettiva.getText().toString());
		Double prezlordo = Globs.chartodouble(txt_prezlordiva.getText().toString());
		Double sconto = Globs.DEF_DOUBLE;
		Double sconto1 = Globs.chartodouble(txt_artsc1.getText().toString());
		Double sconto2 = Globs.chartodouble(txt_artsc2.getText().toString());
		Double sconto3 = Globs.chartodouble(txt_artsc3.getText().toString());
		Double imponettiva = Globs.DEF_DOUBLE;
		Double impolordiva = Globs.DEF_DOUBLE;
		Double imposconto = Globs.DEF_DOUBLE;
		Double prezzoapplicato = Globs.DEF_DOUBLE;
		// pardoc_typepreziva 1 or 3 means prices are entered including VAT. The gross price is
		// then the base for discounts, and the net is derived from it.
		boolean lordiva = (pardoc!=null&&(pardoc.getInt("pardoc_typepreziva").equals(1)||pardoc.getInt("pardoc_typepreziva").equals(3)));
		prezzoapplicato = ((lordiva)?prezlordo:preznetto);
		
		// Totals are computed only when both quantity and the applied price are set. Otherwise the
		// totals and the discount amount stay DEF_DOUBLE, and the prices are stored as typed.
		if(!quantita.equals(Globs.DEF_DOUBLE)&&!prezzoapplicato.equals(Globs.DEF_DOUBLE)){
			// Applico gli sconti
			if(!sconto1.equals(Globs.DEF_DOUBLE)) prezzoapplicato -= (prezzoapplicato * sconto1 / 100);
			if(!sconto2.equals(Globs.DEF_DOUBLE)) prezzoapplicato -= (prezzoapplicato * sconto2 / 100);
			if(!sconto3.equals(Globs.DEF_DOUBLE)) prezzoapplicato -= (prezzoapplicato * sconto3 / 100);
			prezzoapplicato = Globs.DoubleRound(prezzoapplicato,4);
			
			if(!lordiva){
				// Al netto dell'iva
				imponettiva = Globs.DoubleRound(quantita * prezzoapplicato, 2);
				Double importo = quantita * preznetto;
				if(!importo.equals(Globs.DEF_DOUBLE)) imposconto = importo - imponettiva;
				// Calcolo l'importo lordo
				if(tabiva!=null && !tabiva.containsKey("errmex") && !tabiva.getDouble("tabiva_percaliq").equals(Globs.DEF_DOUBLE)){
					// Preznetto
					if(!preznetto.equals(Globs.DEF_DOUBLE)){
						// preznetto + ( preznetto * (percentuale/100) )
						prezlordo = preznetto + preznetto * tabiva.getDouble("tabiva_percaliq")/100;
						prezlordo = Globs.DoubleRound(prezlordo,4);
					}
					// Totale
					if(!imponettiva.equals(Globs.DEF_DOUBLE)){
						// prezzo + ( prezzo * (percentuale/100) )
						impolordiva = imponettiva + imponettiva * tabiva.getDouble("tabiva_percaliq")/100;
						impolordiva = Globs.DoubleRound(impolordiva,2);
					}
				}
				else{
					// Without a valid VAT row the gross values simply mirror the net ones.
					impolordiva = imponettiva;
					prezlordo = preznetto;
				}
			}
			else{
				// Calcolo importo lordo
				imponettiva = Globs.DoubleRound(quantita * prezzoapplicato, 2);
				Double importo = quantita * prezlordo;
				if(!importo.equals(Globs.DEF_DOUBLE)) imposconto = importo - imponettiva;
				// Scorporo l'iva per ricavare i valori netti
				if(tabiva!=null && !tabiva.containsKey("errmex") && !tabiva.getDouble("tabiva_percaliq").equals(Globs.DEF_DOUBLE)){
					if(!prezlordo.equals(Globs.DEF_DOUBLE)){
						preznetto = Globs.DoubleRound(Globs.scorporo(prezlordo,tabiva.getDouble("tabiva_percaliq")),2);
					}
					if(!imponettiva.equals(Globs.DEF_DOUBLE)){
						impolordiva = imponettiva;
						imponettiva = Globs.DoubleRound(Globs.scorporo(impolordiva,tabiva.getDouble("tabiva_percaliq")),2);
					}
					else{
						impolordiva = imponettiva;
					}
				}
				else{
					impolordiva = imponettiva;
					preznetto = prezlordo;
				}
			}
		}
		
		// Set Dati
		vettrow.put("movmag_typemov", cmb_typerow.getSelectedItemPosition());
		vettrow.put("movmag_codepro", txt_artcode.getText().toString());
		vettrow.put("movmag_descpro", txt_artdesc.getText().toString());
		vettrow.put("movmag_tabtaglia", txt_tabtaglia.getText().toString().toUpperCase());
		vettrow.put("movmag_tabcolore", txt_tabcolore.getText().toString().toUpperCase());
		vettrow.put("movmag_unitamis", txt_artum.getText().toString());
		vettrow.put("movmag_quantita", quantita);
		vettrow.put("movmag_numpezzi", numpezzi);
		if (listin != null) {
			vettrow.put("movmag_codelistin", listin.getString("listin_code"));
		}
		vettrow.put("movmag_preznettiva", preznetto);
		vettrow.put("movmag_imponettiva", imponettiva);
		vettrow.put("movmag_imposconto", imposconto);
		vettrow.put("movmag_prezlordiva", prezlordo);
		vettrow.put("movmag_impolordiva", impolordiva);
		vettrow.put("movmag_sconto_1", sconto1);
		vettrow.put("movmag_sconto_2", sconto2);
		vettrow.put("movmag_sconto_3", sconto3);
		vettrow.put("movmag_codiva", txt_artiva.getText().toString());
		vettrow.put("movmag_numlotto", txt_artlotto.getText().toString());
		// The display date is converted back to database format.
		vettrow.put("movmag_dtscadenza", Globs.convdate(Globs.DATE_DBS, Globs.TYPE_DATE, txt_dtscaden.getText().toString()));

		// These values come from the article only when a lookup has loaded it. Weights scale with
		// quantity, for example a net weight of 0.5 × quantity 4 = 2.0, rounded to 4 decimals.
		if (anapro != null) {
			vettrow.put("movmag_numcolli", anapro.getDouble("anapro_numcolli"));
			vettrow.put("movmag_coefmoltip", anapro.getDouble("anapro_coefmoltip"));
			vettrow.put("movmag_pesolordo", Globs.DoubleRound(anapro.getDouble("anapro_pesolordo") * quantita ,4));
			vettrow.put("movmag_pesonetto", Globs.DoubleRound(anapro.getDouble("anapro_pesonetto") * quantita ,4));
			vettrow.put("movmag_indicontab", anapro.getInt("anapro_indicontab"));
			vettrow.put("movmag_tabscontopro", anapro.getInt("anapro_sconto"));
			vettrow.put("movmag_tabprovvpro", anapro.getString("anapro_tabprovv"));
		}

		return true;
	}

	/**
	 * Doubles backslashes and single quotes so a value can sit inside a '...' SQL literal, so
	 * O'Neil becomes O''Neil. Null passes through as null.
	 */
	private static String escapeSql(String value) {
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Replies are routed first by the ".lanciatoDa" extra the child activity sets, then by request
	 * code. A reply with no data Intent is ignored entirely.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Arrivo di risposta da altre activity
		if (data != null) {
			String lanciatoDa = data.getStringExtra(".lanciatoDa");

			if (lanciatoDa.equalsIgnoreCase("ArticoliListaActivity")) {
				
				if (requestCode == REQUEST_ARTSEL) {
					if (resultCode == RESULT_OK) {
						// Only the code is taken from the selection. The full lookup runs again so
						// that stock, price list and VAT are loaded as for a scan.
						MyHashMap anapro = Globs.getMyHashMapCast(data.getSerializableExtra(".anapro"));
						if (anapro == null || anapro.isEmpty()) return;
						
						((EditText)findViewById(R.id.txt_barcode)).setText(Globs.DEF_STRING);
	
						// Switch al tipo di operazione
						MyHashMap vals = new MyHashMap();
						vals.put("anapro_code", anapro.getString("anapro_code"));
						new TaskArticolo(vals).execute();
					}
				}
				else if (requestCode == REQUEST_ARTASS){
					if (resultCode == RESULT_OK) {
						MyHashMap anapro = Globs.getMyHashMapCast(data.getSerializableExtra(".anapro"));
						if (anapro == null || anapro.isEmpty()) return;
						
						((EditText)findViewById(R.id.txt_barcode)).setText(Globs.DEF_STRING);
						// Switch al tipo di operazione
						MyHashMap vals = new MyHashMap();
						vals.put("anapro_code", anapro.getString("anapro_code"));
						// ".barcode_add" carries the unrecognised barcode, so step 3 of
						// TaskArticolo links it to the chosen article.
						vals.put(".barcode_add", data.getStringExtra(".barcode"));
						new TaskArticolo(vals).execute();
					}
				}
			}
			else if(lanciatoDa.equalsIgnoreCase("CommentiListaActivity")){
				if (requestCode == REQUEST_COMSEL) {
					// Comment and price replies are not filtered on resultCode. Only a non-empty
					// map is required before the fields are filled.
					MyHashMap commen = Globs.getMyHashMapCast(data.getSerializableExtra(".commen"));
					if (commen == null || commen.isEmpty()) return;
					
					settaCampi(2, commen);
				}
			}
			else if(lanciatoDa.equalsIgnoreCase("PrezziListaActivity")){
				if (requestCode == REQUEST_PREZSEL) {
					MyHashMap vals = Globs.getMyHashMapCast(data.getSerializableExtra(".listin"));
					if (vals == null || vals.isEmpty()) return;
					
					settaCampi(3, vals);
				}
			}
			else if (lanciatoDa.equalsIgnoreCase("BarcodeScanActivity")) {
				// Compared against REQUEST_BARCODE, the request code used when the scanner was
				// launched.
				if (requestCode == REQUEST_BARCODE) {
					if(resultCode == RESULT_OK){
						((EditText)findViewById(R.id.txt_barcode)).setText(data.getStringExtra(".barcode"));
						
						// Switch al tipo di operazione
						MyHashMap vals = new MyHashMap();
						vals.put("barcode_barcode", data.getStringExtra(".barcode"));
						new TaskArticolo(vals).execute();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Globs.setKeyboard((Activity)this, null, Globs.KEYB_HIDE);
		if (settings != null) settings.close();
		// Chiudo database
		if (db != null) {
			db.closeDatabase();	
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Log.d(getLocalClassName(), "Entrata");
		}
		else {
			Log.d(getLocalClassName(), "Uscita");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * The menu provides the save action handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up navigation discards the row with RESULT_CANCELED. Save validates in SalvaRiga, which
		// finishes the activity only on success.
		if (id == android.R.id.home) {
			// Chiudo la tastiera virtuale
			Globs.setKeyboard((Activity)this, null, Globs.KEYB_HIDE);
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (id == R.id.action_save) {
			// Chiudo la tastiera virtuale
			Globs.setKeyboard((Activity)this, null, Globs.KEYB_HIDE);
			new SalvaRiga().execute();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resolves an article code or a scanned barcode to an article row. It loads the related
	 * comment, stock, price list and VAT rows into the activity fields in numbered steps, and
	 * settaCampi shows the result on success.
	 */
	class TaskArticolo extends AsyncTask<String, String, String> { 
		private ProgressDialog dlg = null;
		private String err = null;
		private String mex = null;
		private MyHashMap values = null;
		/**
		 * The key actually searched, whether a typed code, a raw barcode or one extracted from
		 * Code 128 data, without any size or colour suffix. onPostExecute also uses it to decide
		 * whether to offer linking the barcode to an article.
		 */
		private String barcode = Globs.DEF_STRING;
		/**
		 * Non-null only when the Code 128 branch ran and Barcode128 returned values. Its entries
		 * later fill quantity, lot, expiry and pieces.
		 */
		private ContentValues barcode128 = null;
		   
		public TaskArticolo(MyHashMap vals){ 
		   values = vals;
		   dlg = new ProgressDialog(context);
		   dlg.setTitle("Attendere...");
		   dlg.setMessage("Ricerca Articolo...");
		   dlg.setIndeterminate(true);
		   dlg.setCancelable(false);
		   // The dialog cannot be dismissed by back or outside touch. Only this button cancels the
		   // task, interrupting the worker, after which onCancelled runs instead of onPostExecute.
		   dlg.setButton(ProgressDialog.BUTTON_NEGATIVE,"Interrompi esecuzione", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   cancel(true);
                   dialog.dismiss();
               }
		   });
		   dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} 
		
		@Override 
		protected void onPreExecute() { 
			super.onPreExecute(); 
			dlg.show();
		} 
		
		@Override 
		protected String doInBackground(String... params) {
			String ret = Globs.RET_OK;
			
			// STEP 0
			if(values != null && !values.isEmpty()){
				// The input must carry either an article code or a barcode key, otherwise the
				// lookup fails at once.
				if(!values.containsKey("anapro_code") && !values.containsKey("barcode_barcode")){
					err = "KO"; mex = "Codice articolo / Barcode non valido!";
					return Globs.RET_ERROR;
				}
				else{
					// Cleared first, so an automatic comment found for a previous article is not
					// returned with this one.
					comart = null;
					
					// STEP 1
					if(values.containsKey("anapro_code") && !Globs.checkNullEmpty(values.getString("anapro_code"))){
						barcode = values.getString("anapro_code");
					}
					else if(values.containsKey("barcode_barcode") && !Globs.checkNullEmpty(values.getString("barcode_barcode"))){
						// Codes longer than 13 characters that start with "01" are parsed as Code
						// 128. The article key is taken from movmag_codepro if present, else from
						// the "01" entry. If neither is present the key stays empty and the lookup
						// fails just below.
						if(values.getString("barcode_barcode").length() > 13 && values.getString("barcode_barcode").startsWith("01")){
							// Trattasi di barcode 128
							barcode128 = Barcode128.getBarcodeValues(context, "mag0100", null, values.getString("barcode_barcode"));
							if (barcode128 != null) {
								if(barcode128.containsKey("movmag_codepro")) barcode = barcode128.getAsString("movmag_codepro");
								else if(barcode128.containsKey("01")) barcode = barcode128.getAsString("01");
							}
						}else{
							barcode = values.getString("barcode_barcode");
						}
					}

					if(Globs.checkNullEmpty(barcode)){
						err = "KO"; mex = "Codice articolo / Barcode non valido!";
						return Globs.RET_ERROR;
					}
					
					// STEP 2
					String tag = Globs.DEF_STRING;
					String col = Globs.DEF_STRING;
					// Elimino taglia e/o colore e rimetto il barcode nella var originale
					if (Globs.AZICONF != null && Globs.AZICONF.getBoolean("aziconf_abiltagliecolori") &&
							(barcode.contains(Gest_Mag.ETIC_SEPCHARTAG) || barcode.contains(Gest_Mag.ETIC_SEPCHARCOL)))
					{
						if (barcode.contains(Gest_Mag.ETIC_SEPCHARTAG)) {
							if (barcode.contains(Gest_Mag.ETIC_SEPCHARCOL)) {
								tag = barcode.substring(barcode.indexOf(Gest_Mag.ETIC_SEPCHARTAG)+1, barcode.indexOf(Gest_Mag.ETIC_SEPCHARCOL));
								col = barcode.substring(barcode.indexOf(Gest_Mag.ETIC_SEPCHARCOL)+1);
							}
							else {
								tag = barcode.substring(barcode.indexOf(Gest_Mag.ETIC_SEPCHARTAG)+1);
							}
							barcode = barcode.substring(0,barcode.indexOf(Gest_Mag.ETIC_SEPCHARTAG));
						}
						else {
							col = barcode.substring(barcode.indexOf(Gest_Mag.ETIC_SEPCHARCOL)+1);
							barcode = barcode.substring(0,barcode.indexOf(Gest_Mag.ETIC_SEPCHARCOL));
						}
					}
					
					// Conditions are collected as " @AND ..." pieces. The first placeholder
					// becomes WHERE and the rest become AND, so " @AND a='x' @AND b=1" turns into
					// " WHERE a='x' AND b=1".
					String where = Globs.DEF_STRING;
					where = where.concat(" @AND anapro_code = '" + escapeSql(barcode) + "'");
					if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
					// Lookup cascade: article code, then supplier reference anapro_riforn, then
					// the barcode table mapped back to an article code, then anapro_oldcode_1.
					// Each step runs only while no valid row has been found, and a map with
					// "errmex" counts as not found.
					anapro = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM anapro" + where);
					if(anapro == null || anapro.isEmpty() || anapro.containsKey("errmex")){
						where = Globs.DEF_STRING;
						where = where.concat(" @AND anapro_riforn = '" + escapeSql(barcode) + "'");
						if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
						anapro = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM anapro" + where);
					}
					if(anapro == null || anapro.isEmpty() || anapro.containsKey("errmex")){
						String where2 = Globs.DEF_STRING;
						where2 = where2.concat(" @AND barcode_barcode = '" + escapeSql(barcode) + "'");
						if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
						MyHashMap bar = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM barcode" + where2);
						// A hit in the barcode table supplies size and colour from that row,
						// replacing any parsed from a suffix, when the company manages them.
						if(bar != null && !bar.getString("barcode_barcode").isEmpty()){
							// Setto eventualmente taglia e colore
							if (Globs.AZICONF != null && Globs.AZICONF.getBoolean("aziconf_abiltagliecolori")) {
								tag = bar.getString("barcode_codetag");
								col = bar.getString("barcode_codecol");
							}
							// Ricerco l'articolo sulla tabella anapro
							where2 = Globs.DEF_STRING;
							where2 = where2.concat(" @AND anapro_code = '" + escapeSql(bar.getString("barcode_code")) + "'");
							if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
							anapro = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM anapro" + where2);							
						}
					}
					if(anapro == null || anapro.isEmpty() || anapro.containsKey("errmex")){
						String where2 = Globs.DEF_STRING;
						where2 = where2.concat(" @AND anapro_oldcode_1 = '" + escapeSql(barcode) + "'");
						if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
						anapro = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM anapro" + where2);
					}
					if(anapro == null || anapro.isEmpty() || anapro.containsKey("errmex")){
						String where2 = Globs.DEF_STRING;
						where2 = where2.concat(" @AND anapro_oldcode_1 = '" + escapeSql(barcode) + "'");
						if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
						anapro = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM anapro" + where2);
					}

					if(anapro == null || anapro.isEmpty() || anapro.containsKey("errmex")){
						err = "KO"; mex = "Articolo inesistente!";
						return Globs.RET_ERROR;
					}
					else{
						// setto il tag e il col se non vuoti
						if(!tag.isEmpty() || !col.isEmpty()){
							anapro.put("barcode_tag", tag);
							anapro.put("barcode_col", col);
						}
						
						// STEP 3
						if(values.containsKey(".barcode_add") && !Globs.checkNullEmpty(values.getString(".barcode_add"))){
							if(!anapro.getString("anapro_riforn").isEmpty()){
								// Barcode fornitore non vuoto
								MyHashMap bar = new MyHashMap();
								bar.put("barcode_code", anapro.getString("anapro_code"));
								bar.put("barcode_barcode", values.getString(".barcode_add"));
								MySQL.insertQuery(getClass().getSimpleName(), Database.DBAZI_NAME, "barcode", bar, true);
							}
							else{
								// Non esiste il riferimento articolo fornitore: lo inserisco
								String where2 = Globs.DEF_STRING;
								where2 = where2.concat(" @AND anapro_code = '" + escapeSql(anapro.getString("anapro_code")) + "'");
								if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
								MyHashMap anapro_tmp = new MyHashMap();
								anapro_tmp.put("anapro_riforn", values.getString(".barcode_add"));
								MySQL.updateQuery(getClass().getSimpleName(), Database.DBAZI_NAME, "anapro", anapro_tmp, where2, true);
							}
							
						}
						
						// STEP 4
						if (pardoc != null && !pardoc.getString("pardoc_commprodauto").isEmpty()) {
							String where2 = Globs.DEF_STRING;
							where2 = where2.concat(" @AND commen_code = '" + escapeSql(pardoc.getString("pardoc_commprodauto")) + "'");
							where2 = where2.concat(" @AND commen_type = 3");
							where2 = where2.concat(" @AND commen_codetype = '" + escapeSql(anapro.getString("anapro_code")) + "'");
							if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
							MyHashMap commen = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM commen" + where2);
							if (commen != null && !commen.isEmpty() && !commen.containsKey("errmex")) {
								comart = new MyHashMap();
								comart.put("movmag_typemov", Integer.valueOf(1));
								comart.put("movmag_codepro", Globs.DEF_STRING);
								comart.put("movmag_descpro", commen.getString("commen_testo"));
							}
						}
						
						// STEP 5
						if (causmag != null && !causmag.isEmpty()) {
							String where2 = Globs.DEF_STRING;
							where2 = where2.concat(" @AND giacen_codepro = '" + escapeSql(anapro.getString("anapro_code")) + "'");
							where2 = where2.concat(" @AND giacen_codedep = '" + escapeSql(causmag.getString("causmag_deposito")) + "'");
							if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
							giacen = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM giacen" + where2);
						}
						
						// STEP 6
						listin = null;
						if(tabdoc!=null && !tabdoc.getInt("tabdoc_typeprez").equals(2)){
							if(tabdoc.getInt("tabdoc_typeprez").equals(3)){
								// Prezzo ultimo acquisto
								if(giacen!=null && !giacen.getDouble("giacen_ultprezacq").equals(Globs.DEF_DOUBLE)){
									listin = new MyHashMap();
									listin.put("listin_lordiva",new Boolean(false));
									listin.put("listin_prezatt",giacen.getDouble("giacen_ultprezacq"));
									listin.put("listin_scontoatt_1",new Double(Globs.DEF_DOUBLE));
									listin.put("listin_scontoatt_2",new Double(Globs.DEF_DOUBLE));
									listin.put("listin_scontoatt_3",new Double(Globs.DEF_DOUBLE));
									listin.put("listin_scontoatt_4",new Double(Globs.DEF_DOUBLE));
								}
							}
							else if(tabdoc.getInt("tabdoc_typeprez").equals(4)){
								// Prezzo ultima vendita
								if(giacen!=null && !giacen.getDouble("giacen_ultprezven").equals(Globs.DEF_DOUBLE)){
									listin = new MyHashMap();
									listin.put("listin_lordiva",new Boolean(false));
									listin.put("listin_prezatt",giacen.getDouble("giacen_ultprezven"));
									listin.put("listin_scontoatt_1",new Double(Globs.DEF_DOUBLE));
									listin.put("listin_scontoatt_2",new Double(Globs.DEF_DOUBLE));
									listin.put("listin_scontoatt_3",new Double(Globs.DEF_DOUBLE));
									listin.put("listin_scontoatt_4",new Double(Globs.DEF_DOUBLE));
								}
							}
							else if(tabdoc.getInt("tabdoc_typeprez").equals(5)){
								// Prezzo costo iniziale
								if(giacen!=null && !giacen.getDouble("giacen_costoiniz").equals(Globs.DEF_DOUBLE)){
									listin = new MyHashMap();
									listin.put("listin_lordiva",new Boolean(false));
									listin.put("listin_prezatt",giacen.getDouble("giacen_costoiniz"));
									listin.put("listin_scontoatt_1",new Double(Globs.DEF_DOUBLE));
									listin.put("listin_scontoatt_2",new Double(Globs.DEF_DOUBLE));
									listin.put("listin_scontoatt_3",new Double(Globs.DEF_DOUBLE));
									listin.put("listin_scontoatt_4",new Double(Globs.DEF_DOUBLE));
								}
							}
						}
						
						// Codice listino del cliente / fornitore o passato dal chiamante
						String liscod = Globs.DEF_STRING;
						if(clifor!=null && !clifor.getString("clifor_codlis").isEmpty()) liscod = clifor.getString("clifor_codlis");
						// The price list chosen in the document (the activity's .values, not the
						// task's own input map) overrides clifor_codlis.
						MyHashMap values = PopRigaDocActivity.this.values;
						if(values!=null && values.getMyHashMap("listin")!=null && !Globs.checkNullEmpty(values.getMyHashMap("listin").getString("listin_code"))) liscod = values.getMyHashMap("listin").getString("listin_code");
						// Runs when tabdoc asks for the clifor list (typeprez 0) or no valid price
						// exists yet, and only with a clifor and a list code. It first looks for a
						// row specific to this clifor (type 2 for suppliers, 1 otherwise), then
						// for the generic product row (type 0 with clifor DEF_INT).
						if(((tabdoc!=null && tabdoc.getInt("tabdoc_typeprez").equals(0)) || listin==null||listin.isEmpty()||listin.containsKey("errmex")||listin.getDouble("listin_prezatt").equals(Globs.DEF_DOUBLE)) && clifor!=null && !clifor.isEmpty() && !liscod.isEmpty()){
							// Cerco per cliente / fornitore
							int tiplis = (clifor.getInt("clifor_codetype").equals(Clifor.TYPE_FOR)?2:1); 
							// Setto la ricerca in base a cliente fornitore
							String where2 = Globs.DEF_STRING;
							where2 = where2.concat(" @AND listin_code = '" + escapeSql(liscod) + "'");
							where2 = where2.concat(" @AND listin_type = " + tiplis);
							where2 = where2.concat(" @AND listin_clifor = " + clifor.getInt("clifor_code"));
							where2 = where2.concat(" @AND listin_pro = '" + escapeSql(anapro.getString("anapro_code")) + "'");
							if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
							listin = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM listin" + where2);
							if(listin==null || listin.isEmpty() || listin.containsKey("errmex")){
								// Cerco listino prodotto
								where2 = Globs.DEF_STRING;
								where2 = where2.concat(" @AND listin_code = '" + escapeSql(liscod) + "'");
								where2 = where2.concat(" @AND listin_type = 0");
								where2 = where2.concat(" @AND listin_clifor = " + Globs.DEF_INT);
								where2 = where2.concat(" @AND listin_pro = '" + escapeSql(anapro.getString("anapro_code")) + "'");
								if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
								listin = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM listin" + where2);
							}
						}
						
						// STEP 7
						if ((tabdoc!=null && tabdoc.getInt("tabdoc_typeprez").equals(1)) || listin==null||listin.isEmpty()||listin.containsKey("errmex")||listin.getDouble("listin_prezatt").equals(Globs.DEF_DOUBLE)) {
							String codelist = Globs.DEF_STRING;
							if(clifor!=null && !clifor.isEmpty() && clifor.getInt("clifor_codetype") == Clifor.TYPE_CLI){
								// Codice Listino CLIENTI
								codelist = Globs.AZIENDA.getString("azienda_codlisven");
							}
							else if(clifor!=null && !clifor.isEmpty() && clifor.getInt("clifor_codetype") == Clifor.TYPE_FOR){
								// Codice Listino ACQUISTI
								codelist = Globs.AZIENDA.getString("azienda_codlisacq");
							}
							else{
								// Codice Listino Interno
								codelist = Globs.AZIENDA.getString("azienda_codlisint");
							}
							if(codelist!=null && !codelist.isEmpty()){
								String where2 = Globs.DEF_STRING;
								where2 = where2.concat(" @AND listin_code = '" + escapeSql(codelist) + "'");
								where2 = where2.concat(" @AND listin_type = 0");
								where2 = where2.concat(" @AND listin_clifor = " + Globs.DEF_INT);
								where2 = where2.concat(" @AND listin_pro = '" + escapeSql(anapro.getString("anapro_code")) + "'");
								if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
								listin = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM listin" + where2);
							}
						}
						
						// Recupero i dati di testata del listino
						if(listin!=null && !listin.isEmpty() && !listin.containsKey("errmex") && listin.containsKey("listin_code") && !listin.getString("listin_code").isEmpty()){
							String where2 = Globs.DEF_STRING;
							where2 = where2.concat(" @AND listin_code = '" + escapeSql(listin.getString("listin_code")) + "'");
							where2 = where2.concat(" @AND listin_type = " + listin.getInt("listin_type"));
							where2 = where2.concat(" @AND listin_clifor = " + listin.getInt("listin_clifor"));
							where2 = where2.concat(" @AND listin_pro = '" + Globs.DEF_STRING + "'");
							if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
							MyHashMap list = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM listin" + where2);
							if(list!=null && !list.isEmpty() && !list.containsKey("errmex")){
								listin.put("listin_arrotond", list.getInt("listin_arrotond"));
								listin.put("listin_valuta", list.getString("listin_valuta"));
								listin.put("listin_lordiva", list.getBoolean("listin_lordiva"));
								listin.put("listin_scontpreval", list.getInt("listin_scontpreval"));
								listin.put("listin_typeprezsco", list.getInt("listin_typeprezsco"));
							}
						}
						// A list without a current price is dropped. settaCampi then leaves the
						// price fields blank and scriviVett stores no list code.
						if(listin==null || listin.isEmpty() || listin.containsKey("errmex") || listin.getDouble("listin_prezatt").equals(Globs.DEF_DOUBLE)){
							// Imposto a null il listino (in quanto non valido)
							listin = null;
						}
						
						// STEP 8
						// Aliquota iva dell'articolo
						String where2 = Globs.DEF_STRING;
						where2 = where2.concat(" @AND tabiva_code = '" + escapeSql(anapro.getString("anapro_iva")) + "'");
						if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
						tabiva = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabiva" + where2);

					}
					// END STEP
				}
			}
			else{
				err = "KO"; mex = "Codice articolo / Barcode non valido!";
				return Globs.RET_ERROR;
			}
			return ret;
		} 
		
		/**
		 * Expects progress values as a pair: a "POPMEX" tag followed by the text to show in the
		 * dialog.
		 */
		@Override 
		protected void onProgressUpdate(String... values) { 
			String param = values[0]; String mex = values[1];
			if (param.equalsIgnoreCase("POPMEX")) {
				dlg.setMessage(mex);
			}
		} 
		
		@Override 
		protected void onCancelled() { 
			if (dlg != null) dlg.dismiss(); 
			Toast.makeText(context, "Operazione annullata.", 1).show(); 
		} 

		/**
		 * On failure with a non-empty key that did not come from Code 128, the user is offered to
		 * link it to an existing article. This also happens for a typed code, since barcode holds
		 * whichever key was searched. Every other failure shows the error message.
		 */
		@Override 
		protected void onPostExecute(String result) {
			if (dlg != null) dlg.dismiss(); 
			if (!result.equalsIgnoreCase(Globs.RET_OK)) { 
				if(!Globs.checkNullEmpty(barcode) && barcode128==null){
					// Vuoi associare l'articolo?                	
                	if(MexBox.showOpt(context, "Attenzione", "Codice a barre non trovato, vuoi associarlo ad un articolo esistente scegliendolo dalla lista?", "Si", "No", null) == MexBox.RET_POS){
        				// Chiamo l'activity che mi restituirà l'articolo se chiuso con OK
        				Intent i = new Intent(context, ArticoliListaActivity.class);
        				i.putExtra(".lanciatoDa", getLocalClassName());
        				i.putExtra(".typeoper", ArticoliListaActivity.TYPEOPER_ARTSEL);
        				i.putExtra(".clifor", clifor);
        				i.putExtra(".causmag", causmag);
        				i.putExtra(".barcode", barcode);
        				// The list replies with REQUEST_ARTASS and the barcode, and
        				// onActivityResult then reruns the lookup with ".barcode_add".
        				startActivityForResult(i, REQUEST_ARTASS);
                	}
				}
				else{
					MexBox.showMex(context, "Attenzione", mex);
				}
			} 
			else { 
				// SETTO L'ARTICOLO
				settaCampi(0, anapro);
				if(barcode128!=null){
					if(barcode128.containsKey("310")) txt_artqta.setText(barcode128.getAsString("310"));
					else if(barcode128.containsKey("movmag_quantita")) txt_artqta.setText(barcode128.getAsString("movmag_quantita"));
					if(barcode128.containsKey("10")) txt_artlotto.setText(barcode128.getAsString("10"));
					else if(barcode128.containsKey("movmag_numlotto")) txt_artlotto.setText(barcode128.getAsString("movmag_numlotto"));
					if(barcode128.containsKey("17")) txt_dtscaden.setText(barcode128.getAsString("17"));
					else if(barcode128.containsKey("movmag_dtscadenza")) txt_dtscaden.setText(Globs.convdate(Globs.DATE_VIS,Globs.TYPE_DATE,barcode128.getAsString("movmag_dtscadenza")));
					if(barcode128.containsKey("37")) txt_artpez.setText(barcode128.getAsString("37"));
					else if(barcode128.containsKey("movmag_numpezzi")) txt_artpez.setText(barcode128.getAsString("movmag_numpezzi"));
				}
				
				// With ".barcode_qtapredef" equal to "1", the row is saved immediately after a
				// successful lookup, keeping the proposed quantity.
				String barcode_qtapredef = getIntent().getStringExtra(".barcode_qtapredef");
				if (!Globs.checkNullEmpty(barcode_qtapredef) && barcode_qtapredef.equals("1")) {
					// Chiudo la tastiera virtuale
					Globs.setKeyboard((Activity)PopRigaDocActivity.this, null, Globs.KEYB_HIDE);
					new SalvaRiga().execute();
				}
			}
		}
	}

	/**
	 * Prepares modify mode. It loads the VAT row for the stored row's code, skipping comment rows
	 * and rows without a code, then fills the fields and applies the visibility rules.
	 */
	class TaskModRow extends AsyncTask<String, String, String> { 
		private ProgressDialog dlg = null;
		private String err = null;
		private String mex = null;		
		   
		public TaskModRow(){
		   dlg = new ProgressDialog(context);
		   dlg.setTitle("Attendere...");
		   dlg.setMessage("Ricerca dati...");
		   dlg.setIndeterminate(true);
		   dlg.setCancelable(false);
		   dlg.setButton(ProgressDialog.BUTTON_NEGATIVE,"Interrompi esecuzione", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   cancel(true);
                   dialog.dismiss();
               }
		   });
		   dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} 
		
		@Override 
		protected void onPreExecute() { 
			super.onPreExecute(); 
			dlg.show();
		} 
		
		@Override 
		protected String doInBackground(String... params) {
			String ret = Globs.RET_OK;
			
			if (vettrow == null || vettrow.getInt("movmag_typemov").equals(1) || vettrow.getString("movmag_codiva").isEmpty()) {}
			else{
				String where2 = Globs.DEF_STRING;
				where2 = where2.concat(" @AND tabiva_code = '" + escapeSql(vettrow.getString("movmag_codiva")) + "'");
				if (!where2.isEmpty()) where2 = where2.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
				tabiva = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabiva" + where2);
			}

			return ret;
		} 
		
		@Override 
		protected void onProgressUpdate(String... values) { 
			String param = values[0]; String mex = values[1];
			if (param.equalsIgnoreCase("POPMEX")) {
				dlg.setMessage(mex);
			}
		} 
		
		@Override 
		protected void onCancelled() { 
			if (dlg != null) dlg.dismiss(); 
			Toast.makeText(context, "Operazione annullata.", 1).show(); 
		} 

		@Override 
		protected void onPostExecute(String result) {
			if (dlg != null) dlg.dismiss(); 
			// The worker only returns RET_OK, so the stored row is always loaded into the form
			// even if the VAT lookup found nothing.
			if(!result.equalsIgnoreCase(Globs.RET_OK)) MexBox.showMex(context, "Attenzione", mex);

			// SETTO I DATI
			settaCampi(1, vettrow);
			// Set tipo di riga
			settaStato();
		}
	}

	/**
	 * Saves the row: it validates the fields in the background, rebuilds vettrow with scriviVett,
	 * and on success returns it to the caller and finishes.
	 */
	class SalvaRiga extends AsyncTask<String, String, String> { 
		private ProgressDialog dlg = null;
		private String err = null;
		private String mex = null;
		private String where = Globs.DEF_STRING;
		private ArrayList<MyHashMap> vett = null;
		   
		public SalvaRiga(){
		   dlg = new ProgressDialog(context);
		   dlg.setTitle("Attendere...");
		   dlg.setMessage("Controllo dati...");
		   dlg.setIndeterminate(true);
		   dlg.setCancelable(false);
		   dlg.setButton(ProgressDialog.BUTTON_NEGATIVE,"Interrompi esecuzione", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   cancel(true);
                   dialog.dismiss();
               }
		   });
		   dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} 
		
		@Override 
		protected void onPreExecute() { 
			super.onPreExecute(); 
			dlg.show();
		} 
		
		@Override 
		protected String doInBackground(String... params) {
			String ret = Globs.RET_OK;

			// Controlli sui dati
			// Tipo di operazione
			int typeoper = getIntent().getIntExtra(".typeoper", TYPEOPER_ROWNEW);

			// Article and ad-hoc rows need a quantity and an existing VAT code, and articles also
			// need a code and description. Comment rows need only a description.
			if(cmb_typerow.getSelectedItemPosition() == 0 || cmb_typerow.getSelectedItemPosition() == 2){
				// Controllo il codice articolo
				if(cmb_typerow.getSelectedItemPosition() == 0){
					if (txt_artcode.getText().toString().isEmpty()) {
						mex = "Il campo codice articolo è obbligatorio.";
						return Globs.RET_ERROR;
					}
					// Controllo la descrizione
					if (txt_artdesc.getText().toString().isEmpty()) {
						mex = "Il campo descrizione è obbligatorio.";
						return Globs.RET_ERROR;
					}
				}
				// Controllo quantità
				if (Globs.chartodouble(txt_artqta.getText().toString()) == Globs.DEF_DOUBLE) {
					mex = "Il campo quantità è obbligatorio.";
					return Globs.RET_ERROR;
				}
				else {
					// Controllo il prezzo
					if(pardoc!=null && !pardoc.getInt("pardoc_checkprezz").equals(0)){
						if (Globs.chartodouble(txt_preznettiva.getText().toString()) == Globs.DEF_DOUBLE) {
							mex = "Il campo prezzo è obbligatorio.";
							return Globs.RET_ERROR;
						}
					}
				}

				// Upper limits are exclusive: 99999.5 is accepted as a quantity, and 100000 is
				// rejected.
				if(Globs.chartodouble(txt_artqta.getText().toString()) >= 100000d){
					mex = "La quantità deve essere inferiore a 100.000";
					return Globs.RET_ERROR;
				}

				if(Globs.chartodouble(txt_preznettiva.getText().toString()) >= 1000000d){
					mex = "Il prezzo deve essere inferiore a 1.000.000";
					return Globs.RET_ERROR;
				}

				// Controllo l'iva
				if (txt_artiva.getText().toString().isEmpty()) {
					mex = "Il campo IVA è obbligatorio.";
					return Globs.RET_ERROR;
				}
				else {
					// Controllo se è presente nel database.
					where = Globs.DEF_STRING;
					where = where.concat(" @AND tabiva_code = '" + escapeSql(txt_artiva.getText().toString()) + "'");
					if (!where.isEmpty()) where = where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
					// The VAT row is reloaded from the typed code, so scriviVett below computes
					// the saved totals with the rate of the code actually on the row.
					tabiva = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabiva" + where);
					if(tabiva == null || tabiva.isEmpty() || tabiva.containsKey("errmex")){
						// STOPPO TUTTO
						mex = "Codice IVA non valido o inesistente!";
						return Globs.RET_ERROR;
					}
				}
			}
			else if(cmb_typerow.getSelectedItemPosition() == 1){
				// Controllo la descrizione
				if (txt_artdesc.getText().toString().isEmpty()) {
					mex = "Il campo descrizione è obbligatorio.";
					return Globs.RET_ERROR;
				}
			}
			
			// The row is rebuilt once more so vettrow matches the validated fields and the
			// reloaded VAT row.
			boolean ret_scr = scriviVett();

			if(!ret_scr){
				return Globs.RET_ERROR;
			}
			
			return ret;
		} // doInBackground
		
		@Override 
		protected void onProgressUpdate(String... values) { 
			String param = values[0]; String mex = values[1];
			if (param.equalsIgnoreCase("POPMEX")) {
				dlg.setMessage(mex);
			}
		} 
		
		@Override 
		protected void onCancelled() { 
			if (dlg != null) dlg.dismiss(); 
			Toast.makeText(context, "Operazione annullata.", 1).show(); 
		} 

		@Override 
		protected void onPostExecute(String result) {
			if (dlg != null) dlg.dismiss(); 
			if(!result.equalsIgnoreCase(Globs.RET_OK)){
				// Validation failures show their message as a toast and keep the activity open for
				// corrections.
				if(!Globs.checkNullEmpty(mex)){
					Toast.makeText(context, mex, 1).show();
				}
			} 
			else { 
				Log.i(getLocalClassName(),"Uscita da PopRigaDocActivity");
				
				// Se esiste un commento articolo viene restituito insieme alla riga
				
				// RESULT OK
				Intent i = new Intent();
				i.putExtra(".lanciatoDa", "PopRigaDocActivity");
				// The caller's ".selItem" index is echoed back (-1 when absent), so the caller can
				// tell which row was edited.
				i.putExtra(".selItem", getIntent().getIntExtra(".selItem", -1));
				i.putExtra(".vettrow", vettrow);
				if (comart != null) {
					String testo = comart.getString("movmag_descpro");
					
					// A comment text with at least two "00:00" markers becomes a time range. The
					// first marker gets now minus the row quantity read as hours, and every
					// remaining marker gets now. A quantity of 1.5 gives a start 90 minutes before
					// the end.
					if (testo.contains("00:00") && testo.replaceFirst("00:00", "").contains("00:00")) {
						Calendar date = Calendar.getInstance();
						String orafine = Globs.calendartochar(date, Globs.DATE_DBS, Globs.TYPE_TIME);
						
						// Sottraggo i minuti in base alla quantità (in ore)
						int minuti = (int)((vettrow.getDouble("movmag_quantita") * 60));
						// Zero or negative minutes leave the start equal to the end time.
						if (minuti > 0) date.add (Calendar.MINUTE, - minuti);
						
						String oraini = Globs.calendartochar(date, Globs.DATE_DBS, Globs.TYPE_TIME);
						
						testo = testo.replaceFirst("00:00", oraini);
						testo = testo.replace("00:00", orafine);

						comart.put("movmag_descpro", testo);
					}

					i.putExtra(".comart", comart);
				}
				setResult(RESULT_OK, i);
				finish();
			} 
		} 
	}

	// TextWatcher Campi
	private MyTextWatcher mytw = null;

	/**
	 * Recomputes the row after each edit of quantity, prices or discounts. It writes back only the
	 * price that is not the entry base (net in VAT-inclusive mode, gross otherwise) while
	 * detached, so that write does not retrigger it. The total fields are not watched.
	 */
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// scriviVett must run first, since the fields written below are read from vettrow.
			scriviVett();
			if(pardoc!=null && (pardoc.getInt("pardoc_typepreziva").equals(1) || pardoc.getInt("pardoc_typepreziva").equals(3))){
				txt_preznettiva.removeTextChangedListener(mytw);
				txt_preznettiva.setText(vettrow.getString("movmag_preznettiva"));
				txt_preznettiva.addTextChangedListener(mytw);
			}
			else{
				txt_prezlordiva.removeTextChangedListener(mytw);
				txt_prezlordiva.setText(vettrow.getString("movmag_prezlordiva"));
				txt_prezlordiva.addTextChangedListener(mytw);
			}
			txt_imponettiva.setText(vettrow.getString("movmag_imponettiva"));
			txt_impolordiva.setText(vettrow.getString("movmag_impolordiva"));
		}
	}
	
	/**
	 * Panel containers, each holding a label and its field. settaStato hides them or disables
	 * their children through Globs.setPanelCompEnabled.
	 */
	private LinearLayout layout_barcode = null;
	private LinearLayout layout_artcode = null;
	private LinearLayout layout_artdesc = null;
	private LinearLayout layout_taglia = null;
	private LinearLayout layout_colore = null;
	private LinearLayout layout_unitamis = null;
	private LinearLayout layout_quantita = null;
	private LinearLayout layout_numpezzi = null;
	private LinearLayout layout_preznettiva = null;
	private LinearLayout layout_prezlordiva = null;
	private LinearLayout layout_sconto1 = null;
	private LinearLayout layout_sconto2 = null;
	private LinearLayout layout_sconto3 = null;
	private LinearLayout layout_imponettiva = null;
	private LinearLayout layout_impolordiva = null;
	private LinearLayout layout_codiva = null;
	private LinearLayout layout_numlotto = null;
	private LinearLayout layout_dtscaden = null;

	private TextView lbl_titpoprigadoc = null;

	/**
	 * The selected position is the row type used by settaStato, settaCampi, scriviVett and
	 * SalvaRiga.
	 */
	private Spinner cmb_typerow = null;
	private ArrayAdapter<String> adp_typerow = null;

    private Button btn_captbarcode = null;
    private EditText txt_barcode = null;

    private Button btn_popfindart = null;
    private EditText txt_artcode = null;
    private EditText txt_artdesc = null;
    private EditText txt_tabtaglia = null;
    private EditText txt_tabcolore = null;
    private EditText txt_artum = null;
    private EditText txt_artqta = null;
    private TextView lbl_artdisponib = null;
    private EditText txt_artpez = null;
    private EditText txt_preznettiva = null;
    private EditText txt_prezlordiva = null;
    private Button btn_popfindprenett = null;
    private Button btn_popfindprelord = null;
    private EditText txt_artsc1 = null;
    private EditText txt_artsc2 = null;
    private EditText txt_artsc3 = null;
    private EditText txt_imponettiva = null;
    private EditText txt_impolordiva = null;
    private EditText txt_artiva = null;
    private EditText txt_artlotto = null;
    private EditText txt_dtscaden = null;

	/**
	 * Reacts to a row type change by the user. It empties every field, drops the loaded article,
	 * price, stock, VAT and comment data, starts a new vettrow and reapplies the panel rules. When
	 * forceClear is false, the event only re-arms the flag.
	 */
	private class MyItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if(forceClear){
				txt_barcode.setText(Globs.DEF_STRING);
				txt_artcode.setText(Globs.DEF_STRING);
				txt_artdesc.setText(Globs.DEF_STRING);
				txt_tabtaglia.setText(Globs.DEF_STRING);
				txt_tabcolore.setText(Globs.DEF_STRING);
				txt_artum.setText(Globs.DEF_STRING);
				txt_artqta.setText(Globs.DEF_STRING);
				txt_artpez.setText(Globs.DEF_STRING);
				txt_preznettiva.setText(Globs.DEF_STRING);
				txt_prezlordiva.setText(Globs.DEF_STRING);
				txt_artsc1.setText(Globs.DEF_STRING);
				txt_artsc2.setText(Globs.DEF_STRING);
				txt_artsc3.setText(Globs.DEF_STRING);
				txt_imponettiva.setText(Globs.DEF_STRING);
				txt_impolordiva.setText(Globs.DEF_STRING);
				txt_artiva.setText(Globs.DEF_STRING);
				txt_artlotto.setText(Globs.DEF_STRING);
				txt_dtscaden.setText(Globs.DEF_STRING);
				
				// An ad-hoc row gets the company's default unit and VAT code as a starting point.
				if(pos == 2 && Globs.AZICONF != null){
					txt_artum.setText(Globs.AZICONF.getString("aziconf_estunimis"));
					txt_artiva.setText(Globs.AZICONF.getString("aziconf_estcodiva"));
				}
				
				// The new map replaces the row, so keys from the previous type are not carried
				// over, including any loaded in modify mode.
				vettrow = new MyHashMap();
				anapro = null; listin = null; giacen = null; tabiva = null; comart = null;
				
				settaStato();
			}
			else forceClear = true;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}

}
