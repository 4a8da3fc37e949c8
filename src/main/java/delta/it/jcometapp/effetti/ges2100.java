/*
 * Shows a searchable list of rows from the banchecc table of the company database, with
 * description and IBAN. It either lets a caller pick one row or just lets the user browse.
 * onCreate checks the local settings row and wires the list, search box and clear button, then
 * calls aggiornaLista. aggiornaLista starts a SyncList task, which builds the SELECT from fixed
 * keys and the search text, runs it off the UI thread, and installs a fresh MyHashMapAdapter. A
 * tap returns the row to the caller in selection mode. A long tap opens PopMenuActivity for that
 * row.
 */
package delta.it.jcometapp.effetti;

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

public class ges2100 extends AppCompatActivity {

    /**
     * Values read from the ".typeoper" extra. TYPEOPER_GES has no initializer, so it is 0 and is
     * the mode used when the extra is absent.
     */
    public static int TYPEOPER_SEL = 1;
    public static int TYPEOPER_GES;
    //
    private Context context = this;
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private Database db = null;
    //
    private Gest_Lancio gl = null;
    //
    private EditText txt_ricerca = null;
    private ListView listview = null;
    //
    private MyHashMapAdapter list_adapter = null;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.ges2100);
        //
        // Inizializzo il database
        Database.initializeInstance (this);
        //
        // Prendo l'istanza del database
        db = Database.getInstance ();
        // The local database is opened before the settings query, and onDestroy closes it,
        // including when onCreate finishes early.
        db.openDatabase (this);
        //
        gl = (Gest_Lancio) getIntent ().getSerializableExtra (".gl");
        //
        Cursor c = db.getDb ().rawQuery ("SELECT * FROM settings WHERE _id = 1", null);

        // The settings row with _id 1 must exist. Without it the activity shows a toast and closes
        // before any view is wired.
        if (c == null || !c.moveToFirst ()) {
            if (c != null) c.close ();
            Toast.makeText (context, "Impostazioni applicazione non valide!", Toast.LENGTH_LONG).show ();
            finish ();
            return;
        }
        c.close ();
        //
        Toolbar toolbar = findViewById (R.id.toolbar_settings);
        setSupportActionBar (toolbar);
        //
        if (gl != null) {
            // The title comes from the program description only when a Gest_Lancio was passed in;
            // otherwise the layout's title stays.
            getSupportActionBar ().setTitle (gl.progra.getString ("progra_descript"));
        }
        //
        getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
        getSupportActionBar ().setDisplayShowHomeEnabled (true);
        //
        listview = findViewById (R.id.listmain_bcc);
        // With ".typeoper" 1 the first branch returns the row, and with 2 the second does the
        // same. With no extra, or with 0, the mode is TYPEOPER_GES and a tap does nothing. The
        // caller receives the row as ".selrow" and the program code as ".lanciatoDa".
        listview.setOnItemClickListener (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick (AdapterView<?> parent, final View view, int position, long id) {
                MyHashMap selrow = (MyHashMap) listview.getItemAtPosition (position);
                //
                if (selrow == null) return;
                //
                if (getIntent ().getIntExtra (".typeoper", TYPEOPER_GES) == TYPEOPER_SEL) {
                    Intent intent = new Intent ();
                    intent.putExtra (".lanciatoDa", gl.progra.getString ("progra_applic"));
                    intent.putExtra (".selrow", selrow);
                    ges2100.this.setResult (RESULT_OK, intent);
                    ges2100.this.finish ();
                } else if (getIntent ().getIntExtra (".typeoper", TYPEOPER_GES) != TYPEOPER_GES) {
                    Intent intent = new Intent ();
                    intent.putExtra (".lanciatoDa", gl.progra.getString ("progra_applic"));
                    intent.putExtra (".selrow", selrow);
                    ges2100.this.setResult (RESULT_OK, intent);
                    ges2100.this.finish ();
                }
                //
                return;
            }
        });
        // Opens PopMenuActivity for the pressed row with request code 0. Returning true stops the
        // long press from also counting as a tap.
        listview.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener () {
            @Override
            public boolean onItemLongClick (final AdapterView<?> parent, final View view, int position, final long id) {
                MyHashMap selrow = (MyHashMap) listview.getItemAtPosition (position);
                //
                if (selrow == null)
                    return true;
                //
                int[] menulock = new int[3];
                int[] menuimg = new int[3];
                String[] menudesc = new String[3];
                //
                int[] menudim = new int[2];
                // Width and height sent to the menu as ".dim".
                menudim[0] = 450;
                menudim[1] = 450;
                //
                menuimg[0] = R.drawable.ic_undo_black_24dp;
                menudesc[0] = "Nessuna operazionee";
                menulock[0] = 0;
                //
                Intent intent = new Intent (context, PopMenuActivity.class);
                intent.putExtra (".lanciatoDa", ges2100.this.getLocalClassName ());
                intent.putExtra (".tit", "Selezionato: " + selrow.getString ("banchecc_descript"));
                intent.putExtra (".htit", 100);
                intent.putExtra (".hline", 100);
                intent.putExtra (".lock", menulock);
                intent.putExtra (".dim", menudim);
                intent.putExtra (".img", menuimg);
                intent.putExtra (".desc", menudesc);
                intent.putExtra (".selItem", position);
                startActivityForResult (intent, 0);
                //
                Log.i (ges2100.this.getLocalClassName (), "Lancio PopMenuActivity");
                //
                return true;
            }
        });
        //
        txt_ricerca = findViewById (R.id.txt_listbcc_ric);
        //
        txt_ricerca.setOnEditorActionListener (new TextView.OnEditorActionListener () {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action reloads the list. Returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Globs.setKeyboard (ges2100.this, txt_ricerca, Globs.KEYB_HIDE);
                    aggiornaLista ();
                    return true;
                }
                return false;
            }
        });
        //
        Button btn_clear = findViewById (R.id.btn_listbcc_clear);
        //
        btn_clear.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // Clearing the text and reloading drops the LIKE filter, so the list returns to
                // all rows that match the fixed keys.
                txt_ricerca.setText (Globs.DEF_STRING);
                Globs.setKeyboard (ges2100.this, txt_ricerca, Globs.KEYB_HIDE);
                aggiornaLista ();
            }
        });
        //
        String ricerca_auto = getIntent ().getStringExtra (".ricerca");
        //
        if (ricerca_auto != null) {
            // A ".ricerca" extra pre-fills the box, so the first load in onCreate is already
            // filtered.
            txt_ricerca.setText (ricerca_auto);
        }
        //
        aggiornaLista ();
    }

    /**
     * A new task is created on each call because an AsyncTask instance can be executed only once.
     * The search text is read here on the UI thread and passed as params[0].
     */
    private void aggiornaLista () {
        new SyncList ().execute (txt_ricerca.getText ().toString ());
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The popup menu's result arrives here with request code 0.
        if (data != null) {
            String applic = data.getStringExtra (".lanciatoDa");
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        // Pairs with openDatabase in onCreate.
        if (db != null) db.closeDatabase ();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged (hasFocus);
        if (hasFocus) {
            Log.d (this.getLocalClassName (), "Entrata");
        } else {
            Log.d (this.getLocalClassName (), "Uscita");
        }
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    }

    @Override
    protected void onResume () {
        super.onResume ();
    }

    @Override
    protected void onPause () {
        super.onPause ();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate (R.menu.menu_backonly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId ();

        // The toolbar's up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed ();
            return true;
        }
        //
        return super.onOptionsItemSelected (item);
    }

    /**
     * Shows a non-cancelable progress dialog while the query runs, then swaps the list adapter on
     * the UI thread. mex holds the text shown when the result is not RET_OK, and vett holds the
     * rows handed to the adapter.
     */
    private class SyncList extends AsyncTask<String, String, String> {

        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String where = Globs.DEF_STRING;
        private ArrayList<MyHashMap> vett = null;

        public SyncList () {
            dlg = new ProgressDialog (context);
            dlg.setTitle ("Attendere...");
            dlg.setMessage ("Aggiornamento lista...");
            dlg.setIndeterminate (true);
            dlg.setCancelable (false);
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the list
            // keeps its previous content.
            dlg.setButton (DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener () {
                public void onClick (DialogInterface dialog, int which) {
                    cancel (true);
                    dialog.dismiss ();
                }
            });
            // Keeps the screen on while the dialog is shown.
            dlg.getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        protected void onPreExecute () {
            super.onPreExecute ();
            dlg.show ();
        }

        protected String doInBackground (String... params) {
            //
            String ret = Globs.RET_OK;
            //
            if (gl == null) {
                gl = new Gest_Lancio (context.getClass ().getSimpleName ());
            }
            //
            String sql = Globs.DEF_STRING;
            //
            if (gl != null && gl.fixkeys != null) {
                // Each fixkeys entry maps a column name to a list of String[] pairs, each with an
                // operator and a value at the Gest_Lancio index constants.
                for (Map.Entry<String, Object> entry : gl.fixkeys.entrySet ()) {
                    ArrayList<String[]> vals = (ArrayList<String[]>) entry.getValue ();
                    //
                    for (int i = 0; i < vals.size (); i++) {
                        String val = vals.get (i)[Gest_Lancio.PAR_VALUE];
                        if (val != null) {
                            // Backslashes are doubled before quotes are escaped, so O'Neil becomes
                            // O\'Neil. In the reverse order the added backslash would be doubled
                            // too, giving O\\'Neil, and the quote would end the literal.
                            val = val.replace ("\\", "\\\\").replace ("'", "\\'");
                        }
                        // For example, key banchecc_code with operator = and value 7 gives " @AND
                        // banchecc_code = '7'". A null value ends up as the text null inside the
                        // quotes.
                        sql = sql.concat (" @AND " + entry.getKey () + " " + vals.get (i)[Gest_Lancio.PAR_OPER] + " '" + val + "'");
                    }
                }
            }
            //
            if (!Globs.checkNullEmpty (getIntent ().getStringExtra (".fixkeys"))) {
                // This extra is appended as given, so it must bring its own " @AND " markers to be
                // turned into WHERE or AND.
                sql = sql.concat (getIntent ().getStringExtra (".fixkeys"));
            }
            //
            String key = Globs.DEF_STRING;
            //
            if (params != null && params.length > 0) {
                key = params[0];
            }
            //
            if (!Globs.checkNullEmpty (key)) {
                // Escape backslashes and quotes of the search text inside the SQL literal
                key = key.replace ("\\", "\\\\").replace ("'", "\\'");
                // With key "ab" and no fixed keys the query becomes SELECT * FROM banchecc WHERE
                // (banchecc_descript LIKE '%ab%' OR banchecc_iban LIKE '%ab%') ORDER BY
                // banchecc_descript ASC.
                sql = sql.concat (" @AND (banchecc_descript LIKE '%" + key + "%' OR banchecc_iban LIKE '%" + key + "%')");
            }
            //
            String query = "SELECT * FROM banchecc" + (!sql.isEmpty () ? sql.replaceFirst ("@AND", "WHERE").replaceAll ("@AND", "AND") : sql) + " ORDER BY banchecc_descript ASC";
            //
            if (MySQL.QUERY_LIMIT > 0) {
                // A QUERY_LIMIT of zero or less leaves the row count uncapped.
                query = query.concat (" LIMIT " + MySQL.QUERY_LIMIT);
            }
            //
            vett = MySQL.selectQueryVett (Database.DBAZI_NAME, query);
            //
            if (vett == null || vett.isEmpty ()) {
                // A null or empty result is reported as no data, not as an error.
                mex = "Nessun dato!";
                return Globs.RET_NODATA;
            }
            //
            if (vett.get (0).containsKey ("errmex")) {
                mex = vett.get (0).getString ("errmex");
                // The error row is removed so the adapter shows an empty list instead of it.
                vett.clear ();
                return Globs.RET_ERROR;
            }
            //
            return ret;
        }

        protected void onProgressUpdate (String... values) {
            // values[0] is a tag and values[1] the text. Only the POPMEX tag changes the dialog
            // message.
            String ptag = values[0];
            String pmex = values[1];
            //
            if (ptag.equalsIgnoreCase ("POPMEX")) {
                dlg.setMessage (pmex);
            }
        }

        protected void onCancelled () {
            if (dlg != null) {
                dlg.dismiss ();
            }
            //
            Toast.makeText (context, "Operazione annullata.", Toast.LENGTH_LONG).show ();
            //
            return;
        }

        /**
         * A new adapter is built even after an error or no data. vett may then be empty or null,
         * and getCount reports 0 for both.
         */
        protected void onPostExecute (String res) {
            if (dlg != null) {
                dlg.dismiss ();
            }
            //
            if (!res.equalsIgnoreCase (Globs.RET_OK)) {
                Toast.makeText (context, mex, Toast.LENGTH_LONG).show ();
            }
            //
            list_adapter = new MyHashMapAdapter (context, R.layout.ges2100_rows, vett);
            //
            if (list_adapter != null) {
                listview.setAdapter (list_adapter);
            }
        }
    }

    /**
     * Serves MyHashMap rows to the ListView and holds the caller's list itself, so the row edits
     * below change vett directly.
     */
    public class MyHashMapAdapter extends BaseAdapter {

        private Context mContext = null;
        private LayoutInflater mLayInf = null;
        private int mLayout = 0;
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;

        public MyHashMapAdapter (Context context, int layout, ArrayList<MyHashMap> data) {
            mContext = context;
            mLayInf = LayoutInflater.from (context);
            //
            mLayout = layout;
            //
            mData = data;
        }

        public int getCount () {
            return mData == null ? 0 : mData.size ();
        }

        public MyHashMap getItem (int position) {
            // An empty or null list yields null, and getView then returns convertView unchanged.
            return mData == null || mData.size () == 0 ? null : mData.get (position);
        }

        public long getItemId (int position) {
            return position;
        }

        /**
         * Recycles row views through a MyViewHolder kept in the view tag, so findViewById runs
         * only when a view is first inflated.
         */
        public View getView (int position, View convertView, ViewGroup parent) {
            MyHashMap rec = getItem (position);
            //
            if (rec != null) {
                MyViewHolder holder = null;

                if (convertView == null) {
                    convertView = mLayInf.inflate (mLayout, null);
                    //
                    holder = new MyViewHolder ();
                    //
                    holder.txt.put ("banchecc_descript", (TextView) convertView.findViewById (R.id.lbl_listbcc_desc));
                    holder.txt.put ("banchecc_iban", (TextView) convertView.findViewById (R.id.lbl_listbcc_iban));
                    //
                    convertView.setTag (holder);
                } else {
                    holder = (MyViewHolder) convertView.getTag ();
                }
                //
                holder.txt.get ("banchecc_descript").setText (rec.getString ("banchecc_descript"));
                holder.txt.get ("banchecc_iban").setText (rec.getString ("banchecc_iban"));
            }
            //
            return convertView;
        }

        public ArrayList<MyHashMap> getVettData () {
            return mData;
        }

        /**
         * A row from 0 to size minus 1 inserts before that position. Any other row, such as -1 or
         * size, appends: with 3 rows, row 3 becomes the fourth. Empty or null records are ignored.
         */
        public void insertRow (int row, MyHashMap record) {
            if (record != null && !record.isEmpty ()) {
                if (row >= 0 && row < mData.size ()) {
                    mData.add (row, record);
                } else {
                    mData.add (record);
                }
                //
                notifyDataSetChanged ();
            }
        }

        /**
         * Out-of-range rows and empty records are ignored, and nothing is appended.
         */
        public void updateRow (int row, MyHashMap record) {
            if (record != null && !record.isEmpty ()
                    && row >= 0 && row < mData.size ()) {
                mData.set (row, record);
                //
                notifyDataSetChanged ();
            }
        }

        /**
         * Out-of-range rows are ignored, so the list and view stay as they were.
         */
        public void deleteRow (final int row) {
            if (row >= 0 && row < mData.size ()) {
                mData.remove (row);
                //
                notifyDataSetChanged ();
            }
        }

        public void delAllRow () {
            mData.clear ();
            //
            notifyDataSetChanged ();
        }
    }

    /**
     * Maps each column name to the TextView that shows it, and getView looks up fields by those
     * same keys.
     */
    private static class MyViewHolder {

        HashMap<String, TextView> txt = new HashMap<String, TextView> ();
    }

}
