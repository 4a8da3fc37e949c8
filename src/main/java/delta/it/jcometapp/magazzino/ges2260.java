/*
 * Lists document settings rows from the company database, each joined with its stock causal, and
 * shows code, description and type label. In browse mode the list is only viewed; when launched
 * for selection, the tapped row goes back to the caller. onCreate checks the local settings row,
 * then wires the list, the search field and the clear button. It then calls aggiornaLista, which
 * runs SyncList in the background. SyncList builds the WHERE clause from the launcher's fixed
 * keys, an extra fragment from the intent and the search text, then hands the rows to
 * MyHashMapAdapter.
 */
package delta.it.jcometapp.magazzino;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.PopMenuActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Gest_Lancio;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// documenti
public class ges2260 extends AppCompatActivity
{
	// impostazioni per aprire l'activity
	
	// se .typeoper = TYPEOPER_GES permette la gestione
	// se .typeoper = TYPEOPER_SEL ritorna l'activity lanciante il codice selezionato
	
	public static int TYPEOPER_GES;
	/**
	 * TYPEOPER_GES keeps Java's default of 0, so an intent with no .typeoper extra is treated as
	 * browse mode.
	 */
	public static int TYPEOPER_SEL = 1;
	
	private Context context = ges2260.this;
	private Database db = null;
	private Gest_Lancio gl = null;
	private EditText txt_listdocs_ric = null;
	private ListView list_docs = null;
	private MyHashMapAdapter list_adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ges2260);
		
		// The local database is opened here and closed in onDestroy; the settings check below
		// needs it open.
		Database.initializeInstance(ges2260.this);
	    db = Database.getInstance();
		db.openDatabase(ges2260.this);
		
		// The launch descriptor may be absent. Here it only sets the toolbar title, and SyncList
		// builds a default one when it is null.
		gl = (Gest_Lancio) getIntent().getSerializableExtra(".gl");
		
		String SQL = "SELECT * FROM settings WHERE _id = 1";
		Cursor cur = db.getDb().rawQuery(SQL, null);
		
		// Without a settings row with _id 1 the screen closes before any view is wired, so none of
		// the listeners below are set.
		if (cur == null || !cur.moveToFirst())
		{
			if (cur != null) cur.close();
			Toast.makeText(context, "Impostazioni applicazione non valide!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		cur.close();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
		setSupportActionBar(toolbar); // questo serve per convertire la toolbar dell'xml in quella dell'activity
		if (gl != null) {getSupportActionBar().setTitle(gl.progra.getString("progra_descript"));}
		// mostra il tasto indietro nell'actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		list_docs = (ListView) findViewById(R.id.listmain_docs);
		list_docs.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				MyHashMap item = (MyHashMap) list_docs.getItemAtPosition(position);
				if (item == null) return;
				// TYPEOPER_SEL, and any value other than 0 or 1, sends the tapped row back with
				// RESULT_OK and closes. Browse mode (0) ignores taps.
				if ((getIntent().getIntExtra(".typeoper", TYPEOPER_GES) == TYPEOPER_SEL))
				{
					Intent intent = new Intent();
					intent.putExtra(".lanciatoDa", "ges2260");
					intent.putExtra(".selrow", item);
					setResult(RESULT_OK, intent);
					finish();
				}
				else if (getIntent().getIntExtra(".typeoper", TYPEOPER_GES) == TYPEOPER_GES)
				{
				}
				else
				{
					Intent intent = new Intent();
					intent.putExtra(".lanciatoDa", "ges2260");
					intent.putExtra(".selrow", item);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		list_docs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				MyHashMap item = (MyHashMap) list_docs.getItemAtPosition(position);
				if (item == null) {return true;}
				
				// The popup gets parallel arrays of three slots for lock flags, icons and labels,
				// plus a 450 by 450 size; only slot 0 is filled here.
				int[] lock = new int[3], dim = {450, 450}, imgvett = new int[3];
				String[] desc = new String[3];
				Intent it = new Intent(context, PopMenuActivity.class);
				
				imgvett[0] = R.drawable.ic_undo_black_24dp;
				desc[0] = "Nessuna operazionee";
				lock[0] = 0;
				
				it.putExtra(".lanciatoDa", getLocalClassName());
				it.putExtra(".tit", "Riga: " + (String) item.getString("tabdoc_code") + "\n" + (String) item.getString("tabdoc_descript"));
				it.putExtra(".htit", 100);
				it.putExtra(".hline", 100);
				it.putExtra(".lock", lock);
				it.putExtra(".dim", dim);
				it.putExtra(".img", imgvett);
				it.putExtra(".desc", desc);
				it.putExtra(".selItem", position);
				
				startActivityForResult(it, 0);
				
				Log.i(getLocalClassName(), "Lancio PopMenuActivity");

				return true;
			}
		});
		
		txt_listdocs_ric = (EditText) findViewById(R.id.txt_listdocs_ric);
		txt_listdocs_ric.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the keyboard's search action reloads the list; other actions return false
				// so their default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					Globs.setKeyboard(ges2260.this, txt_listdocs_ric, Globs.KEYB_HIDE);
					
					aggiornaLista();
					
					return true;
				}
				
				return false;
			}
		});

		Button btncancricdoc = (Button) findViewById(R.id.btn_listdocs_clear);
		btncancricdoc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing the text before reloading makes the query run with no search condition.
				txt_listdocs_ric.setText(Globs.DEF_STRING);
				Globs.setKeyboard(ges2260.this, txt_listdocs_ric, Globs.KEYB_HIDE);
				
				aggiornaLista();
			}
		});

		// A .ricerca extra prefills the search field, so the first load below is already filtered.
		String ricerca = (String) getIntent().getStringExtra(".ricerca");
		if (ricerca != null)
		{
			txt_listdocs_ric.setText(ricerca);
		}
		
		aggiornaLista();
	}
	
	/**
	 * Runs one query per execute call. onPreExecute shows the dialog and doInBackground fills vett
	 * and mex. Then onPostExecute or onCancelled dismisses the dialog on the UI thread.
	 */
	private class SyncList extends AsyncTask<String, String, String>
	{
		private String err = null, mex = null, where = Globs.DEF_STRING;
		private ArrayList<MyHashMap> vett = null;
		private ProgressDialog dlg = null;

		public SyncList()
		{
			dlg = new ProgressDialog(context);
			dlg.setTitle("Attendere...");
			dlg.setMessage("Aggiornamento lista...");
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// cancel(true) interrupts the worker, and onCancelled runs instead of
					// onPostExecute, so the current adapter stays in place.
					cancel(true);
					dialog.dismiss();
					return;
				}
			});
			dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			return;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dlg.show();
			return;
		}

		@Override
		protected String doInBackground(String... params)
		{
			String RetVal = Globs.RET_OK;
			
			String QRY_MAIN = "SELECT * FROM tabdoc LEFT JOIN causmag ON tabdoc_codecausmag = causmag_code";
			String fixwhere = Globs.DEF_STRING, ricerca = Globs.DEF_STRING;

			// When no .gl was passed, a default descriptor named after the activity's simple class
			// is built and kept in the field for later loads.
			if (gl == null) gl = new Gest_Lancio(context.getClass().getSimpleName());
			if (gl != null && gl.fixkeys != null)
			{
				// Each fixed key maps to a list of operator/value pairs, giving one condition per
				// pair. Quotes and backslashes in the value are doubled before it is wrapped in
				// single quotes. For example, key tabdoc_typedoc with pair (">", "12") adds @AND
				// tabdoc_typedoc > '12'.
				for (Map.Entry<String, Object> entry : gl.fixkeys.entrySet())
				{
					ArrayList<String[]> vett = (ArrayList<String[]>) entry.getValue();
					for (int i = 0; i < vett.size(); i++)
					{
						String valore = vett.get(i)[Gest_Lancio.PAR_VALUE];
						if (valore != null) valore = valore.replace("\\", "\\\\").replace("'", "''");
						fixwhere = fixwhere.concat(" @AND " + entry.getKey() + " " + vett.get(i)[Gest_Lancio.PAR_OPER] + " '" + valore + "'");
					}
				}
			}
			
			// The .fixkeys extra is appended verbatim, so it must already begin with @AND, like
			// GlobsMag.TABDOC_WHERE_DOCUM.
			if (!Globs.checkNullEmpty(getIntent().getStringExtra(".fixkeys")))
			{
				fixwhere = fixwhere.concat(getIntent().getStringExtra(".fixkeys"));
			}
			
			if (params != null && params.length > 0) ricerca = params[0];
			if (!Globs.checkNullEmpty(ricerca))
			{
				// neutralizza apici e backslash del testo di ricerca
				ricerca = ricerca.replace("\\", "\\\\").replace("'", "''");
				 fixwhere = fixwhere.concat(" @AND (tabdoc_code LIKE '%" + ricerca + "%' OR tabdoc_descript LIKE '%" + ricerca + "%')");
			}
			
			// il primo @AND diventa WHERE, gli altri AND
			QRY_MAIN = QRY_MAIN.concat((!fixwhere.isEmpty() ? fixwhere.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : fixwhere));
			QRY_MAIN = QRY_MAIN.concat(" ORDER BY tabdoc_code ASC");
			
			// A limit of zero or less adds no LIMIT clause.
			if (MySQL.QUERY_LIMIT > 0)
			{
				QRY_MAIN = QRY_MAIN.concat(" LIMIT " + MySQL.QUERY_LIMIT);
			}
			
			vett = MySQL.selectQueryVett(Database.DBAZI_NAME, QRY_MAIN);

			// A null or empty result gives RET_NODATA with a "no data" message.
			if (vett == null || vett.isEmpty())
			{
				mex = "Nessun dato!";
				RetVal = Globs.RET_NODATA;
			}
			else
			{
				// A first row holding errmex means the query failed. Its text becomes the message
				// and all rows are dropped.
				if (vett.get(0).containsKey("errmex"))
				{
					mex = vett.get(0).getString("errmex");
					vett.clear();
					RetVal = Globs.RET_ERROR;
				}
				
			}
			return RetVal;
		}

		@Override
		protected void onProgressUpdate(String... paramss)
		{
			// Expects a POPMEX tag followed by the text to show as the dialog message.
			if (paramss[0].equalsIgnoreCase("POPMEX"))
			{
				dlg.setMessage(paramss[1]);
			}
			
			return;
		}

		@Override
		protected void onCancelled()
		{
			if (dlg != null) dlg.dismiss();
			Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
			return;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (dlg != null) dlg.dismiss();

			// Any result other than RET_OK shows mex as a toast.
			if (!result.equalsIgnoreCase(Globs.RET_OK))
			{
				Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
			}

			// The adapter is rebuilt even after an error or no data, so the list is emptied; a
			// null vett still gives a count of 0.
			list_adapter = new MyHashMapAdapter(context, R.layout.ges2260_rows, vett);
			if (list_adapter != null)
			{
				list_docs.setAdapter(list_adapter);
			}
			
			return;
		}
	}
	
	private void aggiornaLista()
	{
		// Each call starts a new task with the current search text; the non-cancelable dialog
		// blocks input until the task ends.
		new SyncList().execute(txt_listdocs_ric.getText().toString());
		return;
	}
	
	// elaborazione del risultato restituito dalle activity lanciate da questa
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null)
		{
			data.getStringExtra(".lanciatoDa");
		}
		
		return;
	}
	
	/**
	 * Caches a row's TextViews by column name, so recycled rows skip findViewById.
	 */
	private static class MyViewHolder
	{
		HashMap<String, TextView> txt = new HashMap<String, TextView>();
	}
	
	public class MyHashMapAdapter extends BaseAdapter
	{
		private Context mContext;
		private LayoutInflater mLayInf = null;
		private int mLayout = 0;
		private ArrayList<MyHashMap> mData = null;
		private String[] mKeys = null;
		
		private String datecurr = null;

		public MyHashMapAdapter(Context context, int vg_id, ArrayList<MyHashMap> varData)
		{
			mContext = context;
			mLayInf = LayoutInflater.from(context);
			mLayout = vg_id;
			mData = varData;
			
			datecurr = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);
		}

		@Override
		public int getCount()
		{
			if (mData == null) {return 0;};
			
			return mData.size();
		}

		@Override
		public MyHashMap getItem(int position)
		{
			// Returns null for an empty list, and getView then leaves the row unfilled.
			if (mData == null || mData.size() == 0) {return null;}
			
			return mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MyViewHolder holder = null;
			MyHashMap riga = getItem(position);
			if (riga != null)
			{
				if (convertView == null)
				{
					convertView = mLayInf.inflate(mLayout, null);
					holder = new MyViewHolder();
					holder.txt.put("tabdoc_code", (TextView) convertView.findViewById(R.id.lbl_listdoc_code));
					holder.txt.put("tabdoc_descript", (TextView) convertView.findViewById(R.id.lbl_listdoc_desc));
					holder.txt.put("tabdoc_typedoc", (TextView) convertView.findViewById(R.id.lbl_listdoc_type));
					convertView.setTag(holder);
				}
				else
				{
					holder = (MyViewHolder) convertView.getTag();
				}
				
				// codice
				holder.txt.get("tabdoc_code").setText(riga.getString("tabdoc_code"));
				holder.txt.get("tabdoc_descript").setText(riga.getString("tabdoc_descript"));
				
				// Types 50 and up are offset by 38 into the label array, so 50 shows index 12,
				// Bonifico. Lower types index directly, so 4 shows Fattura.
				if (riga.getInt("tabdoc_typedoc").compareTo(50) >= 0) // i tipi da 50 in su seguono i documenti nell'elenco
				{
					holder.txt.get("tabdoc_typedoc").setText(GlobsMag.TABDOC_TYPEDOC_ITEMS[riga.getInt("tabdoc_typedoc") - 38]);
				}
				else
				{
					holder.txt.get("tabdoc_typedoc").setText(GlobsMag.TABDOC_TYPEDOC_ITEMS[riga.getInt("tabdoc_typedoc")]);
				}
			}
			
			return convertView;
		}
		
		public ArrayList<MyHashMap> getVettData() {return mData;}
		
		public void insertRow(int position, MyHashMap riga)
		{
			if (riga != null && !riga.isEmpty())
			{
				// An out-of-range position, such as -1 or the list size, appends the row at the
				// end. Null or empty rows are ignored.
				if (position >= 0 && position < mData.size())
				{
					mData.add(position, riga);
				}
				else
				{
					mData.add(riga);
				}
				notifyDataSetChanged();
			}
			return;
		}
		
		public void updateRow(int position, MyHashMap riga)
		{
			if (riga != null && !riga.isEmpty())
			{
				// Unlike insertRow, an out-of-range position is ignored here rather than appended.
				if (position >= 0 && position < mData.size())
				{
					mData.set(position, riga);
					notifyDataSetChanged();
					
				}
			}
			return;
		}
		
		public void deleteRow(int position)
		{
			if (position >= 0 && position < mData.size())
			{
				mData.remove(position);
				notifyDataSetChanged();
			}
			
			return;
		}
		
		public void delAllRow()
		{
			mData.clear();
			notifyDataSetChanged();
			return;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Closes the database opened in onCreate.
		if (db != null) {db.closeDatabase();}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			Log.d(getLocalClassName(), "Entrata");
		}
		else
		{
			Log.d(getLocalClassName(), "Uscita");
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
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
		getMenuInflater().inflate(R.menu.menu_backonly, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// home
			case android.R.id.home:
				// The toolbar home arrow acts as the back key, finishing the activity without
				// setting a result.
				onBackPressed();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
