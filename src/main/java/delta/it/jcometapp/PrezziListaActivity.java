/*
 * Lists price options for one article and, when launched in selection mode, hands the tapped row
 * back to the caller. onCreate reads the article, subject and warehouse-reason maps from the
 * intent, wires two spinners, a search box and a clear button, then loads the list. Every load
 * goes through aggiornaLista, which starts a fresh SyncList task. That task builds SQL for the
 * source picked in the first spinner, posts it to a remote query endpoint, parses the reply into
 * MyHashMap rows with derived prices, and installs a new MyHashMapAdapter. The same first-spinner
 * position also drives the row labels, and the second spinner decides how a tapped row's prices
 * are rewritten before it is returned with RESULT_OK.
 */
package delta.it.jcometapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Gest_Listin;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.HTTP;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Screen state is shared between the UI listeners, the SyncList task and the adapter through the
 * spinner positions and the maps received from the intent.
 */
public class PrezziListaActivity extends AppCompatActivity {
	// Constanti
	public static int TYPEOPER_PREZSEL = 1;												// TypeOper per operazione di selezione prezzi
	/**
	 * Any ".typeoper" value other than TYPEOPER_PREZSEL, including this default, leaves row taps
	 * without effect.
	 */
	public static int TYPEOPER_PREZVIS = 0;												// TypeOper per visualizzazione prezzi
	/**
	 * The index of each entry is what the code compares: 0 listini, 1 recent documents, 2 stock
	 * record, both in the query and parsing and in getView, so reordering these strings changes
	 * behaviour.
	 */
	private static String[] typeprez_items = {"Prezzi di Listino",						// Items per combo box della modalita di visualizzazione dei prezzi
													 "Prezzi da Documenti Recenti","Prezzi da Archivio Giacenze"};
	/**
	 * Indexes 0, 1 and 2 select the price rewrite done in the row click handler, so the order of
	 * these entries must match it.
	 */
	private static String[] gestprez_items = {"Prezzo al Lordo dello Sconto",			// Items per combo box della gestione del prezzo
													 "Prezzi al Netto dell Sconto","Ignora lo Sconto"};
	
	// Variabili generali e strutture dati
	private Context	context	= this;
	
	// Database
	private Database db = null;															// Istanza database
	/**
	 * Only the type spinner listener clears this flag, and only below API 26; on newer versions it
	 * stays true and every selection reloads.
	 */
	private boolean init = true;														// Variabile di controllo boot activity, per evitare lo scatenamento inziale dell'onItemSelect della combo box
	
	// Componenti dell'interfaccia
	private Spinner cmb_listprez_type = null;											// Combo box per modalita di visualizzazione dei prezzi
	private Spinner cmb_listprez_gest = null;											// Combo box per gestione del prezzo
	/**
	 * Its text is read by aggiornaLista at each load, but only the listini query (mode 0) filters
	 * on it.
	 */
	private EditText txt_listprezric = null;											// Casella di testo per ricerca
	private ListView list_prezzi = null;												// ListView lista prezzi
	/**
	 * Replaced by a new instance after every completed load, so it never outlives a single task's
	 * result.
	 */
	private MyHashMapAdapter list_adp = null;											// Adapter per lista dei prezzi
	
	// Parametri passati
	private MyHashMap anapro = null;													// Anagrafico articolo
	/**
	 * Required only by the recent-documents mode, which fails with "Soggetto non valido!" when
	 * this is null or empty.
	 */
	private MyHashMap clifor = null;													// Anagrafico cliente/fornitore se presente
	/**
	 * Optional; when present, its causmag_deposito narrows the stock-record query to that depot.
	 */
	private MyHashMap causmag = null;													// Record causale di magazzino
	
	/**
	 * Listeners are attached and the passed search text restored before the final aggiornaLista,
	 * so the first load already uses that text.
	 */
	@Override
	protected void onCreate(Bundle	savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prezzilistaactivity);
		
		// Creazione/connessione al database sqlite
		Database.initializeInstance(this);
		// Price queries of this screen go over HTTP; this handle is opened here and closed in
		// onDestroy.
		this.db=Database.getInstance();
		this.db.openDatabase(this);

