/*
 * Edits the rows of one stock document on an Android device and saves the document to a MySQL
 * server. The activity gets the header, document type, parameters, stock cause and subject as
 * serialized maps in its Intent, and lists the rows through MyHashMapAdapter. Rows are added by
 * barcode or button, edited or deleted, and the user can also pick a subject and a price list. On
 * opening, TaskSettacampi resolves the price list, then TaskTmpMovmag looks in local Sqlite for
 * rows left over from an earlier session, and SyncList loads either those rows or the server rows.
 * When abil_movmagtmp is set, insertRow, updateRow and deleteRow also write each change to the
 * Sqlite temporary table. SalvaDocumento writes the header, rows and stock effects, makes a PDF
 * and then clears the temporary rows; child screens report back through onActivityResult, keyed by
 * request code and the .lanciatoDa name.
 */
package delta.it.jcometapp.magazzino;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.BarcodeScanActivity;
import delta.it.jcometapp.CliforListaActivity;
import delta.it.jcometapp.FirmaActivity;
import delta.it.jcometapp.PopMenuActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.db.generali.Lockrec;
import delta.it.jcometapp.db.locale.Movmagtmp;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MexBox;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.stampa.StampaDOC;

import java.util.ArrayList;
import java.util.HashMap;

public class DocumentoActivity extends AppCompatActivity 
	{
		/**
		 * The activity itself as Context, so that anonymous listeners and the inner AsyncTasks can
		 * build dialogs, intents and toasts without reaching for an outer this.
		 */
		private Context context  = this;
		/**
		 * Local Sqlite helper. It is opened in onCreate and closed in onDestroy, and it holds both
		 * the settings row and the temporary movmag rows that the adapter mirrors.
		 */
		private Database db = null;	
		/**
		 * Cursor on the single settings row with _id 1. It stays open for the whole life of the
		 * activity because the scanner listeners and onActivityResult read settings_typeinsdat and
		 * settings_addrowtype from it at each event; onDestroy closes it.
		 */
		private Cursor settings = null;
				
		// Valori passati
		private MyHashMap tesdoc = null;
		/**
		 * Document type map from the Intent. Its tabdoc_typedoc chooses which subject grouping
		 * default applies, and tabdoc_codeprot drives the numbering of new documents in
		 * SalvaDocumento.
		 */
		private MyHashMap tabdoc = null;
		/**
		 * Document parameters. In settaStato, pardoc_abilragsoc and pardoc_abillistin decide
		 * whether a control is enabled, disabled or hidden. A pardoc_typepreziva of 1 or 3
		 * switches the rows and totals to gross amounts and sets tesdoc_ivacompresa on new
		 * headers.
		 */
		private MyHashMap pardoc = null;
		/**
		 * Stock cause map. causmag_typesogg is passed to the subject picker, and when it equals 2
		 * the picker is never opened. The whole map also goes to the row dialog and to the stock
		 * write calls at save.
		 */
		private MyHashMap causmag = null;
		/**
		 * Selected subject; null or empty means none. It is replaced when CliforListaActivity
		 * returns RESULT_OK, and its codetype and code are copied into every temporary row the
		 * adapter writes.
		 */
		private MyHashMap clifor = null;
		/**
		 * Scratch values handed to PopRigaDocActivity as .values: clifor_codlis (price list code),
		 * listin (that list's server row) and tesdoc_firma (signature bytes). It is created empty
		 * in onCreate and only filled afterwards.
		 */
		private MyHashMap datitabs = null;
		
		private LinearLayout layout_tabtestata = null;
		private LinearLayout layout_tabsoggetto = null;
		private LinearLayout pnl_cliforcode = null;
		private Button btn_cliforcode = null;
		private EditText txt_cliforcode = null;
		private LinearLayout pnl_docliscode = null;
		private Button btn_docliscode = null;
		private TextView txt_docliscode = null;
		private Spinner cmb_raggrdocs = null;
		/**
		 * Spinner labels. The selected position, not the text, is stored in tesdoc_raggrddt and
		 * set from clifor_raggrord or clifor_raggrddt, so the order of these entries must match
		 * the stored indexes.
		 */
		public static String[] raggrdocs_items = {"Fatturazione Raggruppata","Fatturazione Singola","Fatturazione Disabilitata"};
		private LinearLayout layout_tabcorpo = null;
		private LinearLayout layout_tabaccomp = null;
		private EditText txt_docricriga = null;
		private ListView listdoc_movmag = null;
		/**
		 * Adapter over the rows on screen. It is null until the first SyncList finishes, and each
		 * later SyncList replaces it with a new one built on freshly loaded rows.
		 */
		private MyHashMapAdapter listdoc_adapter = null;
		/**
		 * Switch for the Sqlite mirror of the rows. It is assigned only here. When it is true,
		 * opening checks for leftover rows, each row change is written locally, and a save or exit
		 * clears the local copy.
		 */
		private boolean abil_movmagtmp = true;
		/**
		 * Set by a failed ACTION_SAVE. A later ACTION_BACK then keeps the temporary rows in Sqlite
		 * instead of deleting them, so the next opening can offer them for recovery.
		 */
		private boolean err_save = false;
		/**
		 * Text of the last search on the rows (SyncList): the rows it leaves out of the list are
		 * still the document's, and a save writes them back.
		 */
		private String ricerca_righe = Globs.DEF_STRING;
		
		/**
		 * Request codes for startActivityForResult. REQUEST_POPMENU and REQUEST_POPSEZDOC both
		 * open PopMenuActivity, so in onActivityResult only the request code tells the row menu
		 * from the section menu.
		 */
		private static final int REQUEST_POPMENU   = 0;
		private static final int REQUEST_POPRIGA   = 1; 
		private static final int REQUEST_ARTSEL    = 2;
		private static final int REQUEST_CLFSEL    = 3;
		private static final int REQUEST_POPSEZDOC = 4;
		private static final int REQUEST_FIRMA     = 5;
		private static final int REQUEST_DOCACTION = 6;
		private static final int REQUEST_GES5500   = 7;
		private static final int REQUEST_BARCODE   = 8;
		
		/**
		 * Only logs the change and defers to the superclass; no view or field is rebuilt here.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig)
			{
			super.onConfigurationChanged(newConfig);
			Log.d(this.getLocalClassName(), "onConfigurationChanged");
			}

		/**
		 * Builds the screen in a fixed order: open the database, read settings, read the Intent
		 * maps, wire the listeners, apply field states, show the title, choose or load the
		 * subject, then start the background tasks. Without a settings row it shows a toast and
		 * finishes at once.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.documentoactivity);
			
			// The Database singleton must be initialized before getInstance. openDatabase is
			// paired with closeDatabase in onDestroy.
			Database.initializeInstance(this);
			db = Database.getInstance();
			db.openDatabase(this);
			
			// Everything below reads this row. If the query returns no row, the else branch at the
			// end finishes the activity instead of building the screen.
			settings = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
			if (settings != null && settings.moveToFirst())
				{
				// ActionBar
				Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_doclista);
		        setSupportActionBar(mActionBarToolbar);
		        getSupportActionBar().setTitle("Corpo documento");
		        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		        getSupportActionBar().setDisplayShowHomeEnabled(true);
				
				// Carico parametri passati
				tesdoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".tesdoc"));
				tabdoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".tabdoc"));
				pardoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".pardoc"));
				causmag = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".causmag"));
				clifor = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".clifor"));
				
				// Starts empty. It is filled by setDatiClifor, TaskSettacampi, the price-list
				// picker and the signature screen.
				datitabs = new MyHashMap();

				layout_tabtestata = (LinearLayout) findViewById(R.id.layout_tabtestata);
				layout_tabsoggetto = (LinearLayout) findViewById(R.id.layout_tabsoggetto);
				pnl_cliforcode  = (LinearLayout) findViewById(R.id.pnl_cliforcode);
				btn_cliforcode = (Button) findViewById(R.id.btn_cliforcode);
				txt_cliforcode = (EditText) findViewById(R.id.txt_cliforcode);
				pnl_docliscode = (LinearLayout) findViewById(R.id.pnl_docliscode);
				txt_docliscode = (TextView) findViewById(R.id.txt_docliscode);
				cmb_raggrdocs = (Spinner) findViewById(R.id.cmb_raggrdocs);
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, raggrdocs_items);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				cmb_raggrdocs.setAdapter(dataAdapter);
				
				// Subject button. When causmag_typesogg equals 2 a tap does nothing. Otherwise
				// CliforListaActivity opens in selection mode, and its answer reaches
				// onActivityResult, which calls setDatiClifor whether or not a subject was chosen.
				btn_cliforcode.setOnClickListener(new OnClickListener() 
					{
					public void onClick(View view)
						{
						if (!causmag.getInt("causmag_typesogg").equals(2))
							{
							// Lancio la activity dei clienti
							Intent intActivity = new Intent(context,CliforListaActivity.class);
							intActivity.putExtra(".lanciatoDa", getLocalClassName());
							intActivity.putExtra(".typeoper", CliforListaActivity.TYPEOPER_SEL);
							intActivity.putExtra(".clifor_codetype", causmag.getInt("causmag_typesogg"));
							intActivity.putExtra(".tabdoc", tabdoc);
							intActivity.putExtra(".pardoc", pardoc);
							startActivityForResult(intActivity, REQUEST_CLFSEL);
							}
						}
					});
				
				btn_docliscode = (Button) findViewById(R.id.btn_docliscode);
			    // Opens ges5500 in selection mode. The chosen row comes back as .selrow under
			    // REQUEST_GES5500 and replaces both clifor_codlis and listin in datitabs.
			    btn_docliscode.setOnClickListener(new OnClickListener()
					{
			    	public void onClick(View view)
			    		{
			    		Intent intActivity = new Intent(context,ges5500.class);
						intActivity.putExtra(".lanciatoDa", getLocalClassName());
						intActivity.putExtra(".typeoper", ges5500.TYPEOPER_SEL);
						
						// Lancio la actvity dei listini
						startActivityForResult(intActivity, REQUEST_GES5500);
			    		}
					});
			    // A long press clears the chosen list: listin becomes null and the label empty,
			    // but clifor_codlis keeps its value. If TaskSettacampi runs again later, it finds
			    // that code in datitabs and loads the same list again.
			    btn_docliscode.setOnLongClickListener(new OnLongClickListener() 
					{
			    	public boolean onLongClick(View view) 
						{
						datitabs.put("listin",null);
						txt_docliscode.setText(Globs.DEF_STRING);
						// Returning true consumes the long press, so the ordinary click listener
						// does not also open the picker.
						return true;
						}
					});
				
				layout_tabcorpo = (LinearLayout) findViewById(R.id.layout_tabcorpo);
				layout_tabaccomp = (LinearLayout) findViewById(R.id.layout_tabaccomp);
				
				// Only the body section is visible at start. The section menu later shows one of
				// the four layouts at a time.
				layout_tabtestata.setVisibility(View.GONE);
				layout_tabsoggetto.setVisibility(View.GONE);
				layout_tabcorpo.setVisibility(View.VISIBLE);
				layout_tabaccomp.setVisibility(View.GONE);
				
				listdoc_movmag = (ListView) findViewById(R.id.listdoc_movmag);
				// A long press on a row opens PopMenuActivity with three entries. The list
				// position goes out as .selItem and comes back to onActivityResult, which reads
				// the returned .id in the same order: 0 edits, 1 asks to delete, 2 does nothing.
				listdoc_movmag.setOnItemLongClickListener(new OnItemLongClickListener()
					{
					public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
						{
						MyHashMap vetttmp = (MyHashMap) listdoc_movmag.getItemAtPosition(position);
						if (vetttmp == null)
							return true;

						// The image, label and lock arrays are parallel: entry i of each describes
						// menu item i, so adding an entry means extending all three and the switch
						// in onActivityResult.
						int dimProgress[] = {450,450};
						int imgitems[] = {R.drawable.ic_mode_edit_black_24dp,
											R.drawable.ic_clear_black_24dp,
											R.drawable.ic_undo_black_24dp};
						String descitems[] = {"Modifica Riga",
												"Elimina Riga",
												"Nessuna Operazione"};
						int lockitems[] = {0,0,0};
						
						Intent intActivity = new Intent(context,PopMenuActivity.class);
						intActivity.putExtra(".lanciatoDa", getLocalClassName());
						String what = "Riga: " + vetttmp.getString("movmag_codepro") + "\n" + vetttmp.getString("movmag_descpro");
						// Accorcio il testo
						if (what.length() > 50)
							what = what.substring(0,50).concat("...");
						// Titles longer than 50 characters are cut to 50 and followed by "...".
						// For example, a 70-character code and description become 53 characters.
						intActivity.putExtra(".tit", what);
						intActivity.putExtra(".htit", 100);
						intActivity.putExtra(".hline", 100);
						intActivity.putExtra(".lock", lockitems);
						intActivity.putExtra(".dim", dimProgress);
						intActivity.putExtra(".img", imgitems);
						intActivity.putExtra(".desc", descitems);
						intActivity.putExtra(".selItem", position);
						startActivityForResult(intActivity, REQUEST_POPMENU);
						Log.i(getLocalClassName(), "Lancio PopMenuActivity");
						return true;
						}
					});
				// A plain tap skips the menu and opens the row straight into edit mode at its list
				// position.
				listdoc_movmag.setOnItemClickListener(new OnItemClickListener() 
					{
					public void onItemClick(AdapterView<?> adapter, View view, int position, long id) 
						{
						MyHashMap vetttmp = (MyHashMap) listdoc_movmag.getItemAtPosition(position);
						if (vetttmp == null)
							return;
						inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWMOD,position,vetttmp);
						}
					});
				
				// Cancella tutte le righe
				Button btn_delalldoc = (Button) findViewById(R.id.btn_delalldoc);		
			    // Asks for confirmation, then deletes from the last index down to 0 through
			    // deleteRow, so each removal also drops its temporary copy and updates the totals.
			    // Going backwards keeps the remaining indexes valid while the list shrinks; with 3
			    // rows it deletes index 2, then 1, then 0.
			    btn_delalldoc.setOnClickListener(new OnClickListener()
					{
					public void onClick(View view)
						{
				    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
					    builder.setTitle("Attenzione");
					    builder.setMessage("Confermi la cancellazione di tutte le righe del documento?");
					    builder.setPositiveButton("Si", new DialogInterface.OnClickListener()
			    			{
			    			public void onClick(DialogInterface dialog, int whichButton)
								{
								Log.i(getLocalClassName(), "TASTO SI");
								// Before the first SyncList has finished there is no adapter, so
								// confirming deletes nothing.
								if (listdoc_adapter != null)
									for (int i = listdoc_adapter.getCount() - 1; i >= 0; i--)
										listdoc_adapter.deleteRow(i);
								}
			    			});
					    builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
							{
							public void onClick(DialogInterface dialog, int which) 
								{
								Log.i(getLocalClassName(), "TASTO NO");
								}
							});
					    builder.create().show();	
						}
					});
							    
			    // Impostazione del comportamento dell'inserimento articoli
			    ((EditText)findViewById(R.id.txt_docart_readbc)).setFocusableInTouchMode(true);
			    ((EditText) findViewById(R.id.txt_docart_readbc)).setOnEditorActionListener(new TextView.OnEditorActionListener() 
					{
					// The keyboard's search key sends the typed code as .barcode to a new-row
					// dialog and then clears the field. An empty field sends nothing, but the
					// action is still consumed.
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
						if (actionId == EditorInfo.IME_ACTION_SEARCH) 
							{
							Globs.setKeyboard(DocumentoActivity.this, (EditText)findViewById(R.id.txt_docart_readbc), Globs.KEYB_HIDE);
							if (!((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString().isEmpty())
								{
								MyHashMap parval = new MyHashMap();
								parval.put(".barcode",((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString());
								// When settings_typeinsdat equals 2, .barcode_qtapredef "1" is
								// added. Every entry point that builds parval repeats this check,
								// so all scan paths behave alike.
								if (settings.getInt(settings.getColumnIndex("settings_typeinsdat")) == 2)
									parval.put(".barcode_qtapredef", "1");
								inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWNEW,0,parval);
								// Resetto il campo testo
								((EditText)findViewById(R.id.txt_docart_readbc)).setText(Globs.DEF_STRING);
								}
							return true;
							}
						return false;
						}
					});
			    
			    // The field's behaviour depends on settings_scanbctype. With 0, a newline inside
			    // the text ends the code; with 1, the Enter key ends it; with 2, a camera scan is
			    // used instead of the field.
			    if (settings.getInt(settings.getColumnIndex("settings_scanbctype")) == 0)
			    	{
			    	((EditText)findViewById(R.id.txt_docart_readbc)).addTextChangedListener(new TextWatcher()
				    	{
						@Override
						public void afterTextChanged(Editable s) 
							{
			    			// Everything from the first newline on is removed and the rest is
			    			// sent; "ABC123\nX" sends "ABC123". Both the delete and the setText
			    			// below fire this watcher again, but by then the text holds no
			    			// newline, so the branch does not repeat.
			    			if (s.toString().indexOf("\n") != -1) 
								{
								s.delete(s.toString().indexOf("\n"), s.toString().length());
								MyHashMap parval = new MyHashMap();
								parval.put(".barcode",s.toString());
								if (settings.getInt(settings.getColumnIndex("settings_typeinsdat")) == 2)
									parval.put(".barcode_qtapredef", "1");
								inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWNEW,0,parval);
								// Resetto il campo testo
								((EditText)findViewById(R.id.txt_docart_readbc)).setText(Globs.DEF_STRING);
								}
							}
			    		@Override
			    		public void beforeTextChanged(CharSequence s, int start, int count, int after)
			    			{
			    			}
						@Override
						public void onTextChanged(CharSequence s, int start, int before,int count)
							{
							}
						});	

				     ((Button) findViewById(R.id.btn_docart_readbc)).setOnClickListener(new OnClickListener() 
						{
						// Sends whatever the field holds, for input that never ends with a
						// newline.
						public void onClick(View view)
							{
							Globs.setKeyboard(DocumentoActivity.this, (EditText)findViewById(R.id.txt_docart_readbc), Globs.KEYB_HIDE);
							if (!((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString().isEmpty())
								{
								MyHashMap parval = new MyHashMap();
								parval.put(".barcode",((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString());
								if (settings.getInt(settings.getColumnIndex("settings_typeinsdat")) == 2)
									parval.put(".barcode_qtapredef", "1");
								inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWNEW,0,parval);
								// Resetto il campo testo
								((EditText)findViewById(R.id.txt_docart_readbc)).setText(Globs.DEF_STRING);
								}
							}
						});
					((EditText)findViewById(R.id.txt_docart_readbc)).post(new Runnable()
						{
						// Focus is requested after layout through post, so scanner keystrokes
						// reach the field without a tap.
						public void run()
							{
							((EditText)findViewById(R.id.txt_docart_readbc)).requestFocus();
							}
						});
					}
				else if (settings.getInt(settings.getColumnIndex("settings_scanbctype")) == 1)
					{
					((EditText)findViewById(R.id.txt_docart_readbc)).setOnKeyListener(new OnKeyListener() 
						{
					    // Key listener for scanbctype 1. Only Enter ends the code; every other key
					    // passes through to the field.
					    public boolean onKey(View view, int keyCode, KeyEvent event) 
					    	{
							// Enter fires for both key down and key up. After the down event the
							// field has already been cleared, so the up event finds it empty and
							// returns false.
							if (keyCode == KeyEvent.KEYCODE_ENTER)
								{
								Log.d("BARCODE", "Barcode = " + ((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString());
								if (((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString().isEmpty())
									return false;
								else
									{
									// I caratteri non numerici diventano separatori
									String barcode = Globs.DEF_STRING;
									// Each digit is kept and every other character becomes "|".
									// For example, "12A-34" becomes "12||34", which is sent as the
									// barcode.
									for(int i = 0; i < ((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString().length(); i++)
										if (Character.isDigit(((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString().charAt(i)))
											barcode = barcode.concat(String.valueOf(((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString().charAt(i)));
										else
											barcode = barcode.concat("|");
									MyHashMap parval = new MyHashMap();
									parval.put(".barcode",barcode);
									if (settings.getInt(settings.getColumnIndex("settings_typeinsdat")) == 2)
										parval.put(".barcode_qtapredef", "1");
									inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWNEW,0,parval);
									// Resetto il campo testo
									((EditText)findViewById(R.id.txt_docart_readbc)).setText(Globs.DEF_STRING);
									return true;
									}
								}
							return false;
							}
					    });
					((Button) findViewById(R.id.btn_docart_readbc)).setOnClickListener(new OnClickListener() 
						{
						public void onClick(View view)
							{
							Globs.setKeyboard(DocumentoActivity.this, (EditText)findViewById(R.id.txt_docart_readbc), Globs.KEYB_HIDE);
							if (!((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString().isEmpty())
								{
								MyHashMap parval = new MyHashMap();
								parval.put(".barcode",((EditText)findViewById(R.id.txt_docart_readbc)).getText().toString());
								if (settings.getInt(settings.getColumnIndex("settings_typeinsdat")) == 2)
									parval.put(".barcode_qtapredef", "1");
								inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWNEW,0,parval);
								// Resetto il campo testo
								((EditText)findViewById(R.id.txt_docart_readbc)).setText(Globs.DEF_STRING);
								}
							}
						});
					((EditText)findViewById(R.id.txt_docart_readbc)).post(new Runnable()
						{
						public void run()
							{
							((EditText)findViewById(R.id.txt_docart_readbc)).requestFocus();
							}
						});
					}
				else if (settings.getInt(settings.getColumnIndex("settings_scanbctype")) == 2)
					{
					((EditText)findViewById(R.id.txt_docart_readbc)).setVisibility(View.GONE);
					((Button) findViewById(R.id.btn_docart_readbc)).setBackgroundResource(R.drawable.photo_camera_white);
					((Button)findViewById(R.id.btn_docart_readbc)).setOnClickListener(new OnClickListener() 
						{
						// With scanbctype 2 the field is hidden and this button opens
						// BarcodeScanActivity. Its result arrives under REQUEST_BARCODE and
						// follows the same parval rules as typed codes.
						public void onClick(View view)
							{
							Intent intActivity = new Intent(context,BarcodeScanActivity.class);
							intActivity.putExtra(".lanciatoDa", getLocalClassName());
							// Lancio la classe della lettura barcode
				    		startActivityForResult(intActivity,REQUEST_BARCODE);
				    		}
						});
					}
				// When settings_typeinsdat is 0, both the field and its button are hidden,
				// whatever scanbctype set up above, so new rows come only from the add button.
				if (settings.getInt(settings.getColumnIndex("settings_typeinsdat")) == 0)
					{
					((EditText)findViewById(R.id.txt_docart_readbc)).setVisibility(View.GONE);
					((Button)findViewById(R.id.btn_docart_readbc)).setVisibility(View.GONE);
					}

				// Ricerca righe
				txt_docricriga = (EditText) findViewById(R.id.txt_docricriga);		
				// A newline in the search text cuts the text there and runs SyncList with the rest
				// as filter. SyncList then reloads the rows from the server, keeping those whose
				// movmag_descpro contains that text.
				txt_docricriga.addTextChangedListener(new TextWatcher() 
					{
					@Override
					public void afterTextChanged(Editable s) 
						{
						if (s.toString().indexOf("\n") != -1) 
							{
							s.delete(s.toString().indexOf("\n"), s.toString().length());
							Globs.setKeyboard(DocumentoActivity.this, txt_docricriga, Globs.KEYB_HIDE);
							new SyncList(null).execute(txt_docricriga.getText().toString());
							}
						}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after)
						{
						}
					@Override
					public void onTextChanged(CharSequence s, int start, int before,int count)
						{
						}
					});	
				// The keyboard's search key runs the same reload with the current text as filter.
				txt_docricriga.setOnEditorActionListener(new TextView.OnEditorActionListener() 
					{
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
						if (actionId == EditorInfo.IME_ACTION_SEARCH)
							{
							Globs.setKeyboard(DocumentoActivity.this, txt_docricriga, Globs.KEYB_HIDE);
							Log.d(getLocalClassName(), "Ricerca = " + txt_docricriga.getText().toString());
							new SyncList(null).execute(txt_docricriga.getText().toString());
							return true;
							}
						return false;
						}
					});
				
				Button btn_ricrigclear = (Button) findViewById(R.id.btn_ricrigclear);
				btn_ricrigclear.setOnClickListener(new OnClickListener()
					{
					public void onClick(View view)
						{
						txt_docricriga.setText("");
						
						Globs.setKeyboard(DocumentoActivity.this, txt_docricriga, Globs.KEYB_HIDE);
						// The filter is now empty. SyncList therefore stores an empty
						// ricerca_righe, and a later save no longer fetches rows left out by a
						// search.
						new SyncList(null).execute(txt_docricriga.getText().toString());
						}
					});
				
				Button btn_addart = (Button) findViewById(R.id.btn_addart);
				// Opens the new-row dialog with no barcode.
				btn_addart.setOnClickListener(new OnClickListener()
					{
					public void onClick(View view)
						{
						inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWNEW,0,null);
						}
					});

				// Applied once, before any subject is loaded. setDatiClifor later fills the same
				// fields without changing whether they are enabled.
				settaStato();
				
				// Etichetta del documento in titolo al tab del corpo documento
				String tit = Globs.DEF_STRING;
				
				// Controllo se documento nuovo o esistente
				if (tesdoc == null || tesdoc.isEmpty())
					tit = "Nuovo " + tabdoc.getString("tabdoc_code") + " del " + Globs.convdate(Globs.DATE_VIS,Globs.TYPE_DATE,getIntent().getStringExtra(".tesdoc_date"));
				else
					tit = "Modifica " + tesdoc.getString("tesdoc_code") + " del " + Globs.convdate(Globs.DATE_VIS,Globs.TYPE_DATE,tesdoc.getString("tesdoc_date")) + " num. " + 
						  Globs.getDocNum(tesdoc.getInt("tesdoc_num"),tesdoc.getString("tesdoc_group"),tesdoc.getInt("tesdoc_cliforcode"));
				
				// For a new document the title shows "Nuovo" with the type code and the Intent's
				// .tesdoc_date. For an existing one it shows "Modifica" with the header's code,
				// date and the number text built by Globs.getDocNum.
				TextView lbl_titdocrows = (TextView) findViewById(R.id.lbl_titdocrows);
				lbl_titdocrows.setText(tit);

				// A new document without a subject opens the picker at once, unless
				// causmag_typesogg equals 2. Every other case shows the subject already at hand
				// through setDatiClifor.
				if (tesdoc == null || tesdoc.isEmpty())
					{
					if (clifor == null || clifor.isEmpty())
						{
						// Designo un soggetto dall'elenco soggetti
						if (!causmag.getInt("causmag_typesogg").equals(2))
							{
							Log.d(getLocalClassName(), "Lancio CliforListaActivity");	
							// Lancio la activity dei clienti
							Intent intActivity = new Intent(context,CliforListaActivity.class);
							intActivity.putExtra(".lanciatoDa", getLocalClassName());
							intActivity.putExtra(".typeoper", CliforListaActivity.TYPEOPER_SEL);
							intActivity.putExtra(".clifor_codetype", causmag.getInt("causmag_typesogg"));
							intActivity.putExtra(".tabdoc", tabdoc);
							intActivity.putExtra(".pardoc", pardoc);
							startActivityForResult(intActivity, REQUEST_CLFSEL);
							}
						else
							setDatiClifor();
						}
					else
						{
						// Il soggetto mi e' stato passato
						setDatiClifor();
						}
					}
				else
					{
					// Carico il soggetto abbinato al documento
					setDatiClifor();
					}
				
				// When setDatiClifor ran just above, this is a second run over the same data.
				// Afterwards TaskTmpMovmag checks for leftover rows if the Sqlite mirror is on;
				// otherwise rows load straight from the server.
				new TaskSettacampi().execute();
				
				// Verifico se ci sono movimenti in sospeso
				if (abil_movmagtmp)
					new TaskTmpMovmag().execute();
				else
					new SyncList(null).execute(txt_docricriga.getText().toString());
				}
			else
				{
				// The listeners read settings fields, so without a settings row the screen cannot
				// work and the activity ends here.
				Toast.makeText(context,"Controllare le impostazioni, prima di modificare il documento!",Toast.LENGTH_LONG).show();
				finish();
				}
			}

		/***********************************************************************************
         * Subroutine di quotatura dei valori stringa nelle query
		 ***********************************************************************************/
		private static String sqlStr(String value)
			{
			// Escapes a value for a single-quoted SQL literal by doubling backslashes and single
			// quotes: a'b becomes a''b, and one backslash becomes two. Null is returned as null,
			// which string concatenation then writes as the text null.
			if (value == null)
				return null;
			return value.replace("\\", "\\\\").replace("'", "''");
			}

		/***********************************************************************************
         * Subroutine di settaggio stato dei campi
		 ***********************************************************************************/
		private void settaStato()
			{			
			// When pardoc is present, a value of 1 disables the control, 2 hides its whole panel,
			// and any other value leaves it enabled. Each control is first re-enabled, so a second
			// call starts from a known state.
			if (pardoc != null)
				{
				// Abilitazione ragione sociale
				txt_cliforcode.setEnabled(true);
				if (pardoc.getInt("pardoc_abilragsoc").equals(1))
					txt_cliforcode.setEnabled(false);
				else if (pardoc.getInt("pardoc_abilragsoc").equals(2))
					pnl_cliforcode.setVisibility(View.GONE);
				
				// Abilitazione listino di vendita
				btn_docliscode.setEnabled(true);
				if (pardoc.getInt("pardoc_abillistin").equals(1))
					btn_docliscode.setEnabled(false);
				else if (pardoc.getInt("pardoc_abillistin").equals(2))
					pnl_docliscode.setVisibility(View.GONE);
				}
			}
		 
		/***********************************************************************************
         * Subroutine di settaggio soggetto documento
		 ***********************************************************************************/
		private void setDatiClifor()
			{
			((TextView) findViewById(R.id.lbl_titclifor)).setText("Soggetto: nessuno");
			// Resets the subject label and name field, then fills them from clifor when a subject
			// is present. It always ends by starting TaskSettacampi, so the price list is resolved
			// again for the current subject.
			txt_cliforcode.setText(Globs.DEF_STRING);
			if (clifor != null && !clifor.isEmpty())
				{
				((TextView) findViewById(R.id.lbl_titclifor)).setText("Soggetto: " + clifor.getString("clifor_code") + " - " + clifor.getString("clifor_ragsoc"));
				txt_cliforcode.setText(clifor.getString("clifor_ragsoc"));
				
				// Setto preventivamente il raggruppamento documenti coerentemente all'anagrafica del clifor
				if (tabdoc.getInt("tabdoc_typedoc").equals(1))
					cmb_raggrdocs.setSelection(clifor.getInt("clifor_raggrord"));
				else if (tabdoc.getInt("tabdoc_typedoc").equals(2) || tabdoc.getInt("tabdoc_typedoc").equals(3))
					cmb_raggrdocs.setSelection(clifor.getInt("clifor_raggrddt"));
				
				// Listino di default del cliente
				datitabs.put("clifor_codlis", clifor.getString("clifor_codlis"));
				}
			// The subject's clifor_codlis has just overwritten any code chosen before, so a new
			// subject also changes the price list this task looks up.
			new TaskSettacampi().execute();
			}
		
		/***********************************************************************************
         * Subroutine di inserimento riga
		 ***********************************************************************************/
		private void inserisciRiga(int typeoper, int selItem, MyHashMap vettval)
			{
			// Both modes start PopRigaDocActivity under REQUEST_POPRIGA with the document maps and
			// datitabs. A new row may also carry .barcode and .barcode_qtapredef from parval,
			// while an edit carries the row map and its position, which return as .vettrow and
			// .selItem. Any other typeoper does nothing.
			if (typeoper == PopRigaDocActivity.TYPEOPER_ROWNEW)
				{
				Log.d(getLocalClassName(), "Lancio PopRigaDocActivity");	
				
				// Lancio l'activity di inserimento riga
				Intent intActivity = new Intent(context,PopRigaDocActivity.class);
				intActivity.putExtra(".lanciatoDa", getLocalClassName());
				intActivity.putExtra(".typeoper", PopRigaDocActivity.TYPEOPER_ROWNEW);
				intActivity.putExtra(".tabdoc", tabdoc);
				intActivity.putExtra(".pardoc", pardoc);
				intActivity.putExtra(".clifor", clifor);
				intActivity.putExtra(".causmag", causmag);
				intActivity.putExtra(".values", datitabs);
				
				// Se il parametro vale effettivamente qualcosa
				if (vettval != null)
					{
					if (vettval.containsKey(".barcode"))
						intActivity.putExtra(".barcode", vettval.getString(".barcode"));
					if (vettval.containsKey(".barcode_qtapredef"))
						intActivity.putExtra(".barcode_qtapredef", vettval.getString(".barcode_qtapredef"));
					}
				
				startActivityForResult(intActivity, REQUEST_POPRIGA);
				}
			else if (typeoper == PopRigaDocActivity.TYPEOPER_ROWMOD)
				{
				Globs.setKeyboard(DocumentoActivity.this, (EditText)findViewById(R.id.txt_docart_readbc), Globs.KEYB_HIDE);
				Log.d(getLocalClassName(), "Lancio PopRigaDocActivity");	
				
				// Lancio la activity di modifica della riga
				Intent intActivity = new Intent(context,PopRigaDocActivity.class);
				intActivity.putExtra(".lanciatoDa", getLocalClassName());
				intActivity.putExtra(".typeoper", PopRigaDocActivity.TYPEOPER_ROWMOD);
				intActivity.putExtra(".selItem", selItem);
				intActivity.putExtra(".vettrow", vettval);
				intActivity.putExtra(".tabdoc", tabdoc);
				intActivity.putExtra(".pardoc", pardoc);
				intActivity.putExtra(".clifor", clifor);
				intActivity.putExtra(".causmag", causmag);
				intActivity.putExtra(".values", datitabs);
				
				startActivityForResult(intActivity, REQUEST_POPRIGA);
				}
			}
		
		/***********************************************************************************
         * Subroutine di aggiornamento totali pagina
		 ***********************************************************************************/
		private void aggiorna_totali()
			{
			// Recomputes the footer from the adapter's rows after each change. Every row in the
			// list counts, comment rows included.
			TextView lbl_doctotdesc = (TextView) findViewById(R.id.lbl_doctotdesc);
			TextView lbl_doclist_numdoc = (TextView) findViewById(R.id.lbl_doclist_numdoc);
			TextView lbl_doclist_totimp = (TextView) findViewById(R.id.lbl_doclist_totimp);

			// Zeros are written first, so an adapter that is missing or empty leaves a clean
			// footer before the early return.
			lbl_doctotdesc.setText("Righe: 0");
			lbl_doclist_numdoc.setText("Quantità: 0,00");
			lbl_doclist_totimp.setText("Importo: 0,00" );
						
			ArrayList<MyHashMap> vetttmp = null;
			if (listdoc_adapter != null)
				vetttmp = listdoc_adapter.getVettData();
			if (vetttmp == null || vetttmp.isEmpty())
				return;
			
			// Example: rows with quantities 2 and 1.5 and net amounts 10 and 4.50 show "Righe: 2",
			// "Quantità: 3,50" and "Importo: 14,50€". The gross sum replaces the net one when
			// pardoc_typepreziva is 1 or 3.
			Double qta = Globs.DEF_DOUBLE;
			Double imp = Globs.DEF_DOUBLE;
			Double implorda = Globs.DEF_DOUBLE;
			for (int i = 0; i < vetttmp.size(); i++)
				{
				// Sommo la quantita'
				qta = qta + vetttmp.get(i).getDouble("movmag_quantita");
				// Sommo l'importo
				imp = imp + vetttmp.get(i).getDouble("movmag_imponettiva");
				implorda = implorda + vetttmp.get(i).getDouble("movmag_impolordiva");
				}
	
			lbl_doctotdesc.setText("Righe: " + vetttmp.size());
			lbl_doclist_numdoc.setText("Quantità: " + Globs.setdec(qta, "###,##0.00#", ','));
			lbl_doclist_totimp.setText("Importo: " + Globs.setdec(imp, "###,##0.00", ',') + "€");
			// Controllo se il prezzo e' al netto o ivato
			if (pardoc != null && (pardoc.getInt("pardoc_typepreziva").equals(1) || pardoc.getInt("pardoc_typepreziva").equals(3)))
				lbl_doclist_totimp.setText("Importo: " + Globs.setdec(implorda,"###,##0.00",',') + "€");
			}

		/**
		 * Dispatches on the .lanciatoDa name the child returns and on the request code. A null
		 * data Intent skips everything except the final focus step. The row dialog inserts, merges
		 * or updates a row; the menus switch sections or act on a row; the pickers replace the
		 * subject or price list; the signature screen stores its bytes.
		 */
		@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    	{
	    	if (data != null)
	    		{
	    		// what is compared without a null check, so every child started here must put
	    		// .lanciatoDa in its result.
	    		String what = data.getStringExtra(".lanciatoDa");
	    		if (resultCode == Activity.RESULT_OK && what.equalsIgnoreCase("PopMenuActivity"))
	    			{
	    			if (requestCode == REQUEST_POPMENU)
		    			{
	    				// The menu echoes back the .selItem it was given; -1 means no position
	    				// came back, and nothing happens.
	    				final int selItem = data.getIntExtra(".selItem", -1);
	    				if (selItem == -1)
	    					return;
	    				// The row is read again, by position, from the list currently shown.
	    				MyHashMap vetttmp = (MyHashMap) listdoc_movmag.getItemAtPosition(selItem);
	    				if (vetttmp == null)
	    					return;
	    				
			    		int id = data.getIntExtra(".id", -1);
			    		switch(id)
			    			{
			    			// Modifica Riga
		    				case 0:
		    					inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWMOD,selItem,vetttmp);
			    				break;
		    				// Elimina Riga
		    				case 1:
		    			    	// Deletion waits for confirmation. selItem is final so the dialog
		    			    	// listener can use it, and deleteRow also removes the row's
		    			    	// temporary copy and updates the totals.
		    			    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
							    builder.setTitle("Attenzione");
							    builder.setMessage("Confermi l'eliminazione della riga?" + "\n\n" + " Riga: " + vetttmp.getString("movmag_codepro") + " - " + vetttmp.getString("movmag_descpro"));
							    builder.setPositiveButton("Si", new DialogInterface.OnClickListener()
						    		{
						    		public void onClick(DialogInterface dialog, int whichButton)
										{
										Log.i(getLocalClassName(), "TASTO SI");
						    			listdoc_adapter.deleteRow(selItem);
										}
						    		});
							    builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
									{
									public void onClick(DialogInterface dialog, int which) 
										{
										Log.i(getLocalClassName(), "TASTO NO");
										}
									});
							    builder.create().show();		    				
			    				break;
		    				// Nessuna operazione
		    				case 2:
			    				break;
		    				default:
			    			}    				
			    		}
	    			else if (requestCode == REQUEST_POPSEZDOC)
	    				{
	    				// Section menu. An .id of 0 to 3 shows the header, subject, body or
	    				// transport layout, one at a time, and sets the toolbar title to match;
	    				// any other value changes nothing.
	    				int id = data.getIntExtra(".id", -1);
			    		switch(id)
			    			{
			    			// Dati testata
		    				case 0:
		    					getSupportActionBar().setTitle("Dati testata");
		    					layout_tabtestata.setVisibility(View.VISIBLE);
		    					layout_tabsoggetto.setVisibility(View.GONE);
		    					layout_tabcorpo.setVisibility(View.GONE);
		    					layout_tabaccomp.setVisibility(View.GONE);
			    				break;
		    				// Dati soggetto
		    				case 1:
		    					getSupportActionBar().setTitle("Dati soggetto");
		    					layout_tabtestata.setVisibility(View.GONE);
		    					layout_tabsoggetto.setVisibility(View.VISIBLE);
		    					layout_tabcorpo.setVisibility(View.GONE);
		    					layout_tabaccomp.setVisibility(View.GONE);
		    					break;
		    				// Corpo documento
		    				case 2:
		    					getSupportActionBar().setTitle("Corpo documento");
		    					layout_tabtestata.setVisibility(View.GONE);
		    					layout_tabsoggetto.setVisibility(View.GONE);
		    					layout_tabcorpo.setVisibility(View.VISIBLE);
		    					layout_tabaccomp.setVisibility(View.GONE);
		    					break;
		    				// Dati accompagnatori
		    				case 3:
		    					getSupportActionBar().setTitle("Dati accompagnatori");
		    					layout_tabtestata.setVisibility(View.GONE);
		    					layout_tabsoggetto.setVisibility(View.GONE);
		    					layout_tabcorpo.setVisibility(View.GONE);
		    					layout_tabaccomp.setVisibility(View.VISIBLE);
		    					break;
		    				default:
			    			}
		    			}
	    			else if (requestCode == REQUEST_DOCACTION)
	    				{
	    				MyHashMap vettripdoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".tesdoc"));
	    				if (vettripdoc == null)
                            return;
	    				}
	    			}
	    		else if (resultCode == Activity.RESULT_OK && what.equalsIgnoreCase("PopRigaDocActivity"))
	    			{
	    			// A missing row map means the dialog returned nothing usable, so the list is
	    			// left unchanged.
	    			MyHashMap vetttmp = Globs.getMyHashMapCast(data.getSerializableExtra(".vettrow"));
	    			if (vetttmp == null)
	    				return;
	    			
	    			// An .selItem of -1 marks a new row; any other value is the position of the
	    			// row it replaces.
	    			int selItem = data.getIntExtra(".selItem", -1);
	    			// Nuova riga
	    			if (selItem == -1)
	    				{
	    				// When settings_addrowtype is 1, a new row is merged into an existing one
	    				// if the article code matches exactly and size, colour and lot match
	    				// ignoring case; the first such row found wins.
	    				if (settings != null && settings.getInt(settings.getColumnIndex("settings_addrowtype")) == 1)
	    					{
	    					// Controllo se la riga e' gia' presente nel documento
    						int ind = -1;
    						
    						for (int i = 0; i < listdoc_adapter.getCount(); i++)
    							{
    							if (listdoc_adapter.getItem(i).getString("movmag_codepro").equals(vetttmp.getString("movmag_codepro")) &&
    									listdoc_adapter.getItem(i).getString("movmag_tabtaglia").equalsIgnoreCase(vetttmp.getString("movmag_tabtaglia")) &&
    									listdoc_adapter.getItem(i).getString("movmag_tabcolore").equalsIgnoreCase(vetttmp.getString("movmag_tabcolore")) &&
    									listdoc_adapter.getItem(i).getString("movmag_numlotto").equalsIgnoreCase(vetttmp.getString("movmag_numlotto")))
    								{
    								ind = i;
    								break;
    								}
    							}
    						// Example: the list already holds 2 of the article and the dialog
    						// returns 3, so the row becomes 5. Gest_Mag.ricalcola_importi then
    						// recomputes the amounts from that quantity before the row is
    						// replaced.
    						if (ind != -1)
    							{
    							// Aumento la quantita' (the row keeps its number, which keys its temporary copy)
    							vetttmp.put("movmag_quantita", vetttmp.getDouble("movmag_quantita") + listdoc_adapter.getItem(ind).getDouble("movmag_quantita"));
    							vetttmp.put("movmag_riga", listdoc_adapter.getItem(ind).getInt("movmag_riga"));
    							
    							// Ricalcolo gli importi
    							Gest_Mag.ricalcola_importi(vetttmp);
    							
    							// Aggiorno la riga
    							listdoc_adapter.updateRow(ind, vetttmp);
    							}
    						else
    							{
    							// Index getCount()+1 is always past the end, so insertRow appends.
    							// insertRow also numbers the row as the highest movmag_riga plus
    							// one.
    							listdoc_adapter.insertRow(listdoc_adapter.getCount()+1, vetttmp);
    						
	    						// Riga commenti
	    						MyHashMap vetcom = Globs.getMyHashMapCast(data.getSerializableExtra(".comart"));
	    						// A comment row returned as .comart is appended right after its
	    						// article row and gets the next row number of its own.
	    						if (vetcom != null)
	    							listdoc_adapter.insertRow(listdoc_adapter.getCount()+1, vetcom);
    							}
	    					}
	    				else
	    					{
							listdoc_adapter.insertRow(listdoc_adapter.getCount()+1, vetttmp);
						
							// Riga commenti
							MyHashMap vetcom = Globs.getMyHashMapCast(data.getSerializableExtra(".comart"));
							if (vetcom != null)
								listdoc_adapter.insertRow(listdoc_adapter.getCount()+1, vetcom);
	    					}	    				
	    				}
	    			else
	    				{
	    				// Aggiorno la riga
	    				listdoc_adapter.updateRow(selItem, vetttmp);
	    				}
	    			}
	    		else if (what.equalsIgnoreCase("CliforListaActivity"))
		    		{
	    			// Only RESULT_OK replaces clifor. setDatiClifor runs either way, so cancelling
	    			// the picker redraws the current subject and reruns TaskSettacampi.
	    			if (resultCode == Activity.RESULT_OK)
	    				// Salvo il soggetto passato
	    				clifor = Globs.getMyHashMapCast(data.getSerializableExtra(".clifor"));
	    			
	    			// setto il soggetto
	    			setDatiClifor();
				    }
	    		else if (resultCode == FirmaActivity.RETSAVE && what.equalsIgnoreCase("FirmaActivity"))
		    		{
	    			// The signature is kept as bytes in datitabs and reaches the header only at
	    			// save, as tesdoc_firma for the PDF. Reopening FirmaActivity hands the same
	    			// bytes back.
	    			datitabs.put("tesdoc_firma",data.getByteArrayExtra(".firmabmp"));
			    	}
	    		else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_GES5500 && what.equalsIgnoreCase("ges5500"))
					{
					// A null selection leaves both the list code and the label unchanged.
					MyHashMap listin =  Globs.getMyHashMapCast(data.getSerializableExtra(".selrow"));
					if (listin == null)
						return;
					datitabs.put("clifor_codlis", listin.getString("listin_code"));
					datitabs.put("listin", listin);
					txt_docliscode.setText(listin.getString("listin_code") + " - " + listin.getString("listin_descript"));
					}
	    		else if (what.equalsIgnoreCase("BarcodeScanActivity") && requestCode == REQUEST_BARCODE && resultCode == Activity.RESULT_OK)
					{
					// The camera result follows the same parval rules as a typed code, including
					// the settings_typeinsdat check.
					MyHashMap parval = new MyHashMap();
					parval.put(".barcode",data.getStringExtra(".barcode"));
					if (settings.getInt(settings.getColumnIndex("settings_typeinsdat")) == 2)
						parval.put(".barcode_qtapredef", "1");
					inserisciRiga(PopRigaDocActivity.TYPEOPER_ROWNEW,0,parval);
					}
	    		}
	    	
	    	// Ripristino il focus sul campo testo dell'articolo
			if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_POPRIGA)
				((EditText)DocumentoActivity.this.findViewById(R.id.txt_docart_readbc)).requestFocus();
			}
		
		/**
		 * Releases the settings cursor and then the database opened in onCreate.
		 */
		@Override
		protected void onDestroy()
			{
			super.onDestroy();
			if (settings != null)
				settings.close();
			if (db != null)
				db.closeDatabase();
			}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus)
			{
			super.onWindowFocusChanged(hasFocus);
			if (hasFocus)
				Log.d(getLocalClassName(), "Entrata");
			else
				Log.d(getLocalClassName(), "Uscita");
			}
		
		/**
		 * Back asks for confirmation, then runs SalvaDocumento with ACTION_BACK. That path writes
		 * nothing to the server: it only deletes the temporary rows, unless a save failed earlier,
		 * and finishes with RESULT_CANCELED.
		 */
		@Override
		public void onBackPressed()
			{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setTitle("Attenzione");
		    builder.setMessage("Le modifiche effettuate al documento andranno perse.\n\n Uscire comunque?");
		    builder.setPositiveButton("Si", new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int whichButton)
					{
					Log.i(getLocalClassName(), "TASTO SI");
					new SalvaDocumento(SalvaDocumento.ACTION_BACK).execute("return");
					}
				});
		    builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int which) 
					{
					Log.i(getLocalClassName(), "TASTO NO");
					}
				});
		    builder.create().show();
			}
		
		@Override
		protected void onResume()
			{
			super.onResume();
			}
		
		@Override
		protected void onPause()
			{
			super.onPause();
			}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
			{
			getMenuInflater().inflate(R.menu.menu_docgen, menu);
			return true;
			}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
			{
			// The toolbar's up arrow goes through onBackPressed, so it asks the same question. The
			// section item opens the section menu, save starts SalvaDocumento with ACTION_SAVE,
			// and the signature item opens FirmaActivity with the current bytes.
			int id = item.getItemId();
			if (id == android.R.id.home)
				{
				onBackPressed();
				return true;
				}
			if (id == R.id.action_doctab)
				{
				int dimProgress[] = {450,550};
				int imgitems[] = {R.drawable.baseline_assignment_black_24,
									R.drawable.baseline_person_black_24,
									R.drawable.baseline_view_headline_black_24,
									R.drawable.baseline_local_shipping_black_24};
				String descitems[] = {"Dati testata",
										"Dati soggetto",
										"Corpo documento",
										"Dati accompagnatori"};
				int lockitems[] = {0,0,0,0};
				
				Intent intActivity = new Intent(context,PopMenuActivity.class);
				intActivity.putExtra(".lanciatoDa", getLocalClassName());
				intActivity.putExtra(".tit", "Sezione Documento");
				intActivity.putExtra(".htit", 100);
				intActivity.putExtra(".hline", 100);
				intActivity.putExtra(".lock", lockitems);
				intActivity.putExtra(".dim", dimProgress);
				intActivity.putExtra(".img", imgitems);
				intActivity.putExtra(".desc", descitems);
				startActivityForResult(intActivity, REQUEST_POPSEZDOC);
				Log.i(getLocalClassName(), "Lancio PopMenuActivity");
				}
			else if (id == R.id.action_save)
				{
				new SalvaDocumento(SalvaDocumento.ACTION_SAVE).execute();
				return true;
				}
			else if (id == R.id.action_firma)
				{
				Intent intActivity = new Intent(context,FirmaActivity.class);
				intActivity.putExtra(".lanciatoDa", getLocalClassName());
				intActivity.putExtra(".firmabmp", datitabs.getBytes("tesdoc_firma"));
				startActivityForResult(intActivity, REQUEST_FIRMA);
				return true;
				}
			return super.onOptionsItemSelected(item);
			}
		
		/***********************************************************************************
         * TASK di aggiornamento settaggio campi in base ai dati collegati
		 ***********************************************************************************/
		private class TaskSettacampi extends AsyncTask<String, String, String>
			{
	    	/**
	    	 * TaskSettacampi finds the document's price list in the background, then fills the
	    	 * header fields and the list label on the UI thread. The dialog is created in the
	    	 * constructor, so the task must be built on the UI thread; its negative button cancels
	    	 * the task.
	    	 */
	    	private ProgressDialog dlg = null;
	    	private String err = null;
	    	private String mex = null;
			private MyHashMap values = null;
			
	    	public TaskSettacampi()
	    		{
		    	dlg = new ProgressDialog(context);
		    	dlg.setTitle("Attendere...");
		    	dlg.setMessage("Aggiornamento dati...");
		    	dlg.setIndeterminate(true);
		    	dlg.setCancelable(false);
		    	dlg.setButton(ProgressDialog.BUTTON_NEGATIVE,"Interrompi esecuzione", new DialogInterface.OnClickListener() 
		    		{
					public void onClick(DialogInterface dialog, int which) 
						{
						TaskSettacampi.this.cancel(true);
						dialog.dismiss();	
						}
					});
		        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    		}
			
			@Override
			protected void onPreExecute()
				{
				super.onPreExecute();
				dlg.show();
				}

			@Override
			protected String doInBackground(String... params)
				{
				// Starts as success. Only an errmex row from the server turns the result into an
				// error.
				String result = Globs.RET_OK;
				ArrayList<MyHashMap> listin = null;
				
				// Ricerco il listino collegato al documento
				String codlis = null;
				// The code is taken from datitabs first and from clifor second. Example: datitabs
				// has none and clifor has L1, so L1 is queried and written back into datitabs.
				// With no code at all, nothing is queried.
				if (!Globs.checkNullEmpty(datitabs.getString("clifor_codlis")))
					codlis = datitabs.getString("clifor_codlis");
				else if (clifor != null && !clifor.isEmpty())
					codlis = clifor.getString("clifor_codlis");
				if (!Globs.checkNullEmpty(codlis))
					{
					String sWhere = Globs.DEF_STRING;				
					// Looks for the general list row: the given code, listin_type 0, listin_clifor
					// 0 and an empty listin_pro. Each @AND marker becomes one WHERE and then ANDs,
					// so " @AND a @AND b" turns into " WHERE a AND b".
					sWhere = sWhere.concat(" @AND listin_code = '" + sqlStr(codlis) + "'");
					sWhere = sWhere.concat(" @AND listin_type = 0");
					sWhere = sWhere.concat(" @AND listin_clifor = 0");
					sWhere = sWhere.concat(" @AND listin_pro = '" + Globs.DEF_STRING + "'");
					if (!sWhere.isEmpty())
						sWhere = sWhere.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

					listin = MySQL.selectQueryVett(Database.DBAZI_NAME,"SELECT * FROM listin" + sWhere);
					// selectQueryVett reports a failure as a first row holding errnum and errmex.
					// An empty result is treated as "no list", not as an error.
					if (listin == null || listin.isEmpty() || listin.get(0).containsKey("errmex"))
						{
						if (listin.isEmpty())
							listin = null;
						else if (listin.get(0).containsKey("errmex"))
							{
							err = listin.get(0).getString("errnum");
							mex = listin.get(0).getString("errmex");
							result = Globs.RET_ERROR;
							listin = null;
							}
						}
						
					// Scrivo nelle tab i dati dei valori di partenza
					datitabs.put("clifor_codlis", codlis);
					// The code was stored even if no list row was found. In that case listin keeps
					// its earlier value, and if that is null the label shows the code followed by
					// "Dato non valido!".
					if (listin != null && !listin.isEmpty())
						// Recupero i dati del listino collegato per passarli successivamente per ricerca articoli
						datitabs.put("listin", Globs.copy_hashmap(listin.get(0)));
					}
				return result;
				}
			
			@Override
			protected void onProgressUpdate(String... olds)
				{
				// Expects a name and value pair. Only POPMEX changes the dialog text; this task
				// never publishes, so the method stays idle here.
				String name = olds[0];
				String value = olds[1];
				if (name.equalsIgnoreCase("POPMEX"))
					dlg.setMessage(value);
				}

			@Override
			protected void onCancelled()
				{
				if (dlg != null)
					dlg.dismiss();
				// Cancelling through the dialog button leaves datitabs with whatever the
				// background step had already stored.
				Toast.makeText(context,"Sincronizzazione annullata.",Toast.LENGTH_LONG).show();
				}
			
			@Override			
			protected void onPostExecute(String result)
            	{
                if (dlg != null)
                	dlg.dismiss();

                // Errors are shown with their number, which defaults to 0. The text "Nessun dato!"
                // is silenced.
                if (!result.equalsIgnoreCase(Globs.RET_OK))
                    {
                	if (Globs.checkNullEmpty(err))
                		err = "0";
                	if (mex != null)
                		{
                		if (!mex.equalsIgnoreCase("Nessun dato!"))
                			Toast.makeText(context,"Errore num. " + err + " " + mex, Toast.LENGTH_LONG).show();
                		}
                	else
                		Toast.makeText(context,"Errore generico.", Toast.LENGTH_LONG).show();
                    }
                
				// For an existing header, the notes, subject label and grouping come from tesdoc
				// and overwrite what setDatiClifor set. A tesdoc_cliforcode equal to Globs.DEF_INT
				// leaves the subject label as it was.
				if (tesdoc != null && !tesdoc.isEmpty())
					{
					((EditText) findViewById(R.id.txt_tabtestata_note_1)).setText(tesdoc.getString("tesdoc_annotazioni_1"));
					((EditText) findViewById(R.id.txt_tabtestata_note_2)).setText(tesdoc.getString("tesdoc_annotazioni_2"));
					if (!tesdoc.getInt("tesdoc_cliforcode").equals(Globs.DEF_INT))
						((TextView) findViewById(R.id.lbl_titclifor)).setText("Soggetto: " + tesdoc.getString("tesdoc_cliforcode") + " - " + tesdoc.getString("tesdoc_clifordesc"));
					cmb_raggrdocs.setSelection(tesdoc.getInt("tesdoc_raggrddt"));
					}
				// datitabs is empty only while no code, list or signature has been stored.
				// Otherwise the label shows the code with the list description, or with "Dato non
				// valido!" when listin is null.
				if (datitabs != null && !datitabs.isEmpty())
					{
					if (datitabs.getMyHashMap("listin") != null)
						txt_docliscode.setText(datitabs.getString("clifor_codlis") + " - " + datitabs.getMyHashMap("listin").getString("listin_descript"));
					else
						txt_docliscode.setText(datitabs.getString("clifor_codlis") + " - " + "Dato non valido!");
					}
            	}
			}
		
		/***********************************************************************************
         * TASK di controllo movimenti temporanei
		 ***********************************************************************************/
		private class TaskTmpMovmag extends AsyncTask<String, String, String>
			{
	    	/**
	    	 * TaskTmpMovmag looks in the local movmag table for rows left behind by an earlier
	    	 * session and asks whether to recover them. Every outcome then starts SyncList: on yes
	    	 * it gets the found rows, and on no, on error or when nothing is found it gets none,
	    	 * so the server rows are loaded.
	    	 */
	    	private ProgressDialog dlg = null;
	    	private String err = null;
	    	private String mex = null;
	    	private ArrayList<MyHashMap> vett = null;
	    	
	    	public TaskTmpMovmag()
	    		{
		    	dlg = new ProgressDialog(context);
		    	dlg.setTitle("Attendere...");
		    	dlg.setMessage("Controllo documenti in sospeso...");
		    	dlg.setIndeterminate(true);
		    	dlg.setCancelable(false);
		    	dlg.setButton(ProgressDialog.BUTTON_NEGATIVE,"Interrompi esecuzione", new DialogInterface.OnClickListener() 
		    		{
					public void onClick(DialogInterface dialog, int which) 
						{
						TaskTmpMovmag.this.cancel(true);
						dialog.dismiss();	
						}
					});
		        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    		}
			
			@Override
			protected void onPreExecute()
				{
				super.onPreExecute();
				dlg.show();
				}

			@Override
			protected String doInBackground(String... params)
				{
				String result = Globs.RET_OK;
				Cursor cursor = null;
				String sql = null;			
				try
					{
					// Recupero i movimenti di magazzino in sospeso
					if (abil_movmagtmp)
						{
						// For an existing header, rows must match user, code, date, number and
						// group, plus subject type and code when the header has a subject. For a
						// new document only the user and the Intent's .tesdoc_code are matched.
						String sWhere = Globs.DEF_STRING;
						ArrayList<String> args = new ArrayList<>();
						
						if (tesdoc != null)
							{
					    	sWhere = sWhere.concat(" @AND movmag_utente = ?");
					    	args.add(String.valueOf(Globs.UTENTE.getString("utenti_name")));
					    	sWhere = sWhere.concat(" @AND movmag_code = ?");
					    	args.add(String.valueOf(tesdoc.getString("tesdoc_code")));
					    	sWhere = sWhere.concat(" @AND movmag_date = ?");
					    	// getDateDB gives the same date form that insertRow stores in
					    	// temporary rows of existing documents, so the two match.
					    	args.add(String.valueOf(tesdoc.getDateDB("tesdoc_date")));
					    	// The numbers are written straight into the SQL text, while the
					    	// strings go through rawQuery's selection arguments in the order they
					    	// were added to args.
					    	sWhere = sWhere.concat(" @AND movmag_num = " + tesdoc.getInt("tesdoc_num"));
					    	sWhere = sWhere.concat(" @AND movmag_group = ?");
					    	args.add(String.valueOf(tesdoc.getString("tesdoc_group")));
					    	
					    	if (!tesdoc.getInt("tesdoc_cliforcode").equals(Globs.DEF_INT))
					    		{
						    	sWhere = sWhere.concat(" @AND movmag_typesogg = " + tesdoc.getInt("tesdoc_typesogg"));
						    	sWhere = sWhere.concat(" @AND movmag_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode"));
					    		}
					    	}
						else
							{
					    	sWhere = sWhere.concat(" @AND movmag_utente = ?");
					    	args.add(String.valueOf(Globs.UTENTE.getString("utenti_name")));
					    	sWhere = sWhere.concat(" @AND movmag_code = ?");
					    	args.add(String.valueOf(getIntent().getStringExtra(".tesdoc_code")));
							}
						if (!sWhere.isEmpty())
							sWhere = sWhere.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
					
						sql = "SELECT * FROM movmag" + sWhere;
						// Each ? is filled from args in order. A leftover ? without a matching
						// value would make rawQuery fail, so the ? markers and args.add calls must
						// stay paired.
						cursor = db.getDb().rawQuery(sql, args.toArray(new String[0]));
						if (cursor != null && cursor.moveToFirst())
							{
							vett = new ArrayList<>();
							while (!cursor.isAfterLast()) 
								{
								MyHashMap vetttmp = new MyHashMap();
								// Copies the cursor's current row into a map; the loop then
								// advances until past the last row.
								vetttmp.putRowCursor(cursor, true);
								vett.add(vetttmp);
								cursor.moveToNext();
								}
							}
						}
					}
				catch (Exception ex)
					{
					ex.printStackTrace();
					err = "1";
					mex = "Errore: "  + ex.getMessage();
					result = Globs.RET_ERROR;
					}
				finally 
					{
					// The cursor is closed whether the scan ends normally or throws.
					if (cursor != null)
						cursor.close();
					}
				return result;
				}
			
			@Override
			protected void onProgressUpdate(String... olds)
				{
				String name = olds[0];
				String value = olds[1];
				if (name.equalsIgnoreCase("POPMEX"))
					dlg.setMessage(value);
				}

			@Override
			protected void onCancelled()
				{
				if (dlg != null)
					dlg.dismiss();
				Toast.makeText(context,"Operazione annullata.",Toast.LENGTH_LONG).show();
				}
			
			@Override			
			protected void onPostExecute(String result)
            	{
                if (dlg != null)
                	dlg.dismiss();

                if (!result.equalsIgnoreCase(Globs.RET_OK))
                    {
                	if (Globs.checkNullEmpty(err))
                		err = "0";
					// On an error the message is shown, and the rows are then loaded from the
					// server as if none had been found.
					MexBox.showMex(DocumentoActivity.this.context, "Attenzione","Errore num. " + err + " " + mex);
					new SyncList(null).execute();
                    }
				else
					{
					if (vett != null && vett.size() > 0)
						{
						// Ho trovato movimenti temporanei, propongo il recupero
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("Attenzione");
						builder.setIcon(R.drawable.ic_warning);
						// The first found row names the document in the message, and the count is
						// the number of rows to recover.
						builder.setMessage("A seguito di una chiusura forzata dell'applicativo o di uno spegnimento anomalo del dispositivo risultano dei movimenti\n" +
											"di magazzino in sospeso, pertanto è possibile recuperarli nel documento corrente.\n\n" +
											"I movimenti sono relativi al documento: " + Globs.getDocDesc(vett.get(0).getString("movmag_code"),vett.get(0).getString("movmag_date"),vett.get(0).getInt("movmag_num"),vett.get(0).getString("movmag_group"),null) + "\n" +
											"Numero righe da recuperare: " + vett.size() + "\n\n" +
											"Si desidera recuperare tali movimenti nel documento corrente?\n\n" +
											"N.B.\n" +
											" - Scegliendo SI sarà necessario salvare il documento, altrimenti non sarà più possibile recuperare i movimenti.\n" +
											" - Scegliendo NO i movimenti relativi al documento verranno cancellati e non potranno più essere recuperati.");
						// Yes loads the found rows as they are, without reading the server.
						builder.setPositiveButton("Si", new DialogInterface.OnClickListener()
							{
							public void onClick(DialogInterface dialog, int whichButton)
								{
								Log.i(getLocalClassName(), "TASTO SI");
								// Carico nell'elenco i movimenti recuperati
								new SyncList(vett).execute();
								}
							});
						// No loads the server rows, and SyncList writes them to Sqlite as the new
						// temporary copy.
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
							{
							public void onClick(DialogInterface dialog, int which) 
								{
								Log.i(getLocalClassName(), "TASTO NO");
								// Carico l'elenco delle righe generando un nuovo record temporaneo
								new SyncList(null).execute();
								}
							});
						builder.create().show();
						} 
					else
						// Carica la lista dei movimenti per il documento in Mysql e setta i valori attuali in Sqlite
						new SyncList(null).execute();
					}
            	}				
			}
		
		/***********************************************************************************
         * TASK di sincronizzazione lista righe
		 ***********************************************************************************/
		private class SyncList extends AsyncTask<String, String, String>
			{
	    	/**
	    	 * SyncList fills the list from rows handed to the constructor or from the server,
	    	 * writes them to Sqlite as temporary rows, and rebuilds the adapter. The server is
	    	 * read by the Intent's document key, optionally filtered by text in movmag_descpro,
	    	 * and the filter, even when empty, is kept in ricerca_righe for SalvaDocumento.
	    	 */
	    	private ProgressDialog dlg = null;
	    	private String err = null;
	    	private String mex = null;
	    	private ArrayList<MyHashMap> vett_movmag = null;
	    	private ArrayList<MyHashMap> vett_movmag_tmp = null;
	    	
	    	public SyncList(ArrayList<MyHashMap> movmagtmp)
	    		{
	    		vett_movmag_tmp = movmagtmp;
		    	dlg = new ProgressDialog(context);
		    	dlg.setTitle("Attendere...");
		    	dlg.setMessage("Aggiornamento righe documento...");
		    	dlg.setIndeterminate(true);
		    	dlg.setCancelable(false);
		    	dlg.setButton(ProgressDialog.BUTTON_NEGATIVE,"Interrompi esecuzione", new DialogInterface.OnClickListener() 
		    		{
					public void onClick(DialogInterface dialog, int which) 
						{
						SyncList.this.cancel(true);
						dialog.dismiss();	
						}
					});
		        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    		}
			
			@Override
			protected void onPreExecute()
				{
				super.onPreExecute();
				dlg.show();
				}

			@Override
			protected String doInBackground(String... params)
				{
				String result = Globs.RET_OK;
				String filtro = Globs.DEF_STRING;

				// With no argument the filter is empty, so the recovery and error paths clear any
				// earlier search.
				if (params != null && params.length > 0)
					filtro = params[0];
				// Example: a search for "vite" stores "vite", and a later save fetches the server
				// rows whose description lacks "vite" and writes them together with the rows
				// shown.
				ricerca_righe = filtro;
			
				try
					{
					// Movimenti recuperati da TaskTmpMovmag, li carico direttamente
					if (abil_movmagtmp && vett_movmag_tmp != null && vett_movmag_tmp.size()>0)
						{
						// A new list is built, so the adapter's adds and removes do not change the
						// list TaskTmpMovmag passed.
						vett_movmag = new ArrayList<>();
						vett_movmag.addAll(vett_movmag_tmp);
						}
					else
						{
						// Carico i dati dal server e successivamente li salvo come movimenti temporanei in Sqlite
						String sWhere = Globs.DEF_STRING;	
						
						// The key comes from the Intent extras, not from tesdoc, and .tesdoc_num
						// defaults to 0 when missing.
						sWhere = sWhere.concat(" @AND movmag_code = '" + sqlStr(getIntent().getStringExtra(".tesdoc_code")) + "'");
						sWhere = sWhere.concat(" @AND movmag_date = '" + sqlStr(getIntent().getStringExtra(".tesdoc_date")) + "'");
						sWhere = sWhere.concat(" @AND movmag_num = " + getIntent().getIntExtra(".tesdoc_num", 0));
						sWhere = sWhere.concat(" @AND movmag_group = '" + sqlStr(getIntent().getStringExtra(".tesdoc_group")) + "'");
						
						// Quotes and backslashes in the filter are doubled as in sqlStr. The %
						// around it matches the text anywhere in the description, and any % or _
						// the user types also acts as a LIKE wildcard.
						if (!filtro.isEmpty())
							sWhere = sWhere.concat(" @AND movmag_descpro LIKE '%" + filtro.replace("\\", "\\\\").replace("'", "''") + "%'");
						// Effettuo la replace del primo operatore e di tutti gli altri
						if (!sWhere.isEmpty())
							sWhere = sWhere.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
						
						// Compongo la query di ricerca
						String sql = "SELECT * FROM movmag" + sWhere + " ORDER BY movmag_riga ASC";
						
						vett_movmag = MySQL.selectQueryVett(Database.DBAZI_NAME, sql);
						// When the server returns no rows or an errmex row, the list ends up empty
						// so the adapter still has something to show. Only the errmex case is
						// reported as an error.
						if (vett_movmag == null || vett_movmag.isEmpty() || vett_movmag.get(0).containsKey("errmex"))
							{
							if (vett_movmag.isEmpty())
								vett_movmag = null;
							else if (vett_movmag.get(0).containsKey("errmex"))
								{
								err = vett_movmag.get(0).getString("errnum");
								mex = vett_movmag.get(0).getString("errmex");
								result = Globs.RET_ERROR;
								}
							vett_movmag = new ArrayList<>();
							}
						}
					
					// Scrivo i movimenti di magazzino temporanei in Sqlite
					if (abil_movmagtmp)
						if (!Movmagtmp.scrivi_movimenti(context, db, 0, vett_movmag, null))
							{
							// A failed local write is reported after the list is shown; the rows
							// still appear on screen.
							err = "1";
							mex = "Errore scrittura movimenti di magazzino temporanei!";
							result = Globs.RET_ERROR;
							}
					}
				catch (Exception ex)
					{
					err = "1";
					mex = "Errore: "  + ex.getMessage();
					result = Globs.RET_ERROR;
					}
				return result;
				}
			
			@Override
			protected void onProgressUpdate(String... olds)
				{
				String name = olds[0];
				String value = olds[1];
				if (name.equalsIgnoreCase("POPMEX"))
					dlg.setMessage(value);
				}

			@Override
			protected void onCancelled()
				{
				if (dlg != null)
					dlg.dismiss();
				Toast.makeText(context,"Sincronizzazione annullata.",Toast.LENGTH_LONG).show();
				}
			
			@Override			
			protected void onPostExecute(String result)
            	{
                if (dlg != null)
                	dlg.dismiss();

                if (!result.equalsIgnoreCase(Globs.RET_OK))
                    {
                	if (Globs.checkNullEmpty(err))
                		err = "0";
                	if (mex != null)
                		{
                		if (!mex.equalsIgnoreCase("Nessun dato!"))
							MexBox.showMex(DocumentoActivity.this.context, "Attenzione","Errore num. " + err + " " + mex);
                		}
                	else
						MexBox.showMex(DocumentoActivity.this.context, "Attenzione","Errore generico.");
                    }
                
				// A new adapter replaces the old one each time, and the totals are then recomputed
				// from the new list.
				listdoc_adapter = new MyHashMapAdapter(context,R.layout.documento_rows,vett_movmag);
	    		if (listdoc_adapter != null)
	    			listdoc_movmag.setAdapter(listdoc_adapter);
				aggiorna_totali();
            	}
			}
		
		/***********************************************************************************
         * TASK di salvataggio documento
		 ***********************************************************************************/
		private class SalvaDocumento extends AsyncTask<String, String, String>
			{
	    	/**
	    	 * SalvaDocumento runs either the full save (ACTION_SAVE) or the exit path
	    	 * (ACTION_BACK) in the background. type_oper is decided from tesdoc when the task
	    	 * runs: a non-empty header means update. On success the activity finishes with
	    	 * RESULT_OK or RESULT_CANCELED; on failure it shows err and mex and stays open.
	    	 */
	    	public final static int ACTION_BACK = 1;
	    	public final static int ACTION_SAVE = 0;
	    	private ProgressDialog dlg = null;
	    	private String err = null;
	    	private String mex = null;
	    	private int type_oper = 0; // 0 = Nuovo, 1=Modifica
	    	private int act_type = ACTION_SAVE;
	    	
	    	/**
	    	 * The dialog is built here, so the task must be created on the UI thread. Its button
	    	 * cancels the task, which skips onPostExecute and shows onCancelled's toast instead.
	    	 */
	    	public SalvaDocumento(int what)
	    		{
	    		act_type = what;
		    	dlg = new ProgressDialog(context);
		    	dlg.setTitle("Attendere...");
		    	dlg.setMessage("Salvataggio documento...");
		    	dlg.setIndeterminate(true);
		    	dlg.setCancelable(false);
		    	dlg.setButton(ProgressDialog.BUTTON_NEGATIVE,"Interrompi esecuzione", new DialogInterface.OnClickListener() 
		    		{
					public void onClick(DialogInterface dialog, int which) 
						{
						SalvaDocumento.this.cancel(true);
						dialog.dismiss();	
						}
					});
		        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    		}
			
			@Override
			protected void onPreExecute()
				{
				super.onPreExecute();
				if (dlg != null)
					dlg.show();
				}

			/**
			 * Save runs in a fixed order. For an existing document it reverses the risk of the
			 * saved header, updates the header, reads the old rows from the server, reverses their
			 * stock and lot effects, and deletes them. For a new document it reads the protocol
			 * number, inserts the header and advances the protocol. In both cases it then writes
			 * the rows on screen and
			 * applies their effects again. The old rows must be read before deleteMovmag, or the
			 * reversal has nothing to work on. Temporary rows in Sqlite are cleared only after the
			 * server writes, so a crash before that point leaves them for recovery at the next
			 * opening.
			 */
			@Override
			protected String doInBackground(String... params)
				{
				// mex can also hold non-blocking warnings, such as a risk or PDF error, while
				// result stays OK. Those warnings are not shown, because onPostExecute shows mex
				// only on failure.
				String result = Globs.RET_OK;
				MyHashMap vetlockrec = null;

				// Controllo se documento nuovo (0) o esistente (1)
				if (tesdoc != null && !tesdoc.isEmpty())
					type_oper = 1;
				
				try
					{
					if (act_type == ACTION_SAVE)
						{
						// Preset so that an early RET_ERROR without its own message, like the one
						// for excluded rows below, still reports "Errore salvataggio documento."
						err = "KO";
						mex = "Errore salvataggio documento.";
						
						// Controllo la connessione MySQL
						if (!MySQL.checkConnection(Database.DBAZI_NAME))
							{
							// The connection is checked before any write, so an offline save fails
							// without touching the server.
							err = "KO";
							mex = "Errore connessione al database, accertarsi di essere connessi alla rete e provare a risalvare il documento!";
							return Globs.RET_ERROR;
							}
						
						ArrayList<MyHashMap> vett_mov = null;
							
						// Controllo i dati della tabella documenti
						if (tabdoc == null || tabdoc.isEmpty())
							{
							err = "KO";
							mex = "Errore lettura tabella documenti!";
							return Globs.RET_ERROR;
							}
						
						// Controllo i dati della causale magazzino
						if (causmag == null || causmag.isEmpty())
							{
							err = "KO";
							mex = "Errore lettura tabella causali di magazzino!";
							return Globs.RET_ERROR;
							}
					
						// Calcolo il totale documento dall'elenco righe presentato a video (potrebbero essere state fatte modifiche)
						Double impnet_int = Globs.DEF_DOUBLE;
						// These six sums are computed over every row to be written, including rows
						// a search left out, so the header totals cover the whole document.
						Double impivato_int = Globs.DEF_DOUBLE;
						Double totcolli = Globs.DEF_DOUBLE;
						Double totpezzi = Globs.DEF_DOUBLE;
						Double totpesonetto = Globs.DEF_DOUBLE;
						Double totpesolordo = Globs.DEF_DOUBLE;

						// Totals and rows come from the adapter, so what is written is the list as
						// edited on screen, plus the server rows a search left out of it.
						vett_mov = listdoc_adapter.getVettData();
						// After a search the list holds only matching rows. This query adds back
						// every server row whose description does not contain the search text, and
						// an answer of "Nessun dato!" means none were left out.
						if (!ricerca_righe.isEmpty())
							{
							// A new list is made so the excluded rows are not added to the
							// adapter's own list.
							vett_mov = new ArrayList<>(vett_mov);
							String sql = "SELECT * FROM movmag WHERE movmag_code = '" + sqlStr(getIntent().getStringExtra(".tesdoc_code")) + "' AND movmag_date = '" + sqlStr(getIntent().getStringExtra(".tesdoc_date")) +
										 "' AND movmag_num = " + getIntent().getIntExtra(".tesdoc_num", 0) + " AND movmag_group = '" + sqlStr(getIntent().getStringExtra(".tesdoc_group")) +
										 "' AND movmag_descpro NOT LIKE '%" + sqlStr(ricerca_righe) + "%' ORDER BY movmag_riga ASC";
							ArrayList<MyHashMap> vett_escl = MySQL.selectQueryVett(Database.DBAZI_NAME, sql);
							if (vett_escl.isEmpty() || (vett_escl.get(0).containsKey("errmex") && !vett_escl.get(0).getString("errmex").equals("Nessun dato!")))
								return Globs.RET_ERROR;
							if (!vett_escl.get(0).containsKey("errmex"))
								vett_mov.addAll(vett_escl);
							}
						
						for (int i = 0; i < vett_mov.size(); i++)
							{
							impnet_int = impnet_int + vett_mov.get(i).getDouble("movmag_imponettiva");
							impivato_int = impivato_int + vett_mov.get(i).getDouble("movmag_impolordiva");
							totcolli = totcolli + vett_mov.get(i).getDouble("movmag_numcolli");
							totpezzi = totpezzi + vett_mov.get(i).getDouble("movmag_numpezzi");
							totpesonetto = totpesonetto + vett_mov.get(i).getDouble("movmag_pesonetto");
							totpesolordo = totpesolordo + vett_mov.get(i).getDouble("movmag_pesolordo");
							}
						// Only the two amounts are rounded to 2 decimals; counts and weights keep
						// full precision. VAT is gross minus net: 122.00 - 100.00 gives 22.00, and
						// the document amount is the gross 122.00.
						impnet_int = Globs.DoubleRound(impnet_int, 2);
						impivato_int = Globs.DoubleRound(impivato_int,2);

						Double impdoc = impivato_int;
						Double impiva = Globs.DoubleRound(impivato_int - impnet_int, 2);
						
						// Aggiorno o salvo la testata del documento
						String sWhere = null;
						if (type_oper == 1)
							{
							// Key for clearing the temporary rows after a successful save: user,
							// code, date, number and group, without the subject.
							if (abil_movmagtmp)
								{
								vetlockrec = new MyHashMap();
								vetlockrec.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
								vetlockrec.put("movmag_code", tesdoc.getString("tesdoc_code"));
								vetlockrec.put("movmag_date", tesdoc.getDateDB("tesdoc_date"));
								vetlockrec.put("movmag_num", tesdoc.getInt("tesdoc_num"));
								vetlockrec.put("movmag_group", tesdoc.getString("tesdoc_group"));
								}

							// Condizione di aggiornamento della testata
							sWhere = Globs.DEF_STRING;
					    	// The header is found by six fields: code, date, number, group,
					    	// subject type and subject code.
					    	sWhere = sWhere.concat(" @AND tesdoc_code = '" + sqlStr(tesdoc.getString("tesdoc_code")) + "'");
					    	sWhere = sWhere.concat(" @AND tesdoc_date = '" + sqlStr(tesdoc.getString("tesdoc_date")) + "'");
					    	sWhere = sWhere.concat(" @AND tesdoc_num = " + tesdoc.getInt("tesdoc_num"));
					    	sWhere = sWhere.concat(" @AND tesdoc_group = '" + sqlStr(tesdoc.getString("tesdoc_group")) + "'");
					    	sWhere = sWhere.concat(" @AND tesdoc_typesogg = " + tesdoc.getInt("tesdoc_typesogg"));
					    	sWhere = sWhere.concat(" @AND tesdoc_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode"));
							if (!sWhere.isEmpty())
								sWhere = sWhere.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
							
							// Rimuovo i campi non appartenenti alla testata
							ArrayList<String> vtmp = new ArrayList<String>();
							// The header map can carry keys that are not tesdoc_ columns. They are
							// collected first and removed afterwards, because removing them during
							// the loop over keySet would break the iteration.
							for (String name: tesdoc.keySet())
								{
								if (!name.startsWith("tesdoc_"))
									vtmp.add(name);
								}
							tesdoc.keySet().removeAll(vtmp);
							// Ripristino il rischio finanziario del cliente (on the amount saved before, not the new one)
							if (!Gest_Mag.scriviRischioClifor(tesdoc,pardoc,true))
								mex = "Errore nel ripristino del rischio finanziario del soggetto!";
							// The risk reversal above ran on the totals still held in tesdoc from
							// the last save. Only now are the values from the screen put in, and a
							// failed reversal only sets mex while the save goes on.
							tesdoc.put("tesdoc_clifordesc",txt_cliforcode.getText().toString());
							tesdoc.put("tesdoc_raggrddt",cmb_raggrdocs.getSelectedItemPosition());
							tesdoc.put("tesdoc_annotazioni_1",((EditText)findViewById(R.id.txt_tabtestata_note_1)).getText().toString());
							tesdoc.put("tesdoc_annotazioni_2",((EditText)findViewById(R.id.txt_tabtestata_note_2)).getText().toString());
							tesdoc.put("tesdoc_impiva",impiva);
							tesdoc.put("tesdoc_impdoc",impdoc);
							tesdoc.put("tesdoc_totcolli",totcolli);
							tesdoc.put("tesdoc_totpezzi",totpezzi);
							tesdoc.put("tesdoc_totpesonetto",totpesonetto);
							tesdoc.put("tesdoc_totpesolordo",totpesolordo);
							tesdoc.put("tesdoc_utlastagg", Globs.UTENTE.getString("utenti_name"));
							tesdoc.put("tesdoc_dtlastagg", Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_DATETIME));
							
							// The header update must succeed before any row is touched. If it
							// fails, only the risk reversal has been done.
							if (!MySQL.updateQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "tesdoc", tesdoc, sWhere, true))
								{
								err = "KO";
								mex = "Errore aggiornamento dati su testata documento!";
								return Globs.RET_ERROR;
								}
							
							// Carico le righe attuali del documento
							sWhere = Globs.DEF_STRING;
					    	sWhere = sWhere.concat(" @AND movmag_code = '" + sqlStr(tesdoc.getString("tesdoc_code")) + "'");
					    	sWhere = sWhere.concat(" @AND movmag_date = '" + sqlStr(tesdoc.getString("tesdoc_date")) + "'");
					    	sWhere = sWhere.concat(" @AND movmag_num = " + tesdoc.getInt("tesdoc_num"));
					    	sWhere = sWhere.concat(" @AND movmag_group = '" + sqlStr(tesdoc.getString("tesdoc_group")) + "'");
					    	sWhere = sWhere.concat(" @AND movmag_typesogg = " + tesdoc.getInt("tesdoc_typesogg"));
					    	sWhere = sWhere.concat(" @AND movmag_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode"));
							if (!sWhere.isEmpty())
								sWhere = sWhere.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
							
							// The old rows are read with the same six-field key and in row order.
							String sql = "SELECT * FROM movmag" + sWhere + " ORDER BY movmag_riga";
							ArrayList<MyHashMap> vett = MySQL.selectQueryVett(Database.DBAZI_NAME, sql);
							// An errmex row is turned into null before the reversal calls. Passing
							// true to scriviGiacen and scriviGialot reverses these rows' stock and
							// lot effects; false is used further on to apply the new rows.
							if (vett != null && !vett.isEmpty() && vett.get(0).containsKey("errmex"))
								vett = null;
							
							// Ripristino le giacenze con i valori prima della modifica
							if (!Gest_Mag.scriviGiacen(causmag,tabdoc,vett, true))
								{
								err = "KO";
								mex = "Errore ripristino giacenze di magazzino!";
								return Globs.RET_ERROR;
								}
							
							// Ripristino le giacenze dei lotti
							if (!Gest_Mag.scriviGialot(causmag,vett, true))
								{
								err = "KO";
								mex = "Errore ripristino giacenze dei lotti!";
								return Globs.RET_ERROR;
								}
							
							// Cancello i vecchi movimenti nella tabella movmag
							if (!Gest_Mag.deleteMovmag(tesdoc))
								{
								err = "KO";
								mex = "Errore cancellazione vecchie righe documento!";
								return Globs.RET_ERROR;
								}
							}
						else
							{
							// Documento nuovo
							String new_doccode = getIntent().getStringExtra(".tesdoc_code");
							// For a new document the code and date come from the Intent, and the
							// temporary-row key holds only the user and code, matching how
							// TaskTmpMovmag searched for them.
							String new_docdate = getIntent().getStringExtra(".tesdoc_date");
							
							// Chiave per la cancellazione dei movimenti temporanei
							if (abil_movmagtmp)
								{
								vetlockrec = new MyHashMap();
								vetlockrec.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
								vetlockrec.put("movmag_code", new_doccode);
								}

							// Recupero i dati di protocollazione (tra cui l'attuale numero documento)
							MyHashMap vetlastcurrprot = Gest_Mag.getLastCurrProt(tabdoc.getString("tabdoc_codeprot"),Globs.getCampoData(1,getIntent().getStringExtra(".tesdoc_date")), new_doccode);
							// Reads the current protocol values for tabdoc_codeprot and a value
							// Globs.getCampoData derives from the document date. A missing
							// protocol or an errmex aborts before anything is written.
							if (vetlastcurrprot == null || vetlastcurrprot.isEmpty() || vetlastcurrprot.containsKey("errmex"))
								{
								err = "KO";
								mex = "Errore lettura tabella dei protocolli!";
								return Globs.RET_ERROR;
								}

							// Preparo i dati per la scrittura del documento
							tesdoc = new MyHashMap();
							// The header is built from scratch. The protocol's current number and
							// string give tesdoc_num and tesdoc_group.
							tesdoc.put("tesdoc_code", new_doccode);
							tesdoc.put("tesdoc_date", new_docdate);
							tesdoc.put("tesdoc_num", vetlastcurrprot.getInt("tabprot_currprotint"));
							tesdoc.put("tesdoc_group", vetlastcurrprot.getString("tabprot_currprotstr"));
							tesdoc.put("tesdoc_typesogg", causmag.getInt("causmag_typesogg"));
							// Globs.DEF_INT stands for "no subject" and is replaced below when
							// clifor is set.
							tesdoc.put("tesdoc_cliforcode", Globs.DEF_INT);
							if (clifor != null)
								tesdoc.put("tesdoc_cliforcode", clifor.getInt("clifor_code"));
							
							tesdoc.put("tesdoc_clifordesc",txt_cliforcode.getText().toString());
							tesdoc.put("tesdoc_art73",false);
							// tesdoc_art73 follows azienda_art73numdoc only when the subject type
							// is 0 and Globs.AZIENDA is loaded; otherwise it stays false.
							if (tesdoc.getInt("tesdoc_typesogg").equals(0) && Globs.AZIENDA != null)
								tesdoc.put("tesdoc_art73",Globs.AZIENDA.getBoolean("azienda_art73numdoc"));
							
							// Copie documento dai parametri documento, altrimenti da quelle del soggetto
							tesdoc.put("tesdoc_copiedoc", pardoc.getInt("pardoc_copiedoc"));
							
							// pardoc_copiedoc has priority; only when it equals Globs.DEF_INT is
							// clifor_copiedoc used. Payment, agent, destination, carrier and
							// currency fields are filled only when a subject exists.
							if (clifor != null)
								{
								if (tesdoc.getInt("tesdoc_copiedoc").equals(Globs.DEF_INT))
									tesdoc.put("tesdoc_copiedoc", clifor.getInt("clifor_copiedoc"));
								tesdoc.put("tesdoc_codemepa", clifor.getString("clifor_ftelcode"));
								tesdoc.put("tesdoc_raggrddt",cmb_raggrdocs.getSelectedItemPosition());
								tesdoc.put("tesdoc_codage", clifor.getString("clifor_codage"));
								tesdoc.put("tesdoc_codpag", clifor.getString("clifor_codpag"));
								tesdoc.put("tesdoc_dtdecpag", tesdoc.getString("tesdoc_date"));
								tesdoc.put("tesdoc_coddes_1", clifor.getString("clifor_coddes"));
								tesdoc.put("tesdoc_coddes_2", Globs.DEF_STRING);
								tesdoc.put("tesdoc_descdes_1", Globs.DEF_STRING);
								tesdoc.put("tesdoc_descdes_2", Globs.DEF_STRING);
								tesdoc.put("tesdoc_codvett_1", clifor.getString("clifor_codvet_1"));
								tesdoc.put("tesdoc_codvett_2", clifor.getString("clifor_codvet_2"));
								tesdoc.put("tesdoc_escpagdoc_1",clifor.getInt("clifor_escpag_1"));
								tesdoc.put("tesdoc_escpagdoc_2",clifor.getInt("clifor_escpag_2"));
								tesdoc.put("tesdoc_addspedoc",clifor.getBoolean("clifor_addspe"));
								tesdoc.put("tesdoc_codesivadoc", clifor.getString("clifor_codesiva"));
								tesdoc.put("tesdoc_codpordoc", clifor.getString("clifor_codpor"));
								tesdoc.put("tesdoc_codspedoc", clifor.getString("clifor_codspe"));
								tesdoc.put("tesdoc_valutadoc", clifor.getString("clifor_valuta"));
								tesdoc.put("tesdoc_valcambiodoc", Globs.DEF_DOUBLE);
								}
							
							tesdoc.put("tesdoc_impiva",impiva);
							tesdoc.put("tesdoc_impdoc",impdoc);
							tesdoc.put("tesdoc_imppag",Globs.DEF_DOUBLE);
							tesdoc.put("tesdoc_imppag_mm",Globs.DEF_INT);
							tesdoc.put("tesdoc_imppag_cc",Globs.DEF_INT);
							tesdoc.put("tesdoc_imppag_ss",Globs.DEF_INT);
							tesdoc.put("tesdoc_ritimporto",Globs.DEF_DOUBLE);
							tesdoc.put("tesdoc_bolloflag",false);
							tesdoc.put("tesdoc_bolloimpo",Globs.DEF_DOUBLE);
							tesdoc.put("tesdoc_dtcons_1",Globs.DEF_DATE);
							tesdoc.put("tesdoc_dtcons_2",Globs.DEF_DATE);
							tesdoc.put("tesdoc_dtconford",Globs.DEF_DATE);
							tesdoc.put("tesdoc_dtconfevas",Globs.DEF_DATE);
							tesdoc.put("tesdoc_conducen",pardoc.getString("pardoc_conducen"));
							tesdoc.put("tesdoc_aspettobeni",pardoc.getString("pardoc_aspettobeni"));
							tesdoc.put("tesdoc_traspcaus",pardoc.getString("pardoc_traspcaus"));
							
							// pardoc_dttrasp 0 leaves the transport date and time at their
							// defaults, 1 uses the document date with the current time, and 2 uses
							// the current date and time. Any other value leaves both fields unset.
							// pardoc_dtritmerce below follows the same three cases for the pickup
							// date and time.
							if (pardoc.getInt("pardoc_dttrasp").equals(0))
								{
								tesdoc.put("tesdoc_dttrasp",Globs.DEF_DATE);
								tesdoc.put("tesdoc_timetrasp",Globs.DEF_TIME);
								}
							else if (pardoc.getInt("pardoc_dttrasp").equals(1))
								{
								tesdoc.put("tesdoc_dttrasp",tesdoc.getString("tesdoc_date"));
								tesdoc.put("tesdoc_timetrasp",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_TIME));
								}
							else if (pardoc.getInt("pardoc_dttrasp").equals(2))
								{
								tesdoc.put("tesdoc_dttrasp",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_DATE));
								tesdoc.put("tesdoc_timetrasp",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_TIME));
								}
							
							if (pardoc.getInt("pardoc_dtritmerce").equals(0))
								{
								tesdoc.put("tesdoc_dtritmerce",Globs.DEF_DATE);
								tesdoc.put("tesdoc_timeritmerce",Globs.DEF_TIME);
								}
							else if (pardoc.getInt("pardoc_dtritmerce").equals(1))
								{
								tesdoc.put("tesdoc_dtritmerce",tesdoc.getString("tesdoc_date"));
								tesdoc.put("tesdoc_timeritmerce",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_TIME));
								}
							else if (pardoc.getInt("pardoc_dtritmerce").equals(2))
								{
								tesdoc.put("tesdoc_dtritmerce",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_DATE));
								tesdoc.put("tesdoc_timeritmerce",Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_TIME));
								}

							tesdoc.put("tesdoc_totcolli",totcolli);
							tesdoc.put("tesdoc_totpezzi",totpezzi);
							tesdoc.put("tesdoc_totpesonetto",totpesonetto);
							tesdoc.put("tesdoc_totpesolordo",totpesolordo);
							tesdoc.put("tesdoc_codmovmag",tabdoc.getString("tabdoc_codecausmag"));
							// Except for document type 5, the header refers to itself as the
							// reference document.
							if (!tabdoc.getInt("tabdoc_typedoc").equals(5))
								{
								tesdoc.put("tesdoc_rifdoccode",tesdoc.getString("tesdoc_code"));
								tesdoc.put("tesdoc_rifdocdate",tesdoc.getString("tesdoc_date"));
								tesdoc.put("tesdoc_rifdocnum",tesdoc.getInt("tesdoc_num"));
								tesdoc.put("tesdoc_rifdocgroup",tesdoc.getString("tesdoc_group"));
								}
							tesdoc.put("tesdoc_gendoccode",Globs.DEF_STRING);
							tesdoc.put("tesdoc_gendocdate",Globs.DEF_DATE);
							tesdoc.put("tesdoc_gendocnum",Globs.DEF_INT);
							tesdoc.put("tesdoc_gendocgroup",Globs.DEF_STRING);
							
							// Dati contabili, solo se richiesti dai parametri documento o con importo pagato
							if (pardoc.getBoolean("pardoc_flagcontab") ||
									!tesdoc.getDouble("tesdoc_imppag").equals(Globs.DEF_DOUBLE))
								{
								// tesdoc_imppag was set to Globs.DEF_DOUBLE above, so here only
								// pardoc_flagcontab decides whether the accounting fields are
								// added.
								tesdoc.put("tesdoc_causconta",tabdoc.getString("tabdoc_codecauscon"));
								tesdoc.put("tesdoc_dtregcon",Globs.DEF_DATE);
								tesdoc.put("tesdoc_numregcon",Globs.DEF_INT);
								tesdoc.put("tesdoc_dtcompetenza",tesdoc.getString("tesdoc_date"));
								tesdoc.put("tesdoc_codregiva",Globs.DEF_STRING);
								}
							
							// tesdoc_ivacompresa is true for pardoc_typepreziva 1 or 3, the same
							// cases in which rows and totals show gross amounts.
							if (!pardoc.getInt("pardoc_typepreziva").equals(1) &&
								!pardoc.getInt("pardoc_typepreziva").equals(3))
								tesdoc.put("tesdoc_ivacompresa",false);
							else
								tesdoc.put("tesdoc_ivacompresa",true);
							tesdoc.put("tesdoc_annotazioni_1",((EditText)findViewById(R.id.txt_tabtestata_note_1)).getText().toString());
							tesdoc.put("tesdoc_annotazioni_2",((EditText)findViewById(R.id.txt_tabtestata_note_2)).getText().toString());
							tesdoc.put("tesdoc_utlastagg", Globs.UTENTE.getString("utenti_name"));
							tesdoc.put("tesdoc_dtlastagg", Globs.getCurrDateTime(Globs.DATE_DBS,Globs.TYPE_DATETIME));
							
							// Controllo di esistenza di una testata con lo stesso numero
							sWhere = Globs.DEF_STRING;
					    	// Checks whether a header with this six-field key already exists
					    	// before inserting.
					    	sWhere = sWhere.concat(" @AND tesdoc_code = '" + sqlStr(tesdoc.getString("tesdoc_code")) + "'");
					    	sWhere = sWhere.concat(" @AND tesdoc_date = '" + sqlStr(tesdoc.getString("tesdoc_date")) + "'");
					    	sWhere = sWhere.concat(" @AND tesdoc_num = " + tesdoc.getInt("tesdoc_num"));
					    	sWhere = sWhere.concat(" @AND tesdoc_group = '" + sqlStr(tesdoc.getString("tesdoc_group")) + "'");
					    	sWhere = sWhere.concat(" @AND tesdoc_typesogg = " + tesdoc.getInt("tesdoc_typesogg"));
					    	sWhere = sWhere.concat(" @AND tesdoc_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode"));
							if (!sWhere.isEmpty())
								sWhere = sWhere.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
							
							MyHashMap valFound = MySQL.selectQuery(Database.DBAZI_NAME,"SELECT * FROM tesdoc" + sWhere);
							// If the number is taken, the highest number for this protocol from
							// the document date on, plus one, is used. Example: 41 is taken and
							// the highest is 45, so the document gets 46. If the MAX query fails,
							// the taken number is kept and the insert decides.
							if (valFound != null && !valFound.isEmpty() && !valFound.containsKey("errmex"))
								{
								// Numero gia' usato, prendo il maggiore tra quelli protocollati + 1
								sWhere = Globs.DEF_STRING;
						    	// tesdoc is joined to tabdoc on the code, so the maximum covers
						    	// every document type that shares this protocol.
						    	sWhere = sWhere.concat(" @AND tabdoc_codeprot = '" + sqlStr(vetlastcurrprot.getString("tabprot_code")) + "'");
						    	sWhere = sWhere.concat(" @AND tesdoc_date >= '" + sqlStr(tesdoc.getString("tesdoc_date")) + "'");
								if (!sWhere.isEmpty())
									sWhere = sWhere.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
								
								MyHashMap valret = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT MAX(tesdoc_num) FROM tesdoc " +
																	"LEFT JOIN tabdoc ON tabdoc_code = tesdoc_code" +
																	sWhere);
								if (valret != null && !valret.isEmpty() && !valret.containsKey("errmex"))
									tesdoc.put("tesdoc_num", valret.getInt("MAX(tesdoc_num)") + 1);
								}
							
							// After the header is inserted, setLastProt records the number
							// actually used, so a bumped number such as 46 moves the protocol on
							// to 46.
							if (!MySQL.insertQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "tesdoc", tesdoc, true))
								{
								err = "KO";
								mex = "Errore salvataggio dati di testata documento!";
								return Globs.RET_ERROR;
								}
							// Aggiorno l'attuale numero nel protocollo
							if (!Gest_Mag.setLastProt(vetlastcurrprot.getString("tabprot_code"),vetlastcurrprot.getString("tabprot_anno"),tesdoc.getInt("tesdoc_num"),false))
								{
								err = "KO";
								mex = "Errore aggiornamento protocollo documento!";
								return Globs.RET_ERROR;
								}
							}

						// Alla fine di tutto salvo il corpo del documento
						if (!Gest_Mag.scriviMovmag(tesdoc,causmag,vett_mov))
							{
							err = "KO";
							mex = "Errore salvataggio righe del corpo documento!";
							return Globs.RET_ERROR;
							}
						
						// Scrivo sulle giacenze il corrispettivo documento
						if (!Gest_Mag.scriviGiacen(causmag,tabdoc,vett_mov, false))
							{
							err = "KO";
							mex = "Errore aggiornamento giacenze di magazzino!";
							return Globs.RET_ERROR;
							}
						// Scrivo sulle giacenze dei lotti
						if (!Gest_Mag.scriviGialot(causmag, vett_mov, false))
							{
							err = "KO";
							mex = "Errore aggiornamento giacenze dei lotti!";
							return Globs.RET_ERROR;
							}
						
						// Aggiorno il rischio finanziario del cliente
						if (!Gest_Mag.scriviRischioClifor(tesdoc,pardoc,false))
							mex = "Errore in aggiornamento del rischio finanziario del soggetto!";
						
						// The rows and stock effects are written by now, and the risk is applied
						// on the new totals. From here on, failures only set mex: the PDF and
						// notification steps cannot turn a save into an error.
						publishProgress("POPMEX","Generazione file PDF...");
						
						// Stampo il documento sotto forma di PDF
						tesdoc.put("tesdoc_firma",datitabs.getBytes("tesdoc_firma"));
						// The signature bytes go into the header only for the PDF, after the
						// header has already been written to the server.
						StampaDOC pdf = new StampaDOC(context, db, StampaDOC.ACTION_NULL, tesdoc, true,true);
						if (pdf.creaPDF(null) == null)
							mex = pdf.getErrMex();
						
						// Cancellazione movimenti temporanei di magazzino in Sqlite
						if (abil_movmagtmp)
							Movmagtmp.annulla_movimenti(context, db, vetlockrec);
						
						// Notifiche
						publishProgress("POPMEX","Invio notifiche...");
						// type_oper tells the notification whether the document was new (0) or
						// updated (1).
						Gest_Mag.sendNotification(context, type_oper, tabdoc, pardoc, tesdoc);
						}
					else
						{
						// Exit path. It deletes this user's temporary rows for the document unless
						// a save failed earlier; after a failed save they stay, so the next
						// opening offers them for recovery.
						if (!err_save && abil_movmagtmp)
							{
							// Preparo i dati per la cancellazione dei movimenti di magazzino temporanei nel database sqlite
							if (tesdoc != null)
								{
								// For an existing header the key also carries the subject from
								// clifor when one is set, the same fields the adapter wrote into
								// each row.
								vetlockrec = new MyHashMap();
								vetlockrec.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
								vetlockrec.put("movmag_code", tesdoc.getString("tesdoc_code"));
								vetlockrec.put("movmag_date", tesdoc.getDateDB("tesdoc_date"));
								vetlockrec.put("movmag_num", tesdoc.getInt("tesdoc_num"));
								vetlockrec.put("movmag_group", tesdoc.getString("tesdoc_group"));
								if (clifor != null)
									{
									vetlockrec.put("movmag_typesogg", clifor.getInt("clifor_codetype"));
									vetlockrec.put("movmag_cliforcode", clifor.getInt("clifor_code"));
									}
								}
							else
								{
								vetlockrec = new MyHashMap();
								vetlockrec.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
								vetlockrec.put("movmag_code", getIntent().getStringExtra(".tesdoc_code"));
								}
							// After a failed save of a new document, tesdoc is null, and the key
							// falls back to the user and the Intent's .tesdoc_code.
							Movmagtmp.annulla_movimenti(context, db, vetlockrec);
							}
						}
					}
				catch (Exception ex)
					{
					// Any exception becomes an error whose message is the full stack trace.
					err = "KO";
					mex = Log.getStackTraceString(ex);
					result = Globs.RET_ERROR;
					}
				finally
					{
					// libero il lock sulla testata
					if (tesdoc != null && !tesdoc.isEmpty())
						{
						// The finally block runs on every path, including early returns and
						// ACTION_BACK. The lock name is "tesdoc" followed by code, date, number,
						// group, subject type and subject code with no separators; for code B,
						// number 7 and group A it reads tesdocB, then the date text, then 7A and
						// the two subject values.
						String tablestr = "tesdoc" + tesdoc.getString("tesdoc_code") + tesdoc.getString("tesdoc_date") + tesdoc.getString("tesdoc_num") + 
										  tesdoc.getString("tesdoc_group") + tesdoc.getString("tesdoc_typesogg") + tesdoc.getString("tesdoc_cliforcode");
						Lockrec.freeLockRecord(Database.DBAZI_NAME, tablestr);
						}
					}
				return result;
				}
			
			@Override
			protected void onProgressUpdate(String... olds)
				{
				// After onPostExecute dlg is null, so a late progress message is ignored.
				if (dlg == null)
					return;
				
				String name = olds[0];
				String value = olds[1];
				if (name.equalsIgnoreCase("POPMEX"))
					dlg.setMessage(value);
				}

			@Override
			protected void onCancelled()
				{
				if (dlg != null)
					dlg.dismiss();
				Toast.makeText(context,"Operazione annullata.",Toast.LENGTH_LONG).show();
				}
			
			@Override			
			protected void onPostExecute(String result)
            	{
                if (dlg != null)
					{
	                dlg.dismiss();
					// Cleared so that later calls, such as a late progress update, find no dialog
					// to touch.
					dlg = null;
					}

                if (!result.equalsIgnoreCase(Globs.RET_OK))
					{
					// A failed save of a new document drops the header built in doInBackground, so
					// the next attempt starts again as new and reads a fresh protocol number.
					if (type_oper == 0)
						tesdoc = null;
					// Fallito tentativo di salvare il documento, pertanto setto questo flag a true per evitare di cancellare i record temporanei se l'utente deciderà di uscire dall'activity
					if (act_type == ACTION_SAVE)
						err_save = true;
					MexBox.showMex(DocumentoActivity.this.context, "Attenzione", "Errore " + err + " " + mex);
					}
				else
					{
					// A successful save finishes with RESULT_OK; a successful exit finishes with
					// RESULT_CANCELED. Both report this class's simple name as .lanciatoDa.
					if (act_type == ACTION_SAVE)
						{
					    Intent data = new Intent();
				        data.putExtra(".lanciatoDa",DocumentoActivity.this.getClass().getSimpleName());
				        setResult(RESULT_OK,data);
						finish();
						}
					else if (act_type == ACTION_BACK)
						{
					    Intent data = new Intent();
				        data.putExtra(".lanciatoDa",DocumentoActivity.this.getClass().getSimpleName());
				        setResult(RESULT_CANCELED,data);
						finish();
						}
					}
            	}				
			}
		
		/**************************************************************
		 * Classe di gestione della view list MyHashMapAdapter
		 **************************************************************/
		public class MyHashMapAdapter extends BaseAdapter
	    	{
			/**
			 * MyHashMapAdapter backs the ListView with the list of row maps that SyncList passes,
			 * the same object SalvaDocumento reads through getVettData. insertRow, updateRow and
			 * deleteRow change that list, refresh the view, write the change to Sqlite when
			 * abil_movmagtmp is set, and recompute the totals.
			 */
			private Context mContext = null;
			private LayoutInflater mLayInf = null;
			private int mLayout = 0;
			private ArrayList<MyHashMap> mData = null;
			private String[] mKeys = null;
	    	
			public MyHashMapAdapter(Context context, int layout, ArrayList <MyHashMap> data)
	    		{
				super();
	    		mContext = context;
	    		mLayInf = LayoutInflater.from(context);
	    		mLayout = layout;
	    		mData = data;
	    		}
	    	
	     	public int getCount()
	    		{
	    		// The count is the list size; mData must be non-null for the ListView to draw.
	    		return mData.size();
	    		}
	    
			public MyHashMap getItem(int position) 
				{
				return mData.get(position);
				}

			/**
			 * Ids are list positions, so a row's id shifts when an earlier row is removed.
			 */
			public long getItemId(int position) 
				{
				return position;
				}
	    
			/**
			 * Recycled views keep the state of their previous row, which is why each branch sets
			 * row visibilities explicitly. movmag_typemov selects the layout: 0 for articles, 1
			 * for comments, and 2 for rows labelled Estemporaneo. A null row returns the view
			 * unchanged.
			 */
			public View getView(int pos, View inView, ViewGroup parent) 
				{
	    		MyViewHolder holder;
	    		View view = inView;
	    		MyHashMap val;
	    		val = getItem(pos);
	    		if (val != null) 
	    			{
	    			if ( view == null)
	    				{
		    			// A new row view is inflated only when there is none to reuse, and its
		    			// text fields and table rows are looked up once into the holder.
		    			view = mLayInf.inflate(mLayout, null);
		    			holder = new MyViewHolder();
		    			holder.row.put("list_movmag_row1", (TableRow) view.findViewById(R.id.list_movmag_row1));
		    			holder.row.put("list_movmag_row2", (TableRow) view.findViewById(R.id.list_movmag_row2));
		    			holder.row.put("list_movmag_row3", (TableRow) view.findViewById(R.id.list_movmag_row3));
		    			holder.row.put("list_movmag_row4", (TableRow) view.findViewById(R.id.list_movmag_row4));
		    			holder.row.put("list_movmag_row5", (TableRow) view.findViewById(R.id.list_movmag_row5));
						holder.txt.put("movmag_codepro", (TextView) view.findViewById(R.id.movmag_codepro));
		    			holder.txt.put("movmag_tabtaglia", (TextView) view.findViewById(R.id.movmag_tabtaglia));
		    			holder.txt.put("movmag_tabcolore", (TextView) view.findViewById(R.id.movmag_tabcolore));
						holder.txt.put("movmag_quantita", (TextView) view.findViewById(R.id.movmag_quantita));
						holder.txt.put("lbl_desc_qta", (TextView) view.findViewById(R.id.lbl_desc_qta));
						holder.txt.put("movmag_preznettiva", (TextView) view.findViewById(R.id.movmag_preznettiva));
						holder.txt.put("lbl_desc_prezzo", (TextView) view.findViewById(R.id.lbl_desc_prezzo));
						holder.txt.put("movmag_sconto_1", (TextView) view.findViewById(R.id.movmag_sconti));
						holder.txt.put("movmag_imponettiva", (TextView) view.findViewById(R.id.movmag_imponettiva));
						holder.txt.put("movmag_numlotto", (TextView) view.findViewById(R.id.movmag_numlotto));
						
						// Nascondo il campo tabella taglie-colori se la campionatura non e' abilitata
						if (Globs.AZICONF != null && !Globs.AZICONF.getBoolean("aziconf_abiltagliecolori"))
			    			holder.row.get("list_movmag_row2").setVisibility(View.GONE);
						
						// When sizes and colours are disabled in the company configuration, row 2
						// is hidden once at inflation. Neither article branch shows it again in
						// that configuration.
						view.setTag(holder);
						} 
	    			else 
	    				holder = (MyViewHolder) view.getTag();
	    			
		    		// Inserisco i valori nelle etichette delle caselle di testo
	    			if (val.getInt("movmag_typemov").equals(0))
	    				{
	    				// Nome dell'articolo al di sopra del corpo riga
	    				holder.txt.get("movmag_codepro").setText(Html.fromHtml("<HTML>" + "<font color=\"#ff0000\">Articolo: </font>" + val.getString("movmag_codepro") + " - " + val.getString("movmag_descpro") + "</HTML>"));
	    				// Taglia e colore
	    				holder.txt.get("movmag_tabtaglia").setText(val.getString("movmag_tabtaglia"));
	    				holder.txt.get("movmag_tabcolore").setText(val.getString("movmag_tabcolore"));
	    				// Quantita' / Prezzo Netto
	    				holder.txt.get("lbl_desc_qta").setText("Quantità");
	    				// Quantity uses up to three decimals with a comma, followed by the unit of
	    				// measure: 1.5 pieces reads "1,50 PZ".
	    				holder.txt.get("movmag_quantita").setText(Globs.setdec(val.getDouble("movmag_quantita"),"###,##0.00#",',') + " " + val.getString("movmag_unitamis"));
	    				holder.txt.get("lbl_desc_prezzo").setText("Prezzo Netto");
	    				holder.txt.get("movmag_preznettiva").setText(Globs.setdec(val.getDouble("movmag_preznettiva"),"###,##0.00#",',') + "€");
	    				// Sconti
	    				String stmp = Globs.DEF_STRING;
	    				// Only discounts that differ from Globs.DEF_DOUBLE are listed, one per
	    				// line. With 10 and 5 and no third, the text reads "Sconto 1: 10,00%" and
	    				// then "Sconto 2: 5,00%".
	    				if (!val.getDouble("movmag_sconto_1").equals(Globs.DEF_DOUBLE))
	    					stmp = stmp.concat("Sconto 1: " + Globs.setdec(val.getDouble("movmag_sconto_1"),"###,##0.00#",',') + "%");
	    				if (!val.getDouble("movmag_sconto_2").equals(Globs.DEF_DOUBLE))
	    					{
	    					if (!stmp.isEmpty())
	    						stmp = stmp.concat("\n");
	    					stmp = stmp.concat("Sconto 2: " + Globs.setdec(val.getDouble("movmag_sconto_2"), "###,##0.00#", ',') + "%");
	    					}
	    				if (!val.getDouble("movmag_sconto_3").equals(Globs.DEF_DOUBLE))
	    					{
	    					if (!stmp.isEmpty())
	    						stmp = stmp.concat("\n");
	    					stmp = stmp.concat("Sconto 3: " + Globs.setdec(val.getDouble("movmag_sconto_3"), "###,##0.00#", ',') + "%");
	    					}
	    				holder.txt.get("movmag_sconto_1").setText(stmp);
	    				holder.txt.get("movmag_imponettiva").setText("Importo Netto: " + Globs.setdec(val.getDouble("movmag_imponettiva"),"###,##0.00",',') + "€");
	    				// stmp is reset to empty, and that empty text is what the lot field shows
	    				// when pardoc_abilnumlotto is 2.
	    				stmp = Globs.DEF_STRING;
	    				if (val.getString("movmag_numlotto").isEmpty())
	    					holder.txt.get("movmag_numlotto").setText(Html.fromHtml("<HTML>" + "Lotto: " + "<font color=\"#ff0000\">" + "Non specificato" + "</font>" + "</HTML>"));
	    				else
		    				holder.txt.get("movmag_numlotto").setText(Html.fromHtml("<HTML>" + "Lotto: " + "<font color=\"#008000\">" + val.getString("movmag_numlotto") + "</font>" + "</HTML>"));
	    				
	    				// Rivedo la visualizzazione delle riga in base alla presenza della campionatura e del lotto
	    				if (Globs.AZICONF != null && Globs.AZICONF.getBoolean("aziconf_abiltagliecolori"))
		    				if (val.getString("movmag_tabtaglia").isEmpty() && val.getString("movmag_tabcolore").isEmpty())
		    					holder.row.get("list_movmag_row2").setVisibility(View.GONE);
		    				else
		    					holder.row.get("list_movmag_row2").setVisibility(View.VISIBLE);
	    				// Rows 3 to 5 are shown again here, because a reused view may come from a
	    				// comment row that hid them.
	    				holder.row.get("list_movmag_row3").setVisibility(View.VISIBLE);
	    				holder.row.get("list_movmag_row4").setVisibility(View.VISIBLE);
	    				holder.row.get("list_movmag_row5").setVisibility(View.VISIBLE);

	    				// Controllo se il prezzo e' al netto o ivato
	    				if (pardoc != null)
	    					{
		    				// When pardoc_typepreziva is 1 or 3, the gross unit price and gross
		    				// amount replace the net ones already written.
		    				if (pardoc.getInt("pardoc_typepreziva").equals(1) || pardoc.getInt("pardoc_typepreziva").equals(3))
		    					{
			    				holder.txt.get("lbl_desc_prezzo").setText("Prezzo Lordo");
			    				holder.txt.get("movmag_preznettiva").setText(Globs.setdec(val.getDouble("movmag_prezlordiva"),"###,##0.00#",',') + "€");		    				
			    				holder.txt.get("movmag_imponettiva").setText("Importo Lordo: " + Globs.setdec(val.getDouble("movmag_impolordiva"),"###,##0.00",',') + "€");
		    					}
		    				if (pardoc.getInt("pardoc_abilnumlotto").equals(2))
		    					holder.txt.get("movmag_numlotto").setText(stmp);
	    					}
	    				}
	    			else if (val.getInt("movmag_typemov").equals(1))
	    				{
	    				// Nome dell'articolo al di sopra del corpo riga
	    				holder.txt.get("movmag_codepro").setText(Html.fromHtml("<HTML>" + "<font color=\"#ff0000\">Commento: </font>" + val.getString("movmag_descpro").replace("\n", "<BR>") + "</HTML>"));
	    				
	    				// Nascondo i campi non necessari
	    				holder.txt.get("movmag_quantita").setText(Globs.DEF_STRING);
	    				// Comment rows show only the description. Newlines become <BR> so
	    				// Html.fromHtml keeps the line breaks, and every other field is blanked.
	    				holder.txt.get("lbl_desc_qta").setText(Globs.DEF_STRING);
	    				holder.txt.get("movmag_preznettiva").setText(Globs.DEF_STRING);
	    				holder.txt.get("lbl_desc_prezzo").setText(Globs.DEF_STRING);
	    				holder.txt.get("movmag_sconto_1").setText(Globs.DEF_STRING);
	    				holder.txt.get("movmag_imponettiva").setText(Globs.DEF_STRING);
	    				holder.txt.get("movmag_numlotto").setText(Globs.DEF_STRING);
	    				
						holder.row.get("list_movmag_row2").setVisibility(View.GONE);
						holder.row.get("list_movmag_row3").setVisibility(View.GONE);
						holder.row.get("list_movmag_row4").setVisibility(View.GONE);
						holder.row.get("list_movmag_row5").setVisibility(View.GONE);
	    				}
	    			else if (val.getInt("movmag_typemov").equals(2))
	    				{
	    				// Nome dell'articolo al di sopra del corpo riga
	    				holder.txt.get("movmag_codepro").setText(Html.fromHtml("<HTML>" + "<font color=\"#ff0000\">Estemporaneo: </font>" + val.getString("movmag_descpro").replace("\n", "<BR>") + "</HTML>"));
	    				
	    				// Quantita' / Prezzo Netto
	    				holder.txt.get("lbl_desc_qta").setText("Quantità");
	        			// Estemporaneo rows show quantity, price and amount like articles, but
	        			// never size, colour or lot.
	        			holder.txt.get("movmag_quantita").setText(Globs.setdec(val.getDouble("movmag_quantita"),"###,##0.00#",',') + " " + val.getString("movmag_unitamis"));
	    				holder.txt.get("lbl_desc_prezzo").setText("Prezzo Netto");
	    				holder.txt.get("movmag_preznettiva").setText(Globs.setdec(val.getDouble("movmag_preznettiva"),"###,##0.00#",',') + "€");
	    				// Sconti
	    				String stmp = Globs.DEF_STRING;
	    				// Discounts are built as for articles, except that the second and third
	    				// always start with a newline.
	    				if (!val.getDouble("movmag_sconto_1").equals(Globs.DEF_DOUBLE))
	    					stmp = stmp.concat("Sconto 1: " + Globs.setdec(val.getDouble("movmag_sconto_1"),"###,##0.00#",',') + "%");
	    				if (!val.getDouble("movmag_sconto_2").equals(Globs.DEF_DOUBLE))
	    					stmp = stmp.concat("\nSconto 2: " + Globs.setdec(val.getDouble("movmag_sconto_2"), "###,##0.00#", ',') + "%");
	    				if (!val.getDouble("movmag_sconto_3").equals(Globs.DEF_DOUBLE))
	    					stmp = stmp.concat("\nSconto 3: " + Globs.setdec(val.getDouble("movmag_sconto_3"), "###,##0.00#", ',') + "%");
	    				if (!stmp.isEmpty())
	    					holder.txt.get("movmag_sconto_1").setText(stmp);
	    				else
	    					holder.txt.get("movmag_sconto_1").setText(Globs.DEF_STRING);
	    				holder.txt.get("movmag_imponettiva").setText("Importo Netto: " + Globs.setdec(val.getDouble("movmag_imponettiva"),"###,##0.00",',') + "€");
	    				holder.txt.get("movmag_numlotto").setText(Globs.DEF_STRING);
	    				
						holder.row.get("list_movmag_row2").setVisibility(View.GONE);
						holder.row.get("list_movmag_row3").setVisibility(View.VISIBLE);
						holder.row.get("list_movmag_row4").setVisibility(View.VISIBLE);
						holder.row.get("list_movmag_row5").setVisibility(View.VISIBLE);

						// Controllo se il prezzo e' al netto o ivato
		    			if (pardoc != null && (pardoc.getInt("pardoc_typepreziva").equals(1) || pardoc.getInt("pardoc_typepreziva").equals(3)))
		    				{
		    				// Same gross switch as for article rows.
		    				holder.txt.get("lbl_desc_prezzo").setText("Prezzo Lordo");
		    				holder.txt.get("movmag_preznettiva").setText(Globs.setdec(val.getDouble("movmag_prezlordiva"),"###,##0.00#",',') + "€");		    				
		    				holder.txt.get("movmag_imponettiva").setText("Importo Lordo: " + Globs.setdec(val.getDouble("movmag_impolordiva"),"###,##0.00",',') + "€");
		    				}
	    				}
	    			}
	    		return view;
				}
	    	
			/**
			 * Returns the live list, not a copy. aggiorna_totali and SalvaDocumento read the rows
			 * exactly as edited.
			 */
			public ArrayList <MyHashMap> getVettData()
				{
				return mData;
				}
	    	
		    /**
		     * Numbers the new row as the highest movmag_riga plus one, whatever the index: rows
		     * numbered 1, 3 and 2 give 4, and an empty list gives 1. A null index, or one outside
		     * 0 to size-1, appends. An empty or null row is ignored.
		     */
		    public void insertRow(Integer index, MyHashMap row)
		    	{
		    	if (row == null || row.isEmpty())
		    		return;
		    	
		    	// Ricerco il numero riga maggiore del vettore
		    	int num_riga = 0;
		    	for (int i = 0; i < mData.size(); i++)
		    		if (mData.get(i).getInt("movmag_riga").compareTo(num_riga) > 0)
		    			num_riga = mData.get(i).getInt("movmag_riga");
		    	num_riga = num_riga + 1;
		    	row.put("movmag_riga", num_riga);
		    	
		    	if (index == null || index < 0 || index >= mData.size())
		    		mData.add(row);
		    	else 
		    		mData.add(index, row);
		    	notifyDataSetChanged();
		    	
				// Writes the new row's temporary copy. An existing document's key is taken from
				// tesdoc; a new one uses the Intent's code and date. The subject fields are added
				// from clifor when it is set.
				if (abil_movmagtmp)
					{
			    	// Salvo il movimento come temporaneo
			    	ArrayList<MyHashMap> vetmov = new ArrayList<MyHashMap>();
			    	if (tesdoc != null)
			    		{
				    	row.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
						row.put("movmag_code", tesdoc.getString("tesdoc_code"));
						row.put("movmag_date", tesdoc.getDateDB("tesdoc_date"));
						row.put("movmag_num", tesdoc.getInt("tesdoc_num"));
						row.put("movmag_group", tesdoc.getString("tesdoc_group"));
						row.put("movmag_riga", row.getInt("movmag_riga"));
						if (clifor != null)
							{
							row.put("movmag_typesogg", clifor.getInt("clifor_codetype"));
							row.put("movmag_cliforcode", clifor.getInt("clifor_code"));
							}
			    		}
			    	else
			    		{
			    		row.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
						row.put("movmag_code",  getIntent().getStringExtra(".tesdoc_code"));
						row.put("movmag_date", getIntent().getStringExtra(".tesdoc_date"));
						row.put("movmag_riga", row.getInt("movmag_riga"));
						if (clifor != null)
							{
							row.put("movmag_typesogg", clifor.getInt("clifor_codetype"));
							row.put("movmag_cliforcode", clifor.getInt("clifor_code"));
							}
			    		}
			    	vetmov.add(row);
					// The one-row list goes to scrivi_movimenti with the same arguments SyncList
					// uses. A failure only shows a message, and the row stays in the list.
					if (!Movmagtmp.scrivi_movimenti(context, db, 0, vetmov, null))
						MexBox.showMex(DocumentoActivity.this.context, "Attenzione","Errore scrittura movimenti di magazzino temporanei!");
					}
		    	
		    	aggiorna_totali();
		    	}
		    
		    /**
		     * Replaces the row at index without renumbering, so the temporary copy is written
		     * under whatever movmag_riga the incoming map carries. Null or empty rows and
		     * out-of-range indexes are ignored.
		     */
		    public void updateRow(Integer index, MyHashMap row)
		    	{
		    	if (row == null || row.isEmpty())
		    		return;
		    	if (index == null || index < 0 || index >= mData.size())
		    		return;
		    	mData.set(index, row);
		    	notifyDataSetChanged();
		    	
		    	ArrayList<MyHashMap> vetmov = null;
		    	if (abil_movmagtmp)
		    		{
			    	// Aggiorno il movimento temporaneo modificato
			    	vetmov = new ArrayList<MyHashMap>();
			    	if (tesdoc != null)
			    		{
				    	row.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
						row.put("movmag_code", tesdoc.getString("tesdoc_code"));
						row.put("movmag_date", tesdoc.getDateDB("tesdoc_date"));
						row.put("movmag_num", tesdoc.getInt("tesdoc_num"));
						row.put("movmag_group", tesdoc.getString("tesdoc_group"));
						row.put("movmag_riga", row.getInt("movmag_riga"));
						if (clifor != null)
							{
							row.put("movmag_typesogg", clifor.getInt("clifor_codetype"));
							row.put("movmag_cliforcode", clifor.getInt("clifor_code"));
							}
			    		}
			    	else
			    		{
			    		row.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
						row.put("movmag_code",  getIntent().getStringExtra(".tesdoc_code"));
						row.put("movmag_date", getIntent().getStringExtra(".tesdoc_date"));
						row.put("movmag_riga", row.getInt("movmag_riga"));
						if (clifor != null)
							{
							row.put("movmag_typesogg", clifor.getInt("clifor_codetype"));
							row.put("movmag_cliforcode", clifor.getInt("clifor_code"));
							}
			    		}
			    	vetmov.add(row);
					if (!Movmagtmp.scrivi_movimenti(context, db, 0, vetmov, null))
						MexBox.showMex(DocumentoActivity.this.context, "Attenzione","Errore scrittura movimenti di magazzino temporanei!");
		    		}
		    	
		    	aggiorna_totali();
		    	}

		    /**
		     * Removes by index, then deletes the temporary copy matched by the document key and
		     * the removed row's movmag_riga. An out-of-range index does nothing.
		     */
		    public void deleteRow(int index)
		    	{
		    	if (index < 0 || index >= mData.size())
		    		return;
		    	
		    	MyHashMap newrow = mData.remove(index);
		    	notifyDataSetChanged();
		    	
				if (abil_movmagtmp)
					{
			    	if (newrow != null)
			    		{
			    		// Costruisco la struttura per la successiva cancellazione nella tabella movmagtmp
			    		MyHashMap row = new MyHashMap();
				    	// A separate key map is built from the removed row's number, so
				    	// annulla_movimenti receives only the key fields rather than the whole
				    	// row.
				    	if (tesdoc != null)
				    		{
				    		row.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
				    		row.put("movmag_code", tesdoc.getString("tesdoc_code"));
				    		row.put("movmag_date", tesdoc.getDateDB("tesdoc_date"));
				    		row.put("movmag_num", tesdoc.getInt("tesdoc_num"));
				    		row.put("movmag_group", tesdoc.getString("tesdoc_group"));
				    		row.put("movmag_riga", newrow.getInt("movmag_riga"));
							if (clifor != null)
								{
								row.put("movmag_typesogg", clifor.getInt("clifor_codetype"));
								row.put("movmag_cliforcode", clifor.getInt("clifor_code"));
								}
				    		}
				    	else
				    		{
				    		row.put("movmag_utente", Globs.UTENTE.getString("utenti_name"));
				    		row.put("movmag_code",  getIntent().getStringExtra(".tesdoc_code"));
				    		row.put("movmag_date", getIntent().getStringExtra(".tesdoc_date"));
				    		row.put("movmag_riga", newrow.getInt("movmag_riga"));
							if (clifor != null)
								{
								row.put("movmag_typesogg", clifor.getInt("clifor_codetype"));
								row.put("movmag_cliforcode", clifor.getInt("clifor_code"));
								}
				    		}
		
				    	// Cancello la riga in movimenti temporanei di magazzino in Sqlite
				    	if (!Movmagtmp.annulla_movimenti(context, db, row))
							MexBox.showMex(DocumentoActivity.this.context, "Attenzione","Errore eliminazione movimenti di magazzino temporanei!");
			    		}
					}
		    	
		    	// The totals are recomputed even when the local delete failed.
		    	aggiorna_totali();
		    	}
		    
		    /**
		     * Clears the list, refreshes the view and resets the totals; the Sqlite temporary rows
		     * are left as they are, unlike deleteRow.
		     */
		    public void delAllRow()
		    	{
		    	mData.clear();
		    	notifyDataSetChanged();
		    	aggiorna_totali();
		    	}
	    	}
		    
	    /**
	     * Caches each row view's text fields and table rows by name, so getView looks them up only
	     * once per inflated view.
	     */
	    private static class MyViewHolder
			{
			HashMap<String,TextView> txt = new HashMap<String,TextView>();
			HashMap<String,TableRow> row = new HashMap<String,TableRow>();
			}
	    }
