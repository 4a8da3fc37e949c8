/*
 * An Android screen that lists rows of the tabcond table, narrowed by a search box, and in
 * selection mode hands a tapped row back to the calling activity. onCreate opens the local
 * Database, wires the list tap, the search key and the clear button, copies the ".ricerca" extra
 * into the search box, then loads the list. Each load runs SyncList off the UI thread; it builds
 * SQL from the search text, fetches rows through MySQL.selectQueryVett and installs a new
 * MyHashMapAdapter. When the ".typeoper" extra equals TYPEOPER_SEL, a tap runs CheckRow, which
 * calls checkClifor and on success finishes with RESULT_OK and the row.
 */
package delta.it.jcometapp.vendite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.HashMap;

public class ges3900 extends AppCompatActivity {

	/**
	 * Values compared against the ".typeoper" intent extra; a missing extra counts as
	 * TYPEOPER_VIS.
	 */
	public static int TYPEOPER_VIS = 0;
	public static int TYPEOPER_SEL = 1;

	private Context context = this;
	private Database db = null;

	/**
	 * Replaced by a new adapter each time SyncList completes, so it always reflects the latest
	 * search.
	 */
	private MyHashMapAdapter list_adp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ges3900);

    	// The database opened here stays open for the activity's lifetime and is closed in
    	// onDestroy.
    	Database.initializeInstance(this);
    	db = Database.getInstance();
    	db.openDatabase(this);

		setSupportActionBar((Toolbar)findViewById(R.id.toolbar_settings));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		ListView mylist = (ListView) findViewById(R.id.listmain_tabcond);
		mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView mylist = (ListView) findViewById(R.id.listmain_tabcond);
				MyHashMap rowsel = (MyHashMap) mylist.getItemAtPosition(position);
				if (rowsel == null)
					return;

				// The mode is read from the launching intent on every tap, so it cannot change
				// while the screen is open.
				int typevis = getIntent().getIntExtra(".typeoper", TYPEOPER_VIS);
				if (typevis == TYPEOPER_SEL) {
					new CheckRow(rowsel).execute();
				} else {
					typevis = getIntent().getIntExtra(".typeoper", TYPEOPER_VIS);
					// This switch has only a default branch, so in TYPEOPER_VIS mode a tap has no
					// effect.
					switch (typevis) 
					{
						default :
							break;
					}
				}
			}
		});

		EditText txtsearch = (EditText) findViewById(R.id.txt_tabcond_find);
		txtsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// Only the keyboard's search action reloads the list; any other action returns
				// false so the system handles it normally.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					EditText txtsearch = (EditText) findViewById(R.id.txt_tabcond_find);
					Globs.setKeyboard(ges3900.this, txtsearch, Globs.KEYB_HIDE);
					aggiornaLista();
					ret = true;
				}
				return ret;
			}
		});

		Button btn = (Button) findViewById(R.id.btn_tabcond_clear);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText txtsearch = (EditText) findViewById(R.id.txt_tabcond_find);
				txtsearch.setText("");
				Globs.setKeyboard(ges3900.this, txtsearch, Globs.KEYB_HIDE);
				aggiornaLista();
			}
		});

		// Setting the text before aggiornaLista makes the first query already use the caller's
		// filter.
		String filtro = getIntent().getStringExtra(".ricerca");
		if (filtro != null)
			txtsearch.setText(filtro);
		aggiornaLista();
	}

	private void aggiornaLista()
	{
		EditText txtsearch = (EditText) findViewById(R.id.txt_tabcond_find);
		new SyncList().execute(txtsearch.getText().toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null)
		{
			data.getStringExtra(".lanciatoDa");
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (db != null)
			db.closeDatabase();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			Log.d(getLocalClassName(), "Entrata");
		else Log.d(getLocalClassName(), "Uscita");
	}

	@Override
	public void onBackPressed()
	{
		// Back always reports RESULT_CANCELED, with ".lanciatoDa" naming this activity so the
		// caller can tell which screen returned.
		Intent i = new Intent();
    	i.putExtra(".lanciatoDa", getLocalClassName());
    	setResult(RESULT_CANCELED, i);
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
		// The toolbar up arrow goes through onBackPressed, so the caller gets the same canceled
		// result as with the back key.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on CheckRow's background thread; since it returns true unconditionally, every tapped
	 * row in selection mode is accepted.
	 */
	public boolean checkClifor(MyHashMap rowsel)
	{
		return true;
	}

	/**
	 * Adapter over the rows from SyncList; mData is null when the query returned no rows or
	 * failed, and the list then shows empty.
	 */
	public class MyHashMapAdapter extends BaseAdapter {
		private LayoutInflater mLayInf = null;
		private int mLayout = 0;
		private ArrayList<MyHashMap> mData = null;
		private Context mContext = null;
		private String [] mKeys = null;

		// Costruttore
		public MyHashMapAdapter(Context context, int layout, ArrayList<MyHashMap> data) {
			// Cache del LayoutInflate a disposizione
			mContext = context;
			mLayInf = LayoutInflater.from(mContext);
			mLayout = layout;
			mData = data;
		}

		public int getCount() {
			if (mData == null) return 0;
			return mData.size();
		}

		public MyHashMap getItem(int position) {
			// Null on a null or empty list; otherwise position must lie within 0..size-1 or
			// ArrayList.get throws.
			if ((mData == null) || (mData.size() == 0)) return null;
			return mData.get(position);
		}

		public long getItemId(int position) { return position; }

		public View getView(int position, View view, ViewGroup parent) {
			MyHashMap row = getItem(position);
			if (row == null) return view;

			MyViewHolder holder;
			// New rows are inflated once and their TextView is cached in a MyViewHolder tag, so
			// recycled rows skip findViewById.
			if (view == null) // Inflate della riga solamente quando necessario ...
			{
				view = mLayInf.inflate(mLayout, null);
				holder = new MyViewHolder();
				// Riferimento a tutti i TextView
				holder.txt.put("tabcond_nome", (TextView) view.findViewById(R.id.lbl_tabcond_ragsoc));
				view.setTag(holder);
			}
			else holder = (MyViewHolder) view.getTag(); // ...altrimenti li recupera dal ViewHolder

			TextView lbl = holder.txt.get("tabcond_nome");
			// Surname and first name joined by one space, e.g. cognome "A" and nome "B" give "A
			// B".
			lbl.setText(row.getString("tabcond_cognome") + " " + row.getString("tabcond_nome"));

			return view;
		}

		public ArrayList<MyHashMap> getVettData() { return mData; }
		/**
		 * Null or empty rows are ignored; a position outside 0..size-1 appends, so with 3 rows
		 * both position 3 and position -1 add at the end.
		 */
		public void insertRow(int position, MyHashMap row) {
			if ((row != null) && (!row.isEmpty())) {
				if ((position >= 0) && (position < mData.size()))
					mData.add(position, row);
				else mData.add(row);

				notifyDataSetChanged();
			}
		}
		/**
		 * Unlike insertRow, an out-of-range position is silently ignored rather than appended.
		 */
		public void updateRow(int position, MyHashMap row) {
			if ((row != null) && (!row.isEmpty())) {
				if ((position >= 0) && (position < mData.size())) {
					mData.set(position, row);
					notifyDataSetChanged();
				}
			}
		}
		public void deleteRow(int position) {
			if ((position >= 0) && (position < mData.size())) {
				mData.remove(position);
				notifyDataSetChanged();
			}
		}
		public void delAllRow () {
			mData.clear();
			notifyDataSetChanged();
		}
	}
	private static class MyViewHolder {
		HashMap<String, TextView> txt;
		MyViewHolder() { txt = new HashMap<String, TextView>(); }
	}

	private class SyncList extends AsyncTask<String, String, String>
	{
		private ProgressDialog dlg = null;
		private String err = null;
		private String mex = null;
		/**
		 * Rebuilt from scratch in doInBackground on each run, so a cleared search drops the
		 * earlier filter.
		 */
		private String where = Globs.DEF_STRING;
		private ArrayList<MyHashMap> vett = null;

		public SyncList() 
		{
			// The dialog is built in the constructor, so SyncList must be created on the UI
			// thread; the negative button calls cancel(true), which interrupts the background work
			// and routes completion to onCancelled instead of onPostExecute.
			dlg = new ProgressDialog(context); 
			dlg.setTitle("Attendere..."); 
			dlg.setMessage("Aggiornamento lista...");
			dlg.setIndeterminate(true);
			// Not cancelable, so the back key cannot hide the dialog; only the button above stops
			// the load.
			dlg.setCancelable(false);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() 
	        {
	            @Override
				public void onClick(DialogInterface dialog, int which) 
	            {
	            	SyncList.this.cancel(true);
	            	dialog.dismiss();
	            }
	         });
			Window w = dlg.getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dlg.show();
		}
		
		@Override
		protected String doInBackground(String... param) 
		{
			String ret = Globs.RET_OK; // Per il momento ok
			String lastfil = Globs.DEF_STRING;
			if ((param != null) && (param.length > 0))
				lastfil = param[0];
			
			where = Globs.DEF_STRING;
			// Backslashes are doubled before quotes so the added quotes are not escaped again: a
			// search of O'B becomes O''B and matches any row whose code, first name or surname
			// contains it.
			if (!Globs.checkNullEmpty(lastfil)) {
				// escape del testo di ricerca prima di inserirlo nella query
				lastfil = lastfil.replace("\\", "\\\\").replace("'", "''");
				where = where.concat(" @AND (tabcond_code LIKE '%" + lastfil + "%' OR tabcond_nome LIKE '%" + lastfil + "%' OR tabcond_cognome LIKE '%" + lastfil + "%')");
			}
			// The first "@AND" becomes WHERE and any others AND, e.g. " WHERE (tabcond_code LIKE
			// '%x%' OR ...)"; with an empty filter no WHERE is added and all rows are read, sorted
			// by surname then first name.
			String sql = "SELECT * FROM tabcond" + (where.isEmpty() ? where : where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND")) + " ORDER BY tabcond_cognome ASC,tabcond_nome ASC";
			// A row cap is added only when MySQL.QUERY_LIMIT is positive; zero or less means no
			// limit.
			if(MySQL.QUERY_LIMIT > 0) sql = sql.concat(" LIMIT " + MySQL.QUERY_LIMIT);

			vett = MySQL.selectQueryVett(Database.DBAZI_NAME, sql);
			// An error is signalled by a first row holding "errmex"; an empty or null result sets
			// vett to null but keeps RET_OK, so no message is shown and the list just empties.
			if ((vett == null) || (vett.isEmpty()) || (vett.get(0).containsKey("errmex")))
			{
				if ((vett != null) && (!vett.isEmpty()) && (vett.get(0).containsKey("errmex")))
				{
					mex = vett.get(0).getString("errmex");
					ret = Globs.RET_ERROR; // Errore
				}
				vett = null;
			}
			
			return ret;
		}

		@Override
		protected void onProgressUpdate(String... progress) 
		{
			// Expects a tag and a text, at least two values; only the "POPMEX" tag changes the
			// dialog message.
			String tag = progress[0];
			String mex = progress[1];

			if (tag.equalsIgnoreCase("POPMEX"))
				dlg.setMessage(mex);
		}
		
		@Override
		protected void onCancelled()
		{
			// Runs instead of onPostExecute, so the adapter is not replaced and the previous list
			// stays visible.
			if (dlg != null) dlg.dismiss();
			Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
		}
		// per evitare di ritornare mediante il return del doInBackground null e' stato usato un oggetto vett null per gestire l'errore
		@Override
		protected void onPostExecute(String result)
		{
			if (dlg != null) dlg.dismiss();
			// On RET_ERROR the toast shows the "errmex" text stored in mex.
			if (!result.equalsIgnoreCase(Globs.RET_OK))
				Toast.makeText(context, mex, Toast.LENGTH_LONG).show();

			// Built even when vett is null, so a failed or empty query clears the list rather than
			// leaving stale rows.
			list_adp = new MyHashMapAdapter(context, R.layout.ges3900_rows, vett);
			if (list_adp != null)
			{
				ListView mylist = (ListView) findViewById(R.id.listmain_tabcond);
				mylist.setAdapter(list_adp);
			}
		}
	}

	private class CheckRow extends AsyncTask<String, String, String> 
	{
		private ProgressDialog dlg = null;
		private String err = null, mex = null;
		private MyHashMap rowsel = null;
		
		public CheckRow(MyHashMap rowsel) 
		{
			this.rowsel = rowsel;
			
			dlg = new ProgressDialog(context); 
			dlg.setTitle("Attendere..."); 
			dlg.setMessage("Controllo soggetto...");
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() 
	        {
	            @Override
				public void onClick(DialogInterface dialog, int which) 
	            {
	            	CheckRow.this.cancel(true);
	            	dialog.dismiss();
	            }
	         });
			Window pw = dlg.getWindow();
			pw.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			if (dlg != null) dlg.show();
		}

		@Override
		protected String doInBackground(String... arg0) 
		{
			String ret = Globs.RET_OK;

			// checkClifor runs here, off the UI thread, so it may do blocking work.
			if(!checkClifor(rowsel)) ret = Globs.RET_ERROR;

			return ret;
		}

		@Override
		protected void onProgressUpdate(String... progress) 
		{
			String tag = progress[0];
			String mex = progress[1];
			
			if (tag.equalsIgnoreCase("POPMEX"))
				dlg.setMessage(mex);
		}
		
		@Override
		protected void onCancelled() 
		{
			if (dlg != null) dlg.dismiss();
			Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected void onPostExecute(String ret) 
		{
			if (dlg != null) dlg.dismiss();
			// Only success returns the row; RET_ERROR closes the dialog and leaves the screen open
			// with no message.
			if (ret.equalsIgnoreCase(Globs.RET_OK)) {
				Intent i = new Intent();
				i.putExtra(".lanciatoDa", getLocalClassName());
				// The caller reads the chosen row from ".rowsel" and the source screen from
				// ".lanciatoDa".
				i.putExtra(".rowsel", rowsel);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}
}