		// Aggiungo la toolbar
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar_settings));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// Import parametri passati
		this.anapro = (MyHashMap) Globs.getMyHashMapCast(getIntent().getSerializableExtra(".anapro"));
		this.clifor = (MyHashMap) Globs.getMyHashMapCast(getIntent().getSerializableExtra(".clifor"));
		this.causmag = (MyHashMap) Globs.getMyHashMapCast(getIntent().getSerializableExtra(".causmag"));

		// Creo ed assegno l'adapter per la combo box della modalita di mostraggio dei prezzi
		this.cmb_listprez_type = (Spinner) findViewById(R.id.cmb_listprez_type);
		ArrayAdapter<String> adp1=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,PrezziListaActivity.typeprez_items);
		adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.cmb_listprez_type.setAdapter(adp1);

		// Creo ed assegno l'adapter per la combo box della gestione del prezzo
		this.cmb_listprez_gest = (Spinner) findViewById(R.id.cmb_listprez_gest);
		ArrayAdapter<String> adp2=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,PrezziListaActivity.gestprez_items);
		adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.cmb_listprez_gest.setAdapter(adp2);

		// Aggiorno la lista al cambio dell'item scelto nella combo box
		this.cmb_listprez_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position,long id) {
				// On older API levels the first callback is swallowed once, because onCreate
				// already starts a load at its end.
				if(PrezziListaActivity.this.init && Build.VERSION.SDK_INT < 26) {
					PrezziListaActivity.this.init=false;
					return;
				}
				PrezziListaActivity.this.aggiornaLista();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// Al click della riga, in modalita selezione, il prezzo scelto viene restituito nell'INTENT e l'activity viene chiusa
		//
		this.list_prezzi=(ListView) findViewById(R.id.listmain_prezzi);
		this.list_prezzi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View v,int position,long id) {
				// A tap on an empty list returns null from the adapter and is ignored.
				MyHashMap listin=(MyHashMap)PrezziListaActivity.this.list_prezzi.getItemAtPosition(position); if(listin==null) return;
				// Only selection mode rewrites and returns the row; in view mode taps do nothing.
				if(PrezziListaActivity.this.getIntent().getIntExtra(".typeoper",TYPEOPER_PREZVIS)==TYPEOPER_PREZSEL) {
					// Ricalcolo i prezzi base
					// -----------------------
					if(PrezziListaActivity.this.cmb_listprez_gest.getSelectedItemPosition()==0) { // Lordo con Sconti
						// Gross with discounts: the final price becomes the base plus the markup
						// while the discounts stay in the map, e.g. base 10.00 with
						// listin_ricaratt 20 gives 10 + 10*20/100 = 12.00.
						listin.put("listin_prezatt",listin.getDouble("prezzobase"));
						if(!listin.getDouble("listin_ricaratt").equals(Globs.DEF_DOUBLE))
							listin.put("listin_prezatt",listin.getDouble("listin_prezatt")+(listin.getDouble("listin_prezatt")*listin.getDouble("listin_ricaratt")/100)); }
					else if(PrezziListaActivity.this.cmb_listprez_gest.getSelectedItemPosition()==1) { // Netto Sconto
						// Net of discount: listin_prezatt keeps the value computed at load time,
						// for document rows already reduced by the discounts, and the four
						// discounts are zeroed so they are not applied twice.
						listin.put("listin_scontoatt_1",Globs.DEF_DOUBLE); listin.put("listin_scontoatt_2",Globs.DEF_DOUBLE);
						listin.put("listin_scontoatt_3",Globs.DEF_DOUBLE); listin.put("listin_scontoatt_4",Globs.DEF_DOUBLE); }
					else if(PrezziListaActivity.this.cmb_listprez_gest.getSelectedItemPosition()==2) { // Ignora lo Sconto
						// Ignore discount: the final price is reset to the plain base and all four
						// discounts are zeroed.
						listin.put("listin_prezatt",listin.getDouble("prezzobase"));
						listin.put("listin_scontoatt_1",Globs.DEF_DOUBLE); listin.put("listin_scontoatt_2",Globs.DEF_DOUBLE);
						listin.put("listin_scontoatt_3",Globs.DEF_DOUBLE); listin.put("listin_scontoatt_4",Globs.DEF_DOUBLE); }
					// Restituisco il prezzo calcolato al chiamante
					// --------------------------------------------
					Intent intent=new Intent(); intent.putExtra(".lanciatoDa","PrezziListaActivity").putExtra(".listin",listin);
					PrezziListaActivity.this.setResult(RESULT_OK,intent);
					// Finishing right after setResult delivers the rewritten row to the launching
					// activity.
					finish(); }
			}
		});
		
		// Campo di ricerca
		// ----------------
		this.txt_listprezric=(EditText) findViewById(R.id.txt_listprezric);
		this.txt_listprezric.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v,int actionId,KeyEvent  event) {
				// Only the keyboard's search action triggers a reload; other actions fall through
				// to default handling.
				if(actionId==EditorInfo.IME_ACTION_SEARCH) {
					Globs.setKeyboard(PrezziListaActivity.this,PrezziListaActivity.this.txt_listprezric,Globs.KEYB_HIDE);
					PrezziListaActivity.this.aggiornaLista();
					return(true); }
				return(false);
			}
		});

		// Pulsante per reset del campo di ricerca
		// ---------------------------------------
		((Button)findViewById(R.id.btn_listprezclear)).setOnClickListener(new View.OnClickListener() {
			// Clears the filter and reloads, so the listini query runs without the LIKE condition.
			public void onClick(View arg0) {
				PrezziListaActivity.this.txt_listprezric.setText("");
				Globs.setKeyboard(PrezziListaActivity.this,PrezziListaActivity.this.txt_listprezric,Globs.KEYB_HIDE);
				PrezziListaActivity.this.aggiornaLista(); }
		});
		
		// Se passata ricaricare la ricerca
		// --------------------------------
		String ricerca = getIntent().getStringExtra(".ricerca");
		// Restoring the text here, before the initial load below, makes the first query use it.
		if(ricerca != null)
			this.txt_listprezric.setText(ricerca);
		
		// Nascondo la tastiera e aggiorno la listView
		//
		Globs.setKeyboard(this,null,Globs.KEYB_HIDE);
		// Initial load; it also runs when the spinner callback was skipped through the init flag.
		this.aggiornaLista();
	}
	
	// Avvia il task di caricamento della lista prezzi con il testo di ricerca
	// -----------------------------------------------------------------------
	private void aggiornaLista() {
		// A new task is created on every call because an AsyncTask instance can be executed only
		// once.
		SyncList task = new SyncList();
		String ricerca = this.txt_listprezric.getText().toString();
		task.execute(ricerca);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the openDatabase call in onCreate.
		if(this.db !=null) this.db.closeDatabase();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Logs only; focus changes do not affect the list.
		if(hasFocus) { Log.d(getLocalClassName(),"Entrata"); } else { Log.d(getLocalClassName(),"Uscita"); }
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

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_backonly,menu);
		return(true);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The toolbar home arrow behaves like back, so the activity ends without setResult and
			// the caller receives RESULT_CANCELED.
			case android.R.id.home:
				onBackPressed();
				return(true);
		}
		return(super.onOptionsItemSelected(item));
	}

	// Il risultato di altre activity viene ignorato
	// ---------------------------------------------
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
	}
	
	// MyHashAdapter: Adapter Esteso
	//
	// - param	nLayout	ID del layout.
	// - param	vetData	Il vettore di dati da visualizzare.
	public class MyHashMapAdapter extends BaseAdapter {
		private Context	mContext	= null;
		private LayoutInflater mLayInf = null;
		private int		mLayout		= 0;
		/**
		 * Holds the task's own list, which is null when the task stopped before parsing; getCount
		 * then reports 0, while the row mutators below assume it is not null.
		 */
		private ArrayList<MyHashMap> mData = null;
		
		public MyHashMapAdapter(Context ctx,int nLayout,ArrayList<MyHashMap> vetData) {
			super();
			this.mContext	= ctx;
			this.mLayInf	= LayoutInflater.from(ctx);
			this.mLayout	= nLayout;
			this.mData		= vetData;
		}
		
		public int getCount() {
			// A null list counts as empty, so the ListView shows nothing instead of failing.
			return(this.mData==null?0:this.mData.size());
		}
		
		public MyHashMap getItem(int position) {
			// Returns null on an empty list; a position beyond the size still throws from
			// ArrayList.get.
			return(this.mData==null||this.mData.size()==0 ? null : (MyHashMap)this.mData.get(position));
		}

		public long getItemId(int position) {
			return(position);
		}
		
		/**
		 * Uses the view-holder pattern: a new row is inflated and its labels cached in the tag
		 * once, recycled rows reuse the cached labels.
		 */
		public View getView(int position,View convertView,ViewGroup parent) {
			View view=convertView;
			MyViewHolder holder=null;
			
			MyHashMap itemMap = getItem(position);
			
			if(itemMap!=null) {
				if(view==null) {
					// Inflated without a parent, so the layout params of the row root come from
					// the layout itself.
					view=mLayInf.inflate(this.mLayout,null);
					holder=new MyViewHolder();
					// Holder keys name the labels; note that the entry "listin_prezatt" is the
					// base-price label filled from prezzobase, while the final price goes to
					// "prezfin", and only the first three discounts have labels.
					holder.txt.put("listprez_type_desc",(TextView)view.findViewById(R.id.lbl_listprez_type_desc));
					holder.txt.put("listprez_code_desc",(TextView)view.findViewById(R.id.lbl_listprez_code_desc));
					holder.txt.put("listin_prezatt",(TextView)view.findViewById(R.id.lbl_listprez_prezbase));
					holder.txt.put("listin_ricaratt",(TextView)view.findViewById(R.id.lbl_listprez_ricar));
					holder.txt.put("listin_scontoatt_1",(TextView)view.findViewById(R.id.lbl_listprez_sc1));
					holder.txt.put("listin_scontoatt_2",(TextView)view.findViewById(R.id.lbl_listprez_sc2));
					holder.txt.put("listin_scontoatt_3",(TextView)view.findViewById(R.id.lbl_listprez_sc3));
					holder.txt.put("prezfin",(TextView)view.findViewById(R.id.lbl_listprez_prezfin));
					view.setTag(holder); }
				else holder=(MyViewHolder)view.getTag();
	
				// Reads the live type spinner position to pick the label wording matching the
				// three query modes.
				if(PrezziListaActivity.this.cmb_listprez_type.getSelectedItemPosition()==0) {
					holder.txt.get("listprez_type_desc").setText("Listino:");
					// A listin_type other than 0 marks a personal price list.
					if(!itemMap.getInt("listin_type").equals(0)) holder.txt.get("listprez_type_desc").setText("Listino Pers.:");
					holder.txt.get("listprez_code_desc").setText(itemMap.getString("listin_code")+" - "+itemMap.getString("listin_descript")); }
				else if(PrezziListaActivity.this.cmb_listprez_type.getSelectedItemPosition()==1) {
					holder.txt.get("listprez_type_desc").setText("Documento:");
					holder.txt.get("listprez_code_desc").setText(itemMap.getString("estremidoc")); }
				else if(PrezziListaActivity.this.cmb_listprez_type.getSelectedItemPosition()==2) {
					holder.txt.get("listprez_type_desc").setText("Campo:");
					holder.txt.get("listprez_code_desc").setText(itemMap.getString("giacen_tipodesc")); }
	
				// Base, markup, discounts and final price are formatted with the same decimal
				// pattern and a comma separator.
				holder.txt.get("listin_prezatt").setText(Globs.setdec(itemMap.getDouble("prezzobase"),"###,##0.00#",',')+" "+"\u20AC");
				holder.txt.get("listin_ricaratt").setText(Globs.setdec(itemMap.getDouble("listin_ricaratt"),"###,##0.00#",',')+" "+"%");
				holder.txt.get("listin_scontoatt_1").setText(Globs.setdec(itemMap.getDouble("listin_scontoatt_1"),"###,##0.00#",',')+" "+"%");
				holder.txt.get("listin_scontoatt_2").setText(Globs.setdec(itemMap.getDouble("listin_scontoatt_2"),"###,##0.00#",',')+" "+"%");
				holder.txt.get("listin_scontoatt_3").setText(Globs.setdec(itemMap.getDouble("listin_scontoatt_3"),"###,##0.00#",',')+" "+"%");
				holder.txt.get("prezfin").setText(Globs.setdec(itemMap.getDouble("listin_prezatt"),"###,##0.00#",',')+" "+"\u20AC"); }
	
			return(view);
		}
		
		/**
		 * Returns the live list the adapter shows, not a copy.
		 */
		public ArrayList<MyHashMap> getVettData() {
			return(this.mData);
		}
		
		/**
		 * Null or empty rows are ignored; an out-of-range position appends at the end instead of
		 * failing.
		 */
		public void insertRow(int pos,MyHashMap obj) {
			if(obj==null || obj.isEmpty()) return;
			if(pos>=0 && pos<this.mData.size()) this.mData.add(pos,obj);
			else this.mData.add(obj);
			notifyDataSetChanged();
		}
		
		/**
		 * Out-of-range positions and null or empty rows leave the list unchanged.
		 */
		public void updateRow(int pos,MyHashMap obj) {
			if(obj==null || obj.isEmpty()) return;
			if(pos<0 || pos>=this.mData.size()) return;
			this.mData.set(pos,obj);
			notifyDataSetChanged();
		}
		
		/**
		 * Out-of-range positions are ignored.
		 */
		public void deleteRow(int pos) {
			if(pos<0 || pos>=this.mData.size()) return;
			this.mData.remove(pos);
			notifyDataSetChanged();
		}
	
		/**
		 * Clears the shared list in place, which also empties the list held by the task that
		 * created it.
		 */
		public void delAllRow() {
			this.mData.clear();
			notifyDataSetChanged();
		}
	}
	
	// Task per caricare la lista
	// --------------------------
	private class SyncList extends AsyncTask<String,String,String> {		
		/**
		 * Modal progress dialog shown for the whole load; its only way out is the stop button.
		 */
		private ProgressDialog dlg = null;
		/**
		 * mex is what onPostExecute shows in a toast when the result is not RET_OK.
		 */
		private String err = null,mex = null;
		private String where = Globs.DEF_STRING;
		/**
		 * Stays null when doInBackground returns before the server reply is parsed.
		 */
		private ArrayList<MyHashMap> vett = null;

		/**
		 * The dialog is built in the constructor on the UI thread, so aggiornaLista must run there
		 * as well.
		 */
		public SyncList() {
			super();
			this.dlg = new ProgressDialog(PrezziListaActivity.this.context);
			this.dlg.setTitle("Attendere...");
			this.dlg.setMessage("Aggiornamento lista...");
			this.dlg.setIndeterminate(true);
			this.dlg.setCancelable(false);
			this.dlg.setButton(DialogInterface.BUTTON_NEGATIVE,"Interrompi esecuzione",new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
				// previous list stays on screen.
				SyncList.this.cancel(true); dialog.dismiss();
			} });
	        // Keeps the screen on while the request is in progress.
	        this.dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Visualizza il ProgressDialog
			// ----------------------------
			this.dlg.show();
		}

		/**
		 * Builds the query, sends it and parses the reply; returns RET_OK or RET_ERROR, with err
		 * and mex describing a failure.
		 */
		@Override
		protected String doInBackground(String... params) {
			// Ritorno SUCCESS/ERROR
			// ---------------------
			String ret = Globs.RET_OK;
						
			// Preparo la query da inviare al database
			// ---------------------------------------
			String ricerca = Globs.DEF_STRING;
			// Without a parameter the search is empty and no description filter is added.
			if(params != null && params.length > 0) ricerca = params[0];
			
			// Checked before any SQL is built, since every mode filters on the article code.
			if(PrezziListaActivity.this.anapro == null) { this.err = "KO"; this.mex = "Codice articolo non valido!"; return(Globs.RET_ERROR); }
			
			// Generatore sql da eseguire query
			// --------------------------------
			String sql = Globs.DEF_STRING,where = Globs.DEF_STRING;
			
			// Mode 0: price lists of the article, optionally filtered on their description.
			if(PrezziListaActivity.this.cmb_listprez_type.getSelectedItemPosition() == 0) {
				where += " @AND listin_pro = '"+PrezziListaActivity.escapeSqlString(PrezziListaActivity.this.anapro.getString("anapro_code"))+"'";
				if(!ricerca.isEmpty())
					where += " @AND listin_descript LIKE '%"+PrezziListaActivity.escapeSqlString(ricerca)+"%'";
				
				// Fragments start with the @AND placeholder; the first becomes WHERE and the rest
				// AND, e.g. " @AND listin_pro = 'A1' @AND listin_descript LIKE '%x%'" turns into "
				// WHERE listin_pro = 'A1' AND listin_descript LIKE '%x%'".
				sql = "SELECT * FROM listin" +
						" LEFT JOIN anapro ON anapro_code = listin_pro" +
						(!where.isEmpty() ? where.replaceFirst("@AND","WHERE").replaceAll("@AND","AND") : where) +
						" ORDER BY listin_code ASC,listin_type ASC,listin_clifor ASC LIMIT 100";
			} else if(PrezziListaActivity.this.cmb_listprez_type.getSelectedItemPosition() == 1) {
				// Mode 1: up to 100 most recent movements of this subject and article with a
				// non-zero movmag_preznettiva, newest date and number first.
				if(PrezziListaActivity.this.clifor == null || PrezziListaActivity.this.clifor.isEmpty()) { this.err = "KO"; this.mex = "Soggetto non valido!"; return(Globs.RET_ERROR); }
				sql="SELECT movmag_code,movmag_date,movmag_cliforcode,movmag_num,movmag_group,movmag_preznettiva,movmag_prezlordiva,movmag_sconto_1,movmag_sconto_2,movmag_sconto_3,movmag_sconto_4" +
						" FROM movmag WHERE movmag_typesogg"+" = '"+PrezziListaActivity.escapeSqlString(PrezziListaActivity.this.clifor.getString("clifor_codetype"))+"' AND movmag_cliforcode"+" = '"+PrezziListaActivity.escapeSqlString(PrezziListaActivity.this.clifor.getString("clifor_code"))+"'"+
						" AND movmag_codepro"+" = '"+PrezziListaActivity.escapeSqlString(PrezziListaActivity.this.anapro.getString("anapro_code"))+"' AND movmag_preznettiva <> 0" +
						" ORDER BY movmag_date DESC,movmag_num DESC,movmag_code DESC,movmag_group DESC,movmag_riga DESC LIMIT 100"; }
			else if(PrezziListaActivity.this.cmb_listprez_type.getSelectedItemPosition() == 2) {
				// Mode 2 reads a single stock record (LIMIT 1) and later expands it into one row
				// per derived price.
				String codedep = Globs.DEF_STRING;
				
				// Without a warehouse reason the depot stays empty and no depot filter is added.
				if(PrezziListaActivity.this.causmag != null) codedep=PrezziListaActivity.this.causmag.getString("causmag_deposito");
				
				where += " @AND giacen_codepro = '"+PrezziListaActivity.escapeSqlString(PrezziListaActivity.this.anapro.getString("anapro_code"))+"'";
				// Only a non-empty depot code adds the filter, so an empty value matches every
				// depot.
				if(!Globs.checkNullEmpty(codedep))
					where += " @AND giacen_codedep = '"+PrezziListaActivity.escapeSqlString(codedep)+"'";
				
				sql = "SELECT * FROM giacen" +
						" LEFT JOIN anapro ON anapro_code = giacen_codepro" +
						(!where.isEmpty() ? where.replaceFirst("@AND","WHERE").replaceAll("@AND","AND") : where) +
						" LIMIT 1";
			}

			try {
				// Encodes the SQL so it can travel as a form field value; if encoding fails the
				// error is only logged and the raw SQL is sent.
				sql = URLEncoder.encode(sql, MySQL.charset);
			} catch (UnsupportedEncodingException e) {
				Log.e("HTTP","Errore URLEncoder = "+e);
			}

			// Preparo le informazioni per la richiesta DBQUERY al server di recupero listino del prodotto dal listino cliente/fornitore/generico
			// --------------------------------------------------------------------------------------------------------------------------------------
			StringBuffer parameters = new StringBuffer("action=select&" +
					"dbname="+Database.DBAZI_NAME+"&" +
					"query="+sql);

			// The reply is a text table whose first row carries status and message and whose
			// following rows carry key/value columns.
			String answer = HTTP.POST(Globs.MYSQLAPI_HOST+Globs.MYSQLAPI_ENDPOINT,parameters.toString());

			// Nella prima riga del ritorno ci sono sempre errore ed eventuale messaggio
			// -------------------------------------------------------------------------
			this.err = "KO"; this.mex = "Errore invio comandi al server.";
			// err and mex are preset so that a null or empty reply reports a send error.
			if(answer==null || answer.isEmpty()) return(Globs.RET_ERROR);

			// Trasformo la stringa di ritorno con HashMap
			// -------------------------------------------
			if(answer!=null && !answer.isEmpty()) {
				this.vett = new ArrayList<MyHashMap>();
				// A negative limit keeps trailing empty rows instead of dropping them.
				String[] vetRow = answer.split(HTTP.REST_SEPROWS,-2);
				for(int i=0;i<vetRow.length;i++) {
					// The column separator is quoted so it matches literally rather than as a
					// regex.
					String[] vetCol = vetRow[i].split(Pattern.quote(HTTP.REST_SEPCOLS),-2);
					if(i==0) {
						// Estraggo il valore di ritorno dal server alla prima riga della stringa di ritorno
						// ---------------------------------------------------------------------------------
						this.err=vetCol.length>1? vetCol[0] : "KO";
						this.mex=vetCol.length>1? vetCol[1] : answer;
						// Stops on a KO status before reading data, leaving vett as an empty list.
						if(err.equals("KO")) return(Globs.RET_ERROR); // Devo controllare la presenza di errori prima di andare avanti
					} else {
						// A partire dalla seconda riga estraggo il contenuto
						// --------------------------------------------------
						MyHashMap rowHash = new MyHashMap();
						// Each column is "key" and "value" joined by REST_SEPCVAL.
						for(int iCls = 0;iCls<vetCol.length;iCls++) {
							// Otteniamo la coppia key/value tramite split
							// -------------------------------------------
				            String[] pair = vetCol[iCls].split(HTTP.REST_SEPCVAL,2);
				            // Split at the first separator only (limit 2), so values may contain
				            // it; columns without a separator are dropped.
				            if(pair.length == 2)
				            	rowHash.put(pair[0],pair[1]); }
						// Rows without any valid column are skipped.
						if(!rowHash.isEmpty()) {
							// Se l'oggetto e' un Listino selezionato dal MyHashMap lo faccio passare da calcola_prezzo per determinarne il prezzo finale di vendita per l'articolo
							// --------------------------------------------------------------------------------------------------------------------------------------------------------
							if(PrezziListaActivity.this.cmb_listprez_type.getSelectedItemPosition() == 0) {
								// Calcolo prezzo finale di vendita prodotto dal listino di riferimento
								// --------------------------------------------------------------------
								MyHashMap listinResult = Gest_Listin.calcola_prezzo(Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_DATE),new Double(1),rowHash,null,Gest_Listin.MODPREZZ_NULL,null,null);
								// Result of calcola_prezzo for today and quantity 1; its keys are
								// merged over the raw list row, overwriting any with the same
								// name, so the adapter and click handler read final prices from
								// the same keys.
								if(listinResult!=null) rowHash.putAll(listinResult);
								this.vett.add(rowHash); }
							// Se l'oggetto e' un prezzo estratto da un documento recente allora mi creo il prezzo base dal prezzo elencato
							// -------------------------------------------------------------------------------------------------------------
							else if(PrezziListaActivity.this.cmb_listprez_type.getSelectedItemPosition() == 1) {
								// Ricavo il nome del documento come da estremi
								// --------------------------------------------
								rowHash.put("estremidoc",Globs.getDocDesc(rowHash.getString("movmag_code"),rowHash.getDateDB("movmag_date"),rowHash.getInt("movmag_num"),rowHash.getString("movmag_group"),rowHash.getInt("movmag_cliforcode")));
								// Determino il prezzo base dal movimento preso in considerazione
								// --------------------------------------------------------------
								rowHash.put("prezzobase",rowHash.getDouble("movmag_preznettiva")); rowHash.put("listin_ricaratt",Globs.DEF_DOUBLE);
								// The movement's prices and discounts are copied into the listin_
								// keys that the adapter and the click handler read, with the
								// markup set to DEF_DOUBLE.
								rowHash.put("listin_scontoatt_1",rowHash.getDouble("movmag_sconto_1")); rowHash.put("listin_scontoatt_2",rowHash.getDouble("movmag_sconto_2"));
								rowHash.put("listin_scontoatt_3",rowHash.getDouble("movmag_sconto_3")); rowHash.put("listin_scontoatt_4",rowHash.getDouble("movmag_sconto_4"));
								// Determino la prezzo base applicando gli sconti al netto
								// -------------------------------------------------------
								rowHash.put("listin_prezatt",rowHash.getDouble("movmag_preznettiva"));
								// Discounts cascade on the already-reduced price instead of
								// summing: 100 with 10 then 5 gives 90, then 90 - 4.5 = 85.5, not
								// 85; a discount equal to DEF_DOUBLE is skipped.
								if(!rowHash.getDouble("listin_scontoatt_1").equals(Globs.DEF_DOUBLE)) rowHash.put("listin_prezatt",rowHash.getDouble("listin_prezatt")-((rowHash.getDouble("listin_prezatt")*rowHash.getDouble("listin_scontoatt_1"))/100));
								if(!rowHash.getDouble("listin_scontoatt_2").equals(Globs.DEF_DOUBLE)) rowHash.put("listin_prezatt",rowHash.getDouble("listin_prezatt")-((rowHash.getDouble("listin_prezatt")*rowHash.getDouble("listin_scontoatt_2"))/100));
								if(!rowHash.getDouble("listin_scontoatt_3").equals(Globs.DEF_DOUBLE)) rowHash.put("listin_prezatt",rowHash.getDouble("listin_prezatt")-((rowHash.getDouble("listin_prezatt")*rowHash.getDouble("listin_scontoatt_3"))/100));
								if(!rowHash.getDouble("listin_scontoatt_4").equals(Globs.DEF_DOUBLE)) rowHash.put("listin_prezatt",rowHash.getDouble("listin_prezatt")-((rowHash.getDouble("listin_prezatt")*rowHash.getDouble("listin_scontoatt_4"))/100));
								this.vett.add(rowHash); }
							// Se l'oggetto e' un prezzo estratto dai campi dell'articolo (filtrato per eventuale magazzino selezionato)
							// ---------------------------------------------------------------------------------------------------------
							else if(PrezziListaActivity.this.cmb_listprez_type.getSelectedItemPosition() == 2) {
								// Turns the single stock record into 12 rows, indexes 0 to 11, one
								// per derived price.
								for(int ii = 0;ii<=11;ii++) {
									Double prezzo = Globs.DEF_DOUBLE;
									// Each row works on its own copy so labels and prices don't
									// overwrite one another.
									MyHashMap rowHashCopy = new MyHashMap(); rowHashCopy.putAll(rowHash);
									
									// Last purchase and last sale prices are taken as stored,
									// without checks.
									if(ii == 0) { rowHashCopy.put("giacen_tipodesc","Ultimo prezzo di Acquisto"); prezzo = (Double)rowHashCopy.getDouble("giacen_ultprezacq"); }
									else if(ii == 1) { rowHashCopy.put("giacen_tipodesc","Ultimo prezzo di Vendita"); prezzo = (Double)rowHashCopy.getDouble("giacen_ultprezven"); }
									else if(ii == 2) {
														rowHashCopy.put("giacen_tipodesc","Prezzo medio di Acquisto");
														// Averages divide value by quantity only when both
														// differ from DEF_DOUBLE, e.g. 500 / 4 = 125;
														// otherwise the price stays DEF_DOUBLE.
														if(!rowHashCopy.getDouble("giacen_valacq").equals(Globs.DEF_DOUBLE) && !rowHashCopy.getDouble("giacen_qtaacq").equals(Globs.DEF_DOUBLE))
															prezzo = rowHashCopy.getDouble("giacen_valacq") / rowHashCopy.getDouble("giacen_qtaacq"); }
									else if(ii == 3) {
														rowHashCopy.put("giacen_tipodesc","Prezzo medio di Vendita");
														if(!rowHashCopy.getDouble("giacen_valven").equals(Globs.DEF_DOUBLE) && !rowHashCopy.getDouble("giacen_qtaven").equals(Globs.DEF_DOUBLE))
															prezzo = rowHashCopy.getDouble("giacen_valven") / rowHashCopy.getDouble("giacen_qtaven"); }
									else if(ii == 4) { rowHashCopy.put("giacen_tipodesc","Costo iniziale di inventario"); prezzo = (Double)rowHashCopy.getDouble("giacen_costoiniz"); }
									else if(ii == 5) {
														rowHashCopy.put("giacen_tipodesc","Prezzo medio dei resi a fornitore");
														if(!rowHashCopy.getDouble("giacen_valresifor").equals(Globs.DEF_DOUBLE) && !rowHashCopy.getDouble("giacen_qtaresifor").equals(Globs.DEF_DOUBLE))
															prezzo = rowHashCopy.getDouble("giacen_valresifor") / rowHashCopy.getDouble("giacen_qtaresifor"); }
									else if(ii == 6) {
														rowHashCopy.put("giacen_tipodesc","Prezzo medio dei resi da cliente");
														if(!rowHashCopy.getDouble("giacen_valresicli").equals(Globs.DEF_DOUBLE) && !rowHashCopy.getDouble("giacen_qtaresicli").equals(Globs.DEF_DOUBLE))
															prezzo = rowHashCopy.getDouble("giacen_valresicli") / rowHashCopy.getDouble("giacen_qtaresicli"); }
									else if(ii == 7) {
														rowHashCopy.put("giacen_tipodesc","Prezzo medio in produzione");
														if(!rowHashCopy.getDouble("giacen_valinprod").equals(Globs.DEF_DOUBLE) && !rowHashCopy.getDouble("giacen_qtainprod").equals(Globs.DEF_DOUBLE))
															prezzo = rowHashCopy.getDouble("giacen_valinprod") / rowHashCopy.getDouble("giacen_qtainprod"); }
									else if(ii == 8) {
														rowHashCopy.put("giacen_tipodesc","Prezzo medio da produzione");
														if(!rowHashCopy.getDouble("giacen_valdaprod").equals(Globs.DEF_DOUBLE) && !rowHashCopy.getDouble("giacen_qtadaprod").equals(Globs.DEF_DOUBLE))
															prezzo = rowHashCopy.getDouble("giacen_valdaprod") / rowHashCopy.getDouble("giacen_qtadaprod"); }
									else if(ii == 9) {
														rowHashCopy.put("giacen_tipodesc","Prezzo medio cali");
														if(!rowHashCopy.getDouble("giacen_valcali").equals(Globs.DEF_DOUBLE) && !rowHashCopy.getDouble("giacen_qtacali").equals(Globs.DEF_DOUBLE))
															prezzo = rowHashCopy.getDouble("giacen_valcali") / rowHashCopy.getDouble("giacen_qtacali"); }
									else if(ii == 10) {
														rowHashCopy.put("giacen_tipodesc","Prezzo medio aumenti");
														if(!rowHashCopy.getDouble("giacen_valaumen").equals(Globs.DEF_DOUBLE) && !rowHashCopy.getDouble("giacen_qtaaumen").equals(Globs.DEF_DOUBLE))
															prezzo = rowHashCopy.getDouble("giacen_valaumen") / rowHashCopy.getDouble("giacen_qtaaumen"); }
									else if(ii == 11) {
														rowHashCopy.put("giacen_tipodesc","Prezzo medio scarti");
														if(!rowHashCopy.getDouble("giacen_valscarti").equals(Globs.DEF_DOUBLE) && !rowHashCopy.getDouble("giacen_qtascarti").equals(Globs.DEF_DOUBLE))
															prezzo = rowHashCopy.getDouble("giacen_valscarti") / rowHashCopy.getDouble("giacen_qtascarti"); }
	
	
									// Base and final price are the same, and markup and the first
									// three discounts are set to DEF_DOUBLE, so in selection mode
									// "gross" and "ignore" modes both return this price.
									rowHashCopy.put("prezzobase",prezzo); rowHashCopy.put("listin_prezatt",prezzo); rowHashCopy.put("listin_ricaratt",Globs.DEF_DOUBLE);
									rowHashCopy.put("listin_scontoatt_1",Globs.DEF_DOUBLE); rowHashCopy.put("listin_scontoatt_2",Globs.DEF_DOUBLE); rowHashCopy.put("listin_scontoatt_3",Globs.DEF_DOUBLE);
									this.vett.add(rowHashCopy); } }
						}
					}
				}
			}

			// Reached only on success; every error path has already returned RET_ERROR.
			return(ret);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Expects a tag and a message; only the "POPMEX" tag changes the dialog text, and this
			// task's doInBackground never publishes progress.
			String tag	= values[0];
			String mex	= values[1];
			if(tag.equalsIgnoreCase("POPMEX"))
				this.dlg.setMessage(mex);
		}

		@Override
		protected void onCancelled() {
			// On cancel the adapter is not replaced, so the list keeps the previous rows.
			if(this.dlg != null) this.dlg.dismiss();
			Toast.makeText(PrezziListaActivity.this.context ,"Operazione annullata.",Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed on every outcome before the list is updated.
			if(this.dlg != null) this.dlg.dismiss();
			
			// Errors only show a toast; the adapter is replaced anyway, so a failed load empties
			// the list.
			if(!result.equalsIgnoreCase(Globs.RET_OK))
				Toast.makeText(PrezziListaActivity.this.context ,this.mex,Toast.LENGTH_LONG).show();
			
			// Built on the task's own vett, which may be null or partial after an error.
			PrezziListaActivity.this.list_adp = new MyHashMapAdapter(PrezziListaActivity.this.context,R.layout.prezzilista_rows,this.vett);
			if(PrezziListaActivity.this.list_adp!=null) PrezziListaActivity.this.list_prezzi.setAdapter(PrezziListaActivity.this.list_adp);
		}
	}
	
	/**
	 * Maps label keys to the TextViews of one row; it is stored as the row view's tag.
	 */
	private static class MyViewHolder {
		HashMap<String,TextView> txt = new HashMap<String,TextView>();
	}

	// Escape di un valore da inserire tra apici in una query
	// ------------------------------------------------------
	private static String escapeSqlString(String value) {
		// Backslashes are doubled and single quotes doubled, e.g. d'uso\a becomes d''uso\\a; a
		// null value becomes the text "null".
		return(String.valueOf(value).replace("\\","\\\\").replace("'","''"));
	}
}
