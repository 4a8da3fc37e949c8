/*
 * Shows a searchable list of coordi rows fetched through a remote MySQL API and, in selection
 * mode, returns the tapped row to the caller. onCreate opens the local Database, checks that
 * settings row 1 exists, wires the toolbar, list and search box, seeds the search text from the
 * ".ricerca" extra and calls aggiornaLista. aggiornaLista starts SyncList, which builds a WHERE
 * clause from gl.fixkeys, the ".fixkeys" extra, a fixed coordi_type filter and the search text,
 * runs the query, and installs a new MyHashMapAdapter over the result. When the ".typeoper" extra
 * is TYPEOPER_SEL, a tap runs SelRow, which may record the choice in the parapps table over HTTP
 * and then finishes with the row as its result.
 */
package delta.it.jcometapp.utility;

import android.annotation.SuppressLint;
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
import delta.it.jcometapp.globs.HTTP;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class uti0580 extends AppCompatActivity {

	/**
	 * Values compared with the ".typeoper" extra; TYPEOPER_GES is the default when the extra is
	 * absent.
	 */
	public static int TYPEOPER_SEL = 1;
	public static int TYPEOPER_GES = 0;
	
    /**
     * Held so the anonymous listeners and the inner tasks can reach the activity as a Context.
     */
    private Context       context = this;
	private Database      db      = null;
	/**
	 * Launch descriptor from the ".gl" extra; it may be null, and SyncList then replaces it with a
	 * new Gest_Lancio named after this class.
	 */
	private Gest_Lancio gl = null;
	
	private EditText    txt_listlayout_ric = null;
	private ListView    list_layout = null;
	private MyHashMapAdapter list_adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.uti0580);

		
		// The database opened here is closed in onDestroy, which also runs when onCreate calls
		// finish below.
		Database.initializeInstance(this);
		db = Database.getInstance();
		db.openDatabase(this);
		gl = (Gest_Lancio)getIntent().getSerializableExtra(".gl");

    	
		// Settings row _id = 1 must exist; without it the activity shows a toast and finishes, and
		// the return skips the whole UI setup.
		Cursor c = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
		if(c == null || !c.moveToFirst()) {
			if(c != null)
				c.close();
			Toast.makeText(context, "Impostazioni applicazione non valide!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		c.close();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
		setSupportActionBar(toolbar);

		// The title comes from gl.progra's progra_descript only when a launch descriptor was
		// passed.
		if(gl != null)
			getSupportActionBar().setTitle(gl.progra.getString("progra_descript"));

		// The Up arrow arrives as android.R.id.home and is routed to onBackPressed in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		
		list_layout = (ListView) findViewById(R.id.listmain_layout);
		list_layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// getItemAtPosition goes through the adapter's getItem, which returns null when
				// the list has no data.
				MyHashMap row = (MyHashMap) list_layout.getItemAtPosition(position);
				if(row == null)
					return;
				
				// In selection mode the tap runs SelRow, which closes this activity with the row
				// as its result.
				if(getIntent().getIntExtra(".typeoper", TYPEOPER_GES) == TYPEOPER_SEL){
					SelRow sr = new SelRow(row);
					sr.execute();
				}
				else {
					if(getIntent().getIntExtra(".typeoper", TYPEOPER_GES) == TYPEOPER_GES) {
					}
				}
		  }
		});
		list_layout.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				MyHashMap selrow = (MyHashMap) list_layout.getItemAtPosition(position);
				if(selrow == null)
					return true;
				
				// Extras for PopMenuActivity: three-slot lock, img and desc arrays, of which lock
				// is all zeros and only slot 0 of img and desc is set, plus a two-value dim of 450
				// and 450.
				int[] lock = new int[3];
				for(int i = 0; i < lock.length; i++)
					lock[i] = 0;
				
				int[] dim = new int[2];
				dim[0] = 450;
				dim[1] = 450;
				
				int[] img = new int[3];
				img[0] = R.drawable.ic_undo_black_24dp;
				
				String[] desc = new String[3];
				desc[0] = "Nessuna operazionee";
				
				Intent intent = new Intent(context, PopMenuActivity.class);
				intent.putExtra(".lanciatoDa", uti0580.this.getLocalClassName());
				// The popup title puts the row's code and description on two lines.
				intent.putExtra(".tit", "Riga: " + selrow.getString("coordi_code") + "\n" + selrow.getString("coordi_descript"));
				intent.putExtra(".htit", 100);
				intent.putExtra(".hline", 100);
				intent.putExtra(".lock", lock);
				intent.putExtra(".dim", dim);
				intent.putExtra(".img", img);
				intent.putExtra(".desc", desc);
	    		intent.putExtra(".selItem", position);
	    		
	    		// Request code 0; the reply arrives in onActivityResult.
	    		uti0580.this.startActivityForResult(intent, 0);
				Log.i(uti0580.this.getLocalClassName(), "Lancio PopMenuActivity");

				return true;
			}
		});
				
		txt_listlayout_ric = (EditText) findViewById(R.id.txt_listlayout_ric);
		txt_listlayout_ric.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// Only the keyboard's search action refreshes the list; other actions return false
		    	// so the default handling still runs.
		    	if(actionId == EditorInfo.IME_ACTION_SEARCH) {
		    		Globs.setKeyboard(uti0580.this, txt_listlayout_ric, Globs.KEYB_HIDE);
		    		aggiornaLista();
		            return true;
		        }
		        return false;
		    }
		});
		
		Button btn_listlayout_clear = (Button) findViewById(R.id.btn_listlayout_clear);
		btn_listlayout_clear.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Resets the search text to Globs.DEF_STRING so the reload lists rows without the
				// text filter.
				txt_listlayout_ric.setText(Globs.DEF_STRING);
				Globs.setKeyboard(uti0580.this, txt_listlayout_ric, Globs.KEYB_HIDE);
				aggiornaLista();
			}
		});
		
		// The ".ricerca" extra fills the search box before the first load, so the initial list is
		// already filtered.
		String ricerca = getIntent().getStringExtra(".ricerca");
		if(ricerca != null)
			txt_listlayout_ric.setText(ricerca);
		
    	aggiornaLista();
	}

	/**
	 * Background step for a picked row: it may write the pick to parapps, then returns the row to
	 * the caller. The negative button calls cancel(true), so onCancelled runs instead of
	 * onPostExecute and the activity stays open.
	 */
	private class SelRow extends AsyncTask <String, String, String> {
		
		private ProgressDialog dlg;
		private MyHashMap selrow = null;
		private String mex = null;

		public SelRow(MyHashMap selrow) {
			this.selrow = selrow;
			dlg = new ProgressDialog(context);
			dlg.setTitle("Attendere...");
			dlg.setMessage("Elaborazione dati...");
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione",
									new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
					dialog.dismiss();
				}
			});            	    			
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			dlg.show();
		}
	
		protected String doInBackground(String ... param) {
			// doInBackground returns Globs.RET_OK on every path, so onPostExecute always takes the
			// branch that sets the result and finishes.
			String ret = Globs.RET_OK;
 
			String typelink = (String)getIntent().getStringExtra(".lanciatoDa");
			// With no ".lanciatoDa" extra the parapps write is skipped, but the row is still
			// returned.
			if(Globs.checkNullEmpty(typelink))
				return Globs.RET_OK;
			
			// The ".setparapps" extra defaults to true, so the write happens unless the caller
			// turns it off.
			if(getIntent().getBooleanExtra(".setparapps", true)) {
				// Writes the user's utenti_name, the caller name and the row's coordi_code; each
				// value passes through sqlLiteral, and MySQL REPLACE overwrites a row with the
				// same unique key instead of failing.
				String query = "REPLACE INTO parapps"
								+ " (parapps_utente"
								+ ",parapps_applic"
								+ ",parapps_layout"
								+ ") VALUES ('"
								+ sqlLiteral(Globs.UTENTE.getString("utenti_name"))
								+ "','" + sqlLiteral(typelink)
								+ "', '" + sqlLiteral(selrow.getString("coordi_code"))
								+ "');";
	
				try {
			        try {
						// The whole query is URL-encoded with MySQL.charset so it travels as one
						// form value; if encoding fails, the unencoded query is sent.
						query = URLEncoder.encode(query, MySQL.charset);
					} catch (UnsupportedEncodingException e) {
						Log.e("HTTP", "Errore URLEncoder = " + e);
					}
	
					// Form body with action, dbname and query posted to the API; any exception is
					// only logged, so a failed write does not block returning the selection.
					StringBuffer vars = new StringBuffer();
					vars.append("action=replace&");
					vars.append("dbname=" + Database.DBGEN_NAME + "&");
					vars.append("query=" + query);
					HTTP.POST(Globs.MYSQLAPI_HOST + Globs.MYSQLAPI_ENDPOINT, vars.toString());
				} catch (Exception e) {
					Log.e("HTTP", "Errore = " + e);
				}
			}

			return ret;
		}

		/**
		 * Progress comes as a tag and text pair; only the POPMEX tag replaces the dialog message.
		 */
		protected void onProgressUpdate(String... progress) {
			String ind = progress[0];
			String txt = progress[1];
			if(ind.equalsIgnoreCase("POPMEX"))
				dlg.setMessage(txt);
		}

		protected void onCancelled() {
			if(dlg != null)
				dlg.dismiss();
			Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
		} 
		
		protected void onPostExecute(String ret) {

			if(dlg != null)
				dlg.dismiss();
			
			if(!ret.equalsIgnoreCase(Globs.RET_OK)) {
				Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
			}
			else {
				Intent i = new Intent();
				// The caller gets this class's simple name under ".lanciatoDa" and the tapped row
				// under ".selrow".
				i.putExtra(".lanciatoDa", context.getClass().getSimpleName());
				i.putExtra(".selrow", selrow);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}	

	/**
	 * Doubles backslashes and single quotes for use inside a quoted SQL literal, e.g. O'Re\x
	 * becomes O''Re\\x; null returns null, which string concatenation turns into the text null.
	 */
	private static String sqlLiteral(String value) {
		if(value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Each call starts a new SyncList with the current search box text as its only parameter.
	 */
	private void aggiornaLista() {
		SyncList sl = new SyncList();
		sl.execute(txt_listlayout_ric.getText().toString());
	}
	
	/**
	 * Loads the list in the background behind a modal dialog whose negative button cancels the
	 * task.
	 */
	private class SyncList extends AsyncTask <String, String, String> {
		
		private ProgressDialog dlg = null;
	    private String err = null;
	    private String mex = null;
	    private ArrayList<MyHashMap> vett = null;
	    private String where = Globs.DEF_STRING;
	    
		public SyncList() {
			dlg = new ProgressDialog(context);
			dlg.setTitle("Attendere...");
			dlg.setMessage("Aggiornamento lista...");
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione",
									new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
					dialog.dismiss();
				}
			});            	    			
			// Keeps the screen on while the dialog is up, so the device does not sleep during a
			// long query.
			dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			dlg.show();
		}
	
		protected String doInBackground(String ... param) {
			String ret = Globs.RET_OK;

			// From here on gl is never null, so the fixkeys check below depends only on
			// gl.fixkeys.
			if(gl == null)
				gl = new Gest_Lancio(context.getClass().getSimpleName());
			
			// Le condizioni usano il segnaposto "@AND", sostituito poi da WHERE/AND
			String where = Globs.DEF_STRING;
			// Each String[] in each entry's list adds one condition; e.g. key coordi_code with
			// operator = and value A1 adds " @AND coordi_code = 'A1'". Only the value is escaped;
			// the key and operator go in as they are.
			if(gl != null && gl.fixkeys != null) {
				for (Map.Entry entry : gl.fixkeys.entrySet()) {
				    final ArrayList<?> list = (ArrayList<?>) entry.getValue();
				    for(int i = 0; i < list.size(); i++) {
				    	where = where.concat(" @AND " + (String) entry.getKey() + " "
				    			+ ((String[])list.get(i))[Gest_Lancio.PAR_OPER] + " '"
				    			+ sqlLiteral(((String[])list.get(i))[Gest_Lancio.PAR_VALUE]) + "'");
				    }
				}
			}
			
			// The ".fixkeys" extra is appended as it is, so it must carry its own leading " @AND"
			// placeholders and valid SQL.
			String fixkeys = (String) getIntent().getStringExtra(".fixkeys");
			if(!Globs.checkNullEmpty(fixkeys))
				where = where.concat(fixkeys);

			where = where.concat(" @AND coordi_type = 0");			
			
			// Queries the DBGEN_NAME database unless the ".dbname" extra names another.
			String dbname = Database.DBGEN_NAME;
			if(!Globs.checkNullEmpty(getIntent().getStringExtra(".dbname")))
				dbname = getIntent().getStringExtra(".dbname");
			
			String ricerca = Globs.DEF_STRING;
			if(param != null && param.length > 0)
				ricerca = param[0];
			
			// The search text is escaped like sqlLiteral and wrapped in % so it matches any
			// substring of the code or the description.
			if(!Globs.checkNullEmpty(ricerca)) {
				String ric = ricerca.replace("\\", "\\\\").replace("'", "''");
				where = where.concat(" @AND (coordi_code LIKE '%" + ric + "%'"
						  + " OR coordi_descript LIKE '%" + ric + "%'"
						  + ")");
			}
			
			// where always holds at least the coordi_type condition, so the first @AND becomes
			// WHERE and the rest become AND; e.g. " @AND coordi_type = 0 @AND (coordi_code LIKE
			// '%x%' ...)" turns into " WHERE coordi_type = 0 AND (coordi_code LIKE '%x%' ...)".
			String query = "SELECT * FROM coordi"
							+ (!where.isEmpty() ? (where.replaceFirst("@AND", "WHERE")).replaceAll("@AND", "AND") : where)
							+ " ORDER BY coordi_code ASC";

			// A LIMIT is added only when MySQL.QUERY_LIMIT is positive.
			if(MySQL.QUERY_LIMIT > 0)
				query = query.concat(" LIMIT " + MySQL.QUERY_LIMIT);
			
			// A null or empty result means no data; an error comes back as a first row holding
			// "errmex", whose text is shown while the list is emptied.
			vett = MySQL.selectQueryVett(dbname, query);
			if(vett == null || vett.isEmpty()) {
				mex = "Nessun dato!";
				ret =  Globs.RET_NODATA;
				return ret;
			}
			if(vett.get(0).containsKey("errmex")) {
				mex = vett.get(0).getString("errmex");
				vett.clear();
				ret = Globs.RET_ERROR;
				return ret;
			}
			
			return ret;
		}

		protected void onProgressUpdate(String... progress) {
			String ind = progress[0];
			String txt = progress[1];
			if(ind.equalsIgnoreCase("POPMEX"))
				dlg.setMessage(txt);
		}

		protected void onCancelled() {
			if(dlg != null)
				dlg.dismiss();
			Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
		} 
		
		protected void onPostExecute(String ret) {

			if(dlg != null)
				dlg.dismiss();
			
			if(!ret.equalsIgnoreCase(Globs.RET_OK))
				Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
		
			// The adapter is rebuilt on every outcome, and since its getCount treats a null list
			// as 0, no data or an error leaves the list empty.
			list_adapter = new MyHashMapAdapter(context,
										R.layout.uti0580_rows,
										vett);

			if(list_adapter != null)
				list_layout.setAdapter(list_adapter);
		}
	}	
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(data != null) {
			String lanciatoDa = (String) data.getStringExtra(".lanciatoDa");
		}
	}

    /**
     * Closes the database opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(db != null) {
        	db.closeDatabase();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Logs focus gain and loss under the class name.
    	if (hasFocus)
        	Log.d(getLocalClassName(), "Entrata");
    	else
        	Log.d(getLocalClassName(), "Uscita");
    }

    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
	protected void onResume() {
    	super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflates the menu_backonly menu resource.
    	getMenuInflater().inflate(R.menu.menu_backonly, menu);
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) {
			case android.R.id.home:
		        // Leaves without calling setResult, so a caller waiting for a result gets
		        // RESULT_CANCELED.
		        onBackPressed();
				return true;
    	}

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Caches each row's TextViews by column key so recycled rows skip findViewById.
	 */
	private static class MyViewHolder {
		HashMap<String, TextView> txt = new HashMap<String, TextView>();
	}

	/**
	 * Adapter over the result list; it keeps the same list object, so insertRow, updateRow,
	 * deleteRow and delAllRow change that list directly and then refresh the view.
	 */
	public class MyHashMapAdapter extends BaseAdapter {
		
		private LayoutInflater   mLayInf  = null;
	    private int              mLayout  = 0;
	    private ArrayList<MyHashMap> mData  = null;
	    private String[]         mKeys    = null;
	    private String           datecurr = null;
		private Context          mContext = null;
		
		public MyHashMapAdapter(Context _context, int layout, ArrayList<MyHashMap> data) {
			
	        mContext = _context;
	        mLayInf = LayoutInflater.from(mContext);
	        mLayout = layout;
	        mData = data;
			datecurr = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);
		}
		 
		@Override
		public int getCount() {
			return (mData == null ? 0 : mData.size());
		}
		
		@Override
		public MyHashMap getItem(int position) {
	        // Returns null only for a null or empty list; a position out of range on a non-empty
	        // list throws from ArrayList.get.
	        return (mData == null || mData.size() == 0 ? null : mData.get(position));
		}
	 
		@Override
		public long getItemId(int position) {
	        return position;
		}
	 
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			
            View holderView = convertView;
            MyHashMap  rowData = getItem(position);
            // With no row data the recycled view is returned untouched.
            if(rowData == null)
                return holderView;

            MyViewHolder holder = null;

            final String tp1 = "coordi_code";
            final String tp2 = "coordi_descript";

            // Views are inflated only when none is recycled; the holder is stored in the tag and
            // fetched back on reuse.
            if (holderView == null) {
		        holderView = mLayInf.inflate(mLayout, null);

                holder = new MyViewHolder();
                holder.txt.put(tp1, (TextView) holderView.findViewById(R.id.lbl_listlayout_code));
                holder.txt.put(tp2, (TextView) holderView.findViewById(R.id.lbl_listlayout_desc));

                holderView.setTag(holder);
            }
            else
                holder = (MyViewHolder) holderView.getTag();

            holder.txt.get(tp1).setText(rowData.getString(tp1));
            holder.txt.get(tp2).setText(rowData.getString(tp2));

            return holderView;
		}
		
		public ArrayList<MyHashMap> getVettData() {
			return mData;
		}
		
		/**
		 * A null or empty row is ignored; a position outside 0 to size-1 appends at the end, e.g.
		 * with three rows, position 3 or -1 appends as the fourth row.
		 */
		public void insertRow(int position, MyHashMap row) {
			
			if(row == null || row.isEmpty())
				return;

			//Inserisce un elemento nella posizione specificata
			if(position >= 0 && position < mData.size())
				mData.add(position, row);
			else
				mData.add(row);
			
			notifyDataSetChanged();					
		}
		
		/**
		 * A null or empty row or a position outside 0 to size-1 leaves the list unchanged.
		 */
		public void updateRow(int position, MyHashMap row) {
			if(row == null || row.isEmpty())
				return;
			
			// Controllo che la posizione indicata sia ammissibile.
			if(position < 0 || position >= mData.size())
				return;
			
			//Sostituisce l'elemento nella posizione specificata
			mData.set(position, row);
			
			notifyDataSetChanged();					
		}
		
		/**
		 * Removes a row only when the position is valid; otherwise nothing changes.
		 */
		public void deleteRow(int position) {
			
			// Controllo che la posizione sia ammissibile.
			if(position >= 0 && position < mData.size()) {
				mData.remove(position);
				notifyDataSetChanged();					
			}
		}
		
		/**
		 * Clears the shared list itself, not a copy.
		 */
		public void delAllRow() {
			mData.clear();
			notifyDataSetChanged();					
		}

	}
	
}
