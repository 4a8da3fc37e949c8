/*
 * Shows a searchable list of rows from the commen table and, depending on the ".typeoper" extra,
 * either only displays them or returns the tapped row to the caller. onCreate checks that a
 * settings row with _id 1 exists, reads the optional ".tabdoc" and ".clifor" maps and the
 * ".ricerca" text, wires the list and search controls, then calls aggiornaLista. aggiornaLista
 * starts a SyncList task that builds the SELECT in the background from those maps and the search
 * text, and when it completes installs a new MyHashMapAdapter over the returned rows. The database
 * opened in onCreate is closed in onDestroy.
 */
package delta.it.jcometapp;

import android.app.Activity;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.HashMap;

import static delta.it.jcometapp.db.MySQL.QUERY_LIMIT;
import static delta.it.jcometapp.globs.Globs.*;

public class CommentiListaActivity extends AppCompatActivity {

    /* SETTINGS */
    private Context                 context             = this;
    /**
     * Shared database handle, opened in onCreate and closed in onDestroy, so every query of this
     * activity runs between those two calls.
     */
    private Database                db                  = null;
    /**
     * Its text at the moment aggiornaLista runs becomes the LIKE filter of the next query.
     */
    private EditText                txt_listcomm_ric    = null;
    private ListView                list_commenti       = null;
    /**
     * Replaced by a new instance after every completed search rather than updated in place.
     */
    private MyHashMapAdapter        list_adapter        = null;
    /**
     * When non-null and non-empty it takes precedence over clifor in choosing the commen_type
     * filter, and its "tabdoc_code" value feeds commen_codetype.
     */
    private MyHashMap               tabdoc              = null;
    /**
     * Consulted only when tabdoc is null or empty; its "clifor_code" value feeds commen_codetype.
     */
    private MyHashMap               clifor              = null;
    /* VARIABILI OPERATIVE */
    public static int TYPEOPER_COMVIS = 0;
    /**
     * Values of the ".typeoper" extra; a missing extra counts as TYPEOPER_COMVIS, where taps do
     * nothing, while TYPEOPER_COMSEL and any other value return the tapped row.
     */
    public static int TYPEOPER_COMSEL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commentilistaactivity);
        // The shared Database is initialized with this activity before the instance is fetched and
        // opened.
        Database.initializeInstance( (Activity)context );
        db = Database.getInstance();
        db.openDatabase( (Activity)context );
        // Only checks that a settings row with _id 1 exists; its columns are not read. When it is
        // missing the activity shows a toast and finishes without building the toolbar, list or
        // listeners.
        Cursor rs = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
        if (rs == null || !rs.moveToFirst()) {
            if (rs != null) rs.close();
            Toast.makeText(context, "Impostazioni applicazione non valide!", Toast.LENGTH_LONG).show();
            finish();
        } else {
            rs.close();
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar_settings));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            /* INIZIALIZZE VARIABILI E CONTROLLI */
            tabdoc = getMyHashMapCast( getIntent().getSerializableExtra(".tabdoc") );
            clifor = getMyHashMapCast( getIntent().getSerializableExtra(".clifor") );
            list_commenti = (ListView) findViewById( R.id.listmain_commenti );
            list_commenti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                    // The adapter's getItem returns null when it holds no data, hence the guard.
                    MyHashMap mapview = (MyHashMap) list_commenti.getItemAtPosition(i);
                    if (mapview == null) return;
                    /* APRO LA FINESTRA CORRELATA */
                    int vtype = getIntent().getIntExtra(".typeoper", TYPEOPER_COMVIS);
                    if (vtype == TYPEOPER_COMSEL) {
                        Intent retint = new Intent();
                        retint.putExtra(".lanciatoDa", "CommentiListaActivity");
                        retint.putExtra(".commen", mapview);
                        setResult( RESULT_OK, retint);
                        finish();
                    } else if (vtype == TYPEOPER_COMVIS) {
                        /* IN VISUALIZZAZIONE NESSUNA AZIONE */
                    } else {
                        Intent retint = new Intent();
                        retint.putExtra(".lanciatoDa", "CommentiListaActivity");
                        retint.putExtra(".commen", mapview);
                        setResult( RESULT_OK, retint);
                        finish();
                    }
                }
            });
            // A long press opens PopMenuActivity titled with the row's commen_code and
            // commen_descript and offering one entry at index 0; the row index goes along as
            // ".selItem" and the result comes back to onActivityResult with request code 0.
            list_commenti.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                    MyHashMap mapview = (MyHashMap) list_commenti.getItemAtPosition(i);
                    if (mapview == null) return true;
                    /* APRO IL POPUP PER EVENTUALI SCELTE */
                    int[] lck = new int[3];
                    int[] dim = new int[]{ 450, 450 };
                    int[] img = new int[3];
                    String[] txt = new String[3];
                    /* NESSUNA OPERAZIONE */
                    img[0] = R.drawable.ic_undo_black_24dp; txt[0] = "Nessuna operazionee"; lck[0] = 0;
                    /* FACCIO PARTIRE LA MODALITA' POPUP */
                    Intent i2 = new Intent(context, PopMenuActivity.class);
                    i2.putExtra(".lanciatoDa", "CommentiiListaActivity");
                    String mex = "";
                    mex = "Riga: " + mapview.getString("commen_code") + "\n" + mapview.getString("commen_descript");
                    i2.putExtra(".tit", mex );
                    i2.putExtra(".htit", 100);
                    i2.putExtra(".hline", 100);
                    i2.putExtra(".lock",lck);
                    i2.putExtra(".dim",dim);
                    i2.putExtra(".img",img);
                    i2.putExtra(".desc", txt);
                    i2.putExtra(".selItem", i);
                    startActivityForResult(i2,0);
                    Log.i(getLocalClassName(), "Lancio PopMenuActivity");
                    return true;
                }
            });
            txt_listcomm_ric = (EditText) findViewById( R.id.txt_listcomm_ric );
            txt_listcomm_ric.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the keyboard's search action hides the keyboard and reloads; other
                    // actions return false so default handling continues.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        setKeyboard( (Activity)context, txt_listcomm_ric, KEYB_HIDE );
                        aggiornaLista();
                        return true;
                    }
                    return false;
                }
            });
            // Empties the search text and reloads, so the list falls back to all rows matching the
            // current tabdoc or clifor context.
            Button btn_listcomm_clear = (Button) findViewById( R.id.btn_listcomm_clear );
            btn_listcomm_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_listcomm_ric.setText(DEF_STRING);
                    setKeyboard( (Activity)context, txt_listcomm_ric, KEYB_HIDE );
                    aggiornaLista();
                }
            });
            /* IMPOSTO CODICE DA RICERCARE */
            String old_ric = getIntent().getStringExtra(".ricerca");
            if (old_ric != null) txt_listcomm_ric.setText(old_ric);
            /* AGGIORNO LA LISTA */
            aggiornaLista();
        }
    }

    /**
     * Each call starts a separate SyncList with its own modal dialog; whichever task finishes last
     * decides the adapter shown.
     */
    private void aggiornaLista() {
        String ricerca = txt_listcomm_ric.getText().toString();
        SyncList async = new SyncList();
        async.execute( ricerca );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null ) {
            String chiamante = data.getStringExtra(".lanciatoDa");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handle opened in onCreate.
        if (db != null) db.closeDatabase();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Log.d(getLocalClassName(), "Entrata");
        } else {
            /* USCITA DALLA VISTA */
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_backonly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow goes through onBackPressed, which finishes without setResult, so a caller
        // waiting for a result receives RESULT_CANCELED.
        if (id == android.R.id.home) {
            /* RITORNO INDIETRO */
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* INIZIO ASYNC TASK LETTURA LISTA */
    private class SyncList extends AsyncTask<String, String, String> {

        private ProgressDialog              dlg         = null;
        private String                      err         = null;
        private String                      mex         = null;
        private String                      where       = DEF_STRING;
        /**
         * Rows from MySQL.selectQueryVett, handed straight to the new adapter in onPostExecute
         * even when null or cleared.
         */
        private ArrayList<MyHashMap>        vett        = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show();
        }

        /**
         * Built on the UI thread and shown in onPreExecute; it cannot be dismissed by touching
         * outside, only through its "Interrompi esecuzione" button, which cancels the task with
         * interruption and closes the dialog. The screen stays on while it is displayed.
         */
        public SyncList() {
            super();
            /* ACTIVITY */
            dlg = new ProgressDialog( context );
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento lista...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlginter, int which) {
                    SyncList.this.cancel(true);
                    dlginter.dismiss();
                }
            });
            dlg.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread and returns RET_OK, RET_ERROR or RET_NODATA, leaving rows in
            // vett and any message in mex for onPostExecute.
            String ret = RET_OK;
            String query = null;
            /* COSTRUISCO LA SELECT */
            where = DEF_STRING;
            // Example: a tabdoc map whose tabdoc_code is A'1 adds " @AND commen_type = 4 @AND
            // commen_codetype = 'A''1'"; with neither map only the commen_type = 0 condition is
            // added.
            if (tabdoc != null && !tabdoc.isEmpty()) {
                where = where.concat(" @AND commen_type = 4");
                where = where.concat(" @AND commen_codetype = '"+escapeSqlText(tabdoc.getString("tabdoc_code"))+"'");
            } else if (clifor != null && !clifor.isEmpty()) {
                where = where.concat(" @AND commen_type = 1");
                where = where.concat(" @AND commen_codetype = '"+escapeSqlText(clifor.getString("clifor_code"))+"'");
            } else {
                where = where.concat(" @AND commen_type = 0");
            }
            /* ARGOMENTO RICERCA */
            String ric = DEF_STRING;
            // Only the first parameter is used; a null or empty search adds no text condition.
            if (params != null && params.length > 0) ric = params[0];
            if (!checkNullEmpty(ric)) {
                /* ESCAPE DEI CARATTERI SPECIALI SQL */
                ric = escapeSqlText(ric);
                where = where.concat(" @AND (commen_code LIKE '%"+ric+"%' OR commen_descript LIKE '%"+ric+"%' OR commen_testo LIKE '%"+ric+"%')");
            }
            /* OGGETTO SELEZIONE */
            query = "SELECT * FROM commen";
            // Example: " @AND commen_type = 0 @AND (...)" becomes " WHERE commen_type = 0 AND
            // (...)"; the first marker must turn into WHERE before the rest become AND. where
            // always holds at least the type condition at this point.
            if (!where.isEmpty()) query += where.replaceFirst("@AND", "WHERE").replaceAll("@AND","AND");
            query += " ORDER BY commen_descript ASC";
            /* LIMITO IL NUMERO DI RIGHE */
            if (QUERY_LIMIT > 0) query += " LIMIT "+QUERY_LIMIT;
            /* ESEGUO LA SELECT */
            vett = MySQL.selectQueryVett(Database.DBAZI_NAME, query);
            // A first row carrying an "errmex" key signals an error: its text goes to mex and the
            // rows are cleared so the list comes up empty; a null or empty result yields
            // RET_NODATA with "Nessun dato!".
            if (vett != null && !vett.isEmpty()) {
                if (vett.get(0).containsKey("errmex")) {
                    mex = vett.get(0).getString("errmex");
                    vett.clear();
                    ret = RET_ERROR;
                }
            } else {
                /* NESSUN DATO */
                mex = "Nessun dato!";
                ret = RET_NODATA;
            }
            return ret;
        }

        /**
         * Doubles backslashes and single quotes so the value stays inside a '...' literal, e.g.
         * l'uno becomes l''uno; null passes through as null.
         */
        private String escapeSqlText(String value) {
            if (value == null) return null;
            return value.replace("\\", "\\\\").replace("'", "''");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the command and values[1] its text; only "POPMEX", in any case, changes
            // the dialog message.
            String comm = values[0];
            String parm = values[1];
            /* COMANDI DI AGGIORNAMENTO POPUP */
            if (comm.equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(parm);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so the adapter is not replaced and the
            // previous list stays on screen.
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String ret) {
            if (dlg != null) dlg.dismiss();
            // Any result other than RET_OK shows mex in a toast, yet the adapter is replaced in
            // every case, so an error or an empty result empties the list.
            if (!ret.equalsIgnoreCase(RET_OK)) {
                Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
            }
            /* ASSEGNO L'ADATTATORE */
            list_adapter = new MyHashMapAdapter(context, R.layout.commentilistaactivity_rows, vett);
            if (list_adapter != null) list_commenti.setAdapter( list_adapter );
        }
    }
    /* FINE ASYNC TASK */


    /* INIZIO LIST ADAPTER */
    public class MyHashMapAdapter extends BaseAdapter {

        private Context                 mContext    = null;
        private LayoutInflater          mLayInf     = null;
        private int                     mLayout     = 0;
        private ArrayList<MyHashMap>    mData       = null;
        private String[]                mKeys       = null;
        private String                  datecurr    = null;

        public MyHashMapAdapter(Context parContext, int parLayout, ArrayList<MyHashMap> parData){
            mContext    = parContext;
            mLayInf     = LayoutInflater.from(parContext);
            mLayout     = parLayout;
            // Keeps a reference to parData, not a copy, so the row methods below change the same
            // list the task returned.
            mData       = parData;
            datecurr    = getCurrDateTime(DATE_DBS, TYPE_DATE);
        }

        @Override
        public int getCount() {
            // Null data counts as zero rows, so a failed query shows an empty list.
            if (mData == null) return 0;
            return mData.size();
        }

        @Override
        public MyHashMap getItem(int position) {
            // Returns null for empty data; otherwise indexes directly, so position must be within
            // range.
            if (mData == null || mData.size() == 0) return null;
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // On first inflation the two TextViews are stored in a MyViewHolder keyed by column
            // name and attached as the view's tag, so a recycled convertView is rebound without
            // findViewById; when the row is null the incoming view is returned as it is.
            MyHashMap row_data = getItem(position);
            View new_view = convertView;
            if (row_data != null) {
                if (new_view == null) {
                    new_view = mLayInf.inflate(mLayout, null);
                    MyViewHolder vh = new MyViewHolder();
                    /* ASSEGNO I CONTROLLI AL VIEW HOLDER */
                    vh.txt.put("commen_descript", (TextView) new_view.findViewById(R.id.lbl_listcomm_desc2));
                    vh.txt.put("commen_testo", (TextView) new_view.findViewById(R.id.lbl_listcomm_testo));
                    /* ASSEGNO IL VIEW HOLD ALLA VIEW */
                    new_view.setTag(vh);
                } else {
                    /* RECUPERO L'HOLD DALLA VIEW STESSA */
                }
                MyViewHolder holder = (MyViewHolder) new_view.getTag();
                /* POPOLO I CONTROLLI CON I VALORI */
                holder.txt.get("commen_descript").setText(row_data.getString("commen_descript"));
                holder.txt.get("commen_testo").setText(row_data.getString("commen_testo"));
            }
            return new_view;
        }

        /* METODI PERSONALIZZATI */
        public ArrayList<MyHashMap> getVettData() {
            return mData;
        }

        /**
         * Inserts before the given index when it is in range, otherwise appends; null or empty
         * maps are ignored. Example with 3 rows: position 1 lands second, while -1 or 5 appends at
         * the end.
         */
        public void insertRow(int position, MyHashMap row_to_insert) {
            if (row_to_insert != null && !row_to_insert.isEmpty())  {
                if (position >= 0 && position < mData.size())   mData.add(position, row_to_insert);
                else mData.add(row_to_insert);
                notifyDataSetChanged();
            }
        }

        /**
         * An out-of-range position or a null or empty map leaves the data untouched.
         */
        public void updateRow(int position, MyHashMap row_to_update){
            if (row_to_update != null && !row_to_update.isEmpty()) {
                if (position >= 0 && position < mData.size()) {
                    mData.set(position, row_to_update);
                    notifyDataSetChanged();
                }
            }
        }

        public void deleteRow(int position) {
            // Out-of-range positions are ignored without notifying the list.
            if (position >= 0 && position < mData.size()) {
                mData.remove(position);
                notifyDataSetChanged();
            }
        }

        public void delAllRow() {
            // Clears the shared list itself, which is also the task's vett.
            mData.clear();
            notifyDataSetChanged();
        }

    }
    /* FINE LIST ADAPTER */

    /* CLASSE DI APPOGGIO PER CACHING */
    private static class MyViewHolder {
        /*OGGETTI DELLA RIGHA */
        HashMap<String, TextView>     txt   = null;
        /**
         * Maps column names to the TextViews they fill, so getView sets text by key.
         */
        public MyViewHolder() {
            /* CREO GLI HASH MAP */
            txt = new HashMap<String, TextView>();
        }
    }

}
