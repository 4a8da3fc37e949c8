/*
 * Shows a searchable list of customers or suppliers read from the company database and, in
 * selection mode, checks the tapped subject against document rules before handing it back to the
 * caller. onCreate opens the shared Database and wires the search field and clear button to
 * aggiornaLista, which runs SyncList in the background. SyncList builds a SELECT on clifor
 * filtered by subject type and search text, then installs a new MyHashMapAdapter over the rows. In
 * selection mode a tap runs CheckSogg, which calls checkClifor with the document descriptors
 * passed as intent extras; on success the row goes back as ".clifor" with RESULT_OK. Back and Up
 * both finish with RESULT_CANCELED, and the database opened in onCreate is closed in onDestroy.
 */
package delta.it.jcometapp;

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
import android.view.WindowManager;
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
import delta.it.jcometapp.db.aziendali.Clifor;
import delta.it.jcometapp.effetti.Gest_Eff;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MexBox;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.HashMap;

public class CliforListaActivity extends AppCompatActivity {

    /**
     * Values for the ".typeoper" intent extra; the default is TYPEOPER_VIS, in which tapping a row
     * does nothing, while TYPEOPER_SEL validates the tapped row and returns it.
     */
    public static int TYPEOPER_VIS = 0;
    public static int TYPEOPER_SEL = 1;

    private Context context = this;
    private Database db = null;
    private EditText txt_listcliforric = null;
    private ListView list_clifor = null;
    /**
     * Replaced with a new instance after every SyncList run rather than updated in place.
     */
    private MyHashMapAdapter list_clifor_adp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cliforlistaactivity);

        //Per accedere al db in modalità scrittura dall'UI.
        Database.initializeInstance(this);
        // The handle is kept so onDestroy can close the database that is opened here.
        db = Database.getInstance();
        db.openDatabase(this);

        //Toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_settings);

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        list_clifor = (ListView) findViewById(R.id.listmain_clifor);

        list_clifor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long id) {
                // getItem returns null for an empty list, so the null check below stops taps from
                // reaching the checks without a subject.
                MyHashMap item = (MyHashMap) list_clifor.getItemAtPosition(i);

                if(item == null)
                    return;

                if(CliforListaActivity.this.getIntent().getIntExtra(".typeoper", CliforListaActivity.TYPEOPER_VIS) == CliforListaActivity.TYPEOPER_SEL)
                {
                    // The checks run in an AsyncTask behind a progress dialog; the activity only
                    // finishes if CheckSogg reports success.
                    new CheckSogg(item).execute();
                }
                else
                {
                    if(CliforListaActivity.this.getIntent().getIntExtra(".typeoper", CliforListaActivity.TYPEOPER_VIS) == CliforListaActivity.TYPEOPER_VIS)
                    {
                        // Lo tratto anche se non dovrebbe servire, lo metto per visibilità..
                    }
                }
            }
        });

        txt_listcliforric = (EditText) findViewById(R.id.txt_listcliforric);

        txt_listcliforric.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action reloads; returning false for other actions
                // leaves them to the default handling.
                if(i == EditorInfo.IME_ACTION_SEARCH)
                {
                    Globs.setKeyboard(CliforListaActivity.this, txt_listcliforric, Globs.KEYB_HIDE);
                    aggiornaLista();
                    return true;
                }
                return false;
            }
        });

        Button btn_listcliforclear = (Button) findViewById(R.id.btn_listcliforclear);

        btn_listcliforclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text before aggiornaLista makes the reload drop the search filter
                // and show every subject of the current type.
                txt_listcliforric.setText("");
                Globs.setKeyboard(CliforListaActivity.this, txt_listcliforric, Globs.KEYB_HIDE);
                aggiornaLista();
            }
        });

        //Carico il testo di ricerca.
        String ricer = getIntent().getStringExtra(".ricerca");

        // The preset search text is set before the first aggiornaLista call, so the initial load
        // is already filtered.
        if(ricer != null)
            txt_listcliforric.setText(ricer);

        // ".clifor_codetype" defaults to customers; the same extra is read again by SyncList to
        // filter the query, so title and rows always agree.
        if(getIntent().getIntExtra(".clifor_codetype", Clifor.TYPE_CLI) == Clifor.TYPE_FOR)
            ((TextView) findViewById(R.id.lbl_titpoprigaclf)).setText("Fornitori");

        aggiornaLista();
    }

    /**
     * Runs the document-emission checks in order: lost status, potential status on non-quote
     * documents, per-document-type blocks, expired effects, credit limit, and VAT number or tax
     * code presence. The first three stop at once; the later ones are skipped once bret is false.
     * It returns true when no document context is passed, so a caller that sends no ".tabdoc" or
     * ".pardoc" gets every subject accepted without checks.
     */
    public boolean checkClifor(MyHashMap clifor)
    {
        Context context = CliforListaActivity.this.context;
        MyHashMap tabdoc = Globs.getMyHashMapCast(CliforListaActivity.this.getIntent().getSerializableExtra(".tabdoc"));
        MyHashMap pardoc = Globs.getMyHashMapCast(CliforListaActivity.this.getIntent().getSerializableExtra(".pardoc"));

        Boolean bret = true;

        if(clifor == null || tabdoc == null || pardoc == null)
            return true;

        // A lost subject is refused for every document type, before any other rule is looked at.
        if(clifor.getInt("clifor_status").equals(Clifor.STATUS_PERSO))
        {
            MexBox.showMex(context, "Attenzione", "Soggetto non attivo, impossibile emettere documenti!");
            return false;
        }

        // Potential subjects are allowed only document type 0, which the message treats as a
        // quote.
        if(!tabdoc.getInt("tabdoc_typedoc").equals(0) && clifor.getInt("clifor_status").equals(Clifor.STATUS_POTENZ))
        {
            MexBox.showMex(context, "Attenzione", "Soggetto potenziale, impossibile emettere documenti diversi da preventivi!");
            return false;
        }

        //Controllo se il soggetto é bloccato per l'utilizzo in questo documento
        if(   (clifor.getBoolean("clifor_blocco_1") && tabdoc.getInt("tabdoc_typedoc").equals(0))
                || (clifor.getBoolean("clifor_blocco_2") && tabdoc.getInt("tabdoc_typedoc").equals(1))
                || (clifor.getBoolean("clifor_blocco_3") && tabdoc.getInt("tabdoc_typedoc").equals(3))
                || (clifor.getBoolean("clifor_blocco_3") && tabdoc.getInt("tabdoc_typedoc").equals(2))
                || (clifor.getBoolean("clifor_blocco_4") && tabdoc.getInt("tabdoc_typedoc").equals(4))
                || (clifor.getBoolean("clifor_blocco_5") && (!tabdoc.getInt("tabdoc_typedoc").equals(0)
                && !tabdoc.getInt("tabdoc_typedoc").equals(1)
                && !tabdoc.getInt("tabdoc_typedoc").equals(3)
                && !tabdoc.getInt("tabdoc_typedoc").equals(2)
                && !tabdoc.getInt("tabdoc_typedoc").equals(4))))
        {
            bret = false;
        }

        if(!bret)
        {
            // When a blocked subject also has blocco_6 set, the cash-only message is shown in
            // place of the generic refusal; either way the subject is rejected.
            if(clifor.getBoolean("clifor_blocco_6"))
            {
                MexBox.showMex(context, "Attenzione", "Il soggetto selezionato può pagare soltanto in contanti!");
            }
            else
            {
                MexBox.showMex(context, "Attenzione", "L'emissione di questo documento non è autorizzata per il sSoggetto selezionato!");
            }
        }


        // Controllo che non ci siano effetti scaduti.
        if(bret && !clifor.getBoolean("clifor_blocco_7") && !pardoc.getInt("pardoc_checkscaden").equals(0)) //Controllo se va fatto il controllo sugli effetti.
        {
            // Returns a message describing the expired effects, or null when there are none; the
            // current date and pardoc_numgioscaden are passed as the reference for what counts as
            // expired.
            String messscad = Gest_Eff.check_effettiscaduti(clifor.getInt("clifor_codetype"),
                    clifor.getInt("clifor_code"),
                    Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE),
                    pardoc.getInt("pardoc_numgioscaden"));

            if(messscad != null)
            {
                if(pardoc.getInt("pardoc_checkscaden").equals(2) || pardoc.getInt("pardoc_checkscaden").equals(4)) //Sospeso
                {
                    if(pardoc.getInt("pardoc_checkscaden").equals(4) && !clifor.getString("clifor_note").isEmpty()) //Controllo se ho chiesto di stampare le note.
                        messscad = messscad.concat("\n\nNote: \n\n" + clifor.getString("clifor_note"));

                    messscad = messscad.concat("\n\nImpossibile emettere il documento!");
                    MexBox.showMex(context, "Attenzione", "" + messscad);
                    return false;
                }

                if(pardoc.getInt("pardoc_checkscaden").equals(1) || pardoc.getInt("pardoc_checkscaden").equals(3)) //Avviso conferma
                {
                    if(pardoc.getInt("pardoc_checkscaden").equals(3) && !clifor.getString("clifor_note").isEmpty()) //Controllo se ho chiesto di stampare le note.
                        messscad = messscad.concat("\n\nNote: \n\n" + clifor.getString("clifor_note"));

                    messscad = messscad.concat("\n\nProcedere con l'emissione del documento?\n");

                    // Any answer other than the positive button rejects the subject; a positive
                    // answer lets the later checks run.
                    if(MexBox.showOpt(context, "Attenzione", messscad, "Si", "No", null) != MexBox.RET_POS)
                        return false;
                }
            }
        }


        //Controllo il fido.
        if(bret && !clifor.getDouble("clifor_fido").equals(Globs.DEF_DOUBLE)
                && !tabdoc.getInt("tabdoc_typedoc").equals(0)
                && !tabdoc.getInt("tabdoc_typedoc").equals(11)
                && !tabdoc.getInt("tabdoc_typedoc").equals(7))
        {
            //C'é il parametro fido impostato...

            //Differenza tra fido e esposizione parziale...
            Double espomanc = Globs.DoubleRound(clifor.getDouble("clifor_fido") - clifor.getDouble("clifor_espord") - clifor.getDouble("clifor_espddt") - clifor.getDouble("clifor_espcontab") - clifor.getDouble("clifor_espaltri"), 2);

            // Example: fido 1000 with exposures 300, 200, 400 and 150 leaves -50.00 after rounding
            // to two decimals, so the subject is refused as over its limit by -50.0.
            if(espomanc.compareTo(Globs.DEF_DOUBLE) < 0)
            {
                //Non ho fido per il documento.
                MexBox.showMex(CliforListaActivity.this.context, "Attenzione", "Soggetto fuori fido di " + espomanc.toString() + ", impossibile emettere documento!");
                bret = false;
            }
        }


        // pardoc_checkpivacf 1 only warns about the missing code, 2 also rejects; a foreign code
        // in clifor_ragcfest satisfies both private persons and companies.
        if(bret && !pardoc.getInt("pardoc_checkpivacf").equals(0)) //Controllo se richiesto di controllare la validità della partita iva...
        {
            // Private persons need a tax code, companies a VAT number.
            if(clifor.getBoolean("clifor_ragprivat"))
            {
                if(clifor.getString("clifor_ragcf").isEmpty() && clifor.getString("clifor_ragcfest").isEmpty())
                {
                    //Soggetto senza codice fiscale.
                    MexBox.showMex(CliforListaActivity.this.context, "Attenzione", "Soggetto senza codice fiscale!");
                    if(pardoc.getInt("pardoc_checkpivacf").equals(2)) //ERRORE.
                        bret = false;
                }
            }
            else
            {
                if(clifor.getString("clifor_ragpiva").isEmpty() && clifor.getString("clifor_ragcfest").isEmpty())
                {
                    //Soggetto senza partita iva.
                    MexBox.showMex(CliforListaActivity.this.context, "Attenzione", "Soggetto senza partita iva!");
                    if(pardoc.getInt("pardoc_checkpivacf").equals(2)) //ERRORE.
                        bret = false;
                }
            }
        }

        return bret;
    }


    /**
     * Reads the search box at call time, so the reload always uses the text currently shown.
     */
    private void aggiornaLista()
    {
        //Aggiorno la lista dei clienti.
        new SyncList().execute(txt_listcliforric.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(data == null)
            return;

        // The launching activity name is read from the returned data; nothing else is done with it
        // here.
        String lanciato = data.getStringExtra(".lanciatoDa");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with openDatabase in onCreate; the guard covers an activity destroyed before db
        // was assigned.
        if(db != null)
            db.closeDatabase();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {//Entrata nel context, sicomnazioni particolari
            Log.d(getLocalClassName(), "Entrata");
        }
        else
        {//Uscita dal context, salvi dati o altro
            Log.d(getLocalClassName(), "Uscita");
        }
    }

    @Override
    public void onBackPressed()
    {
        // Tagging the result with this activity's name lets the caller tell which screen returned
        // even on cancel.
        Intent intent = new Intent();
        intent.putExtra(".lanciatoDa", getLocalClassName());
        this.setResult(RESULT_CANCELED, intent);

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
        this.getMenuInflater().inflate(R.menu.menu_backonly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home)
        {
            // Up is routed through onBackPressed so both exits set the same cancelled result.
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches the row's TextViews keyed by the clifor field names they display, so recycled rows
     * skip findViewById.
     */
    private static class MyViewHolder
    {
        HashMap<String, TextView> txt;

        MyViewHolder()
        {
            txt = new HashMap<String, TextView>();
        }
    }

    /**
     * Adapter over a list of row maps; getView formats one subject per row, and the row edit
     * methods change the backing list and redraw.
     */
    public class MyHashMapAdapter extends BaseAdapter
    {
        private Context mContext = null;
        private LayoutInflater mLayInf = null;
        private int mLayout = 0;
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;

        public MyHashMapAdapter(Context context, int layout, ArrayList<MyHashMap> data)
        {
            super();
            mContext = context;
            mLayInf = LayoutInflater.from(mContext);
            mLayout = layout;
            mData = data;
        }

        @Override
        public int getCount()
        {
            // A null list, which SyncList passes on an empty or failed query, is shown as zero
            // rows.
            return (mData == null ? 0 : mData.size());
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public MyHashMap getItem(int position)
        {
            if((null == mData) || (0 == mData.size()))
                return null;

            return mData.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            MyHashMap data = getItem(position);

            if(data != null)
            {
                MyViewHolder holder;

                if(view == null)
                {
                    // The holder is attached to a newly inflated view and read back when Android
                    // recycles the view for another position.
                    view = mLayInf.inflate(mLayout, null);

                    holder = new MyViewHolder();

                    holder.txt.put("clifor_ragsoc", (TextView) view.findViewById(R.id.lbl_listclifor_ragsoc));       // Ragione sociale
                    holder.txt.put("clifor_ragind", (TextView) view.findViewById(R.id.lbl_listclifor_ragind));       // Indirizzo
                    holder.txt.put("clifor_ragpiva", (TextView) view.findViewById(R.id.lbl_listclifor_pivacf));       // Partita iva

                    view.setTag(holder);
                }
                else
                {
                    holder = (MyViewHolder) view.getTag();
                }

                holder.txt.get("clifor_ragsoc").setText(data.getString("clifor_ragsoc"));

                //Preparo l'indirizzo
                String indir = data.getString("clifor_ragind");
                // The street number is appended only when the street text does not already end
                // with it; for example "Via Roma 5" with number "5" stays as it is.
                if(!data.getString("clifor_ragnum").isEmpty())
                {
                    if(!data.getString("clifor_ragind").endsWith(data.getString("clifor_ragnum")))
                        indir = indir.concat(", " + data.getString("clifor_ragnum"));
                }

                // padd holds the line break that separates street from town; whichever of CAP or
                // town is written first carries it and then resets padd.
                String padd = "\n";
                if(!data.getString("clifor_ragcap").isEmpty())
                {
                    indir = indir.concat("\n" + data.getString("clifor_ragcap") + " - ");
                    padd = Globs.DEF_STRING;
                }

                if(!data.getString("clifor_ragcom").isEmpty())
                {
                    indir = indir.concat(padd + data.getString("clifor_ragcom") + " ");
                    padd = Globs.DEF_STRING;
                }

                // The province is added only once padd is empty, that is after a CAP or town has
                // been written, so it is never printed alone on a new line.
                if(!data.getString("clifor_ragprv").isEmpty() && padd.isEmpty())
                {
                    indir = indir.concat("(" + data.getString("clifor_ragprv") + ")");
                    padd = Globs.DEF_STRING;
                }

                holder.txt.get("clifor_ragind").setText(indir);
                holder.txt.get("clifor_ragpiva").setText(data.getString("clifor_ragpiva"));
            }

            return view;
        }

        public ArrayList<MyHashMap> getVettData()
        {
            return mData;
        }

        /**
         * An out-of-range row appends instead: with three rows, row 5 or row -1 both add at index
         * 3. Empty or null maps are ignored.
         */
        public void insertRow(int row, MyHashMap data)
        {
            if(data == null || data.isEmpty())
                return;

            //Inserisco la riga
            if(0 <= row && row < mData.size())
                mData.add(row, data);
            else //La metto in fondo alla lista...
                mData.add(data);

            notifyDataSetChanged();                 //Confermo la modifica...
        }

        /**
         * Unlike insertRow, an out-of-range row is ignored here and no redraw happens.
         */
        public void updateRow(int row, MyHashMap data)
        {
            if(data == null || data.isEmpty())
                return;

            //Aggiorno la riga
            if(0 <= row && row < mData.size())
            {
                mData.set(row, data);

                notifyDataSetChanged();                 //Confermo la modifica...
            }
        }

        public void deleteRow(int row)
        {
            if(0 <= row && row < mData.size())
            {
                mData.remove(row);

                notifyDataSetChanged();                 //Confermo la modifica...
            }
        }

        public void delAllRow()
        {
            mData.clear();

            notifyDataSetChanged();                 //Confermo la modifica...
        }
    }


    /**
     * Loads the subject list in the background behind a modal progress dialog; the result string
     * is Globs.RET_OK or Globs.RET_ERROR, and any database error text is kept in mex for
     * onPostExecute.
     */
    private class SyncList extends AsyncTask<String, String, String>
    {
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String where = Globs.DEF_STRING;
        private ArrayList<MyHashMap> vett = null;

        public SyncList()
        {
            //Costruttore
            dlg = new ProgressDialog(CliforListaActivity.this.context);

            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento lista...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            // The dialog is not cancelable by back or outside touch, so this button is the only
            // way to stop the load; cancel(true) makes AsyncTask call onCancelled instead of
            // onPostExecute.
            dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    cancel(true);

                    dialog.dismiss();
                }
            });

            // Keeps the screen on while the query runs.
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
            String ricerca = Globs.DEF_STRING;

            if(params != null && params.length > 0)
                ricerca = params[0];

            // Each filter is prefixed with the "@AND" marker; the first marker later becomes WHERE
            // and the rest AND, so filters can be added in any order.
            String RET = Globs.RET_OK;

            where = Globs.DEF_STRING;

            where = Globs.DEF_STRING.concat(" @AND clifor_codetype = " + CliforListaActivity.this.getIntent().getIntExtra(".clifor_codetype", Clifor.TYPE_CLI));

            // The search text is matched as a substring of code, company name, VAT number or tax
            // code.
            if(!Globs.checkNullEmpty(ricerca))
            {
                //Escape dei caratteri speciali per l'uso nella query.
                String ricercaEsc = ricerca.replace("\\", "\\\\").replace("'", "''");
                where = where.concat(" @AND (clifor_code LIKE '%" + ricercaEsc + "%' OR clifor_ragsoc LIKE '%" + ricercaEsc + "%' OR clifor_ragpiva LIKE '%" + ricercaEsc + "%' OR clifor_ragcf LIKE '%" + ricercaEsc + "%')");
            }

            String sql = "SELECT * FROM clifor";

            // The type filter is always added, so this branch always runs; a search "abc" gives "
            // WHERE clifor_codetype = <type> AND (clifor_code LIKE '%abc%' OR ...)".
            if(!where.isEmpty())
            {
                where = where.replaceFirst("@AND", "WHERE");
                where = where.replaceAll("@AND", "AND");

                sql = sql.concat(where);
            }

            sql = sql.concat(" ORDER BY clifor_ragsoc " + "ASC");

            // A non-positive MySQL.QUERY_LIMIT means no LIMIT clause.
            if(MySQL.QUERY_LIMIT > 0)
                sql = sql.concat(" LIMIT " + MySQL.QUERY_LIMIT);

            vett = MySQL.selectQueryVett(delta.it.jcometapp.db.Database.DBAZI_NAME, sql);

            // A first row with an "errmex" key carries a database error rather than data; both an
            // error and an empty result leave vett null, but only the error sets RET_ERROR and a
            // message.
            if(vett == null || vett.isEmpty() || vett.get(0).containsKey("errmex"))
            {
                if(vett != null && !vett.isEmpty() && vett.get(0).containsKey("errmex"))
                {
                    mex = vett.get(0).getString("errmex");
                    RET = Globs.RET_ERROR;
                }
                vett = null;
            }

            return RET;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Progress values are pairs of operation and text; only "POPMEX" changes the dialog
            // message.
            String operaz = values[0];
            String descr = values[1];

            if(operaz.equalsIgnoreCase("POPMEX"))
                dlg.setMessage(descr);
        }

        @Override
        protected void onCancelled()
        {
            if(dlg != null)
                dlg.dismiss();

            Toast.makeText(CliforListaActivity.this.context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String ret)
        {
            if(dlg != null)
                dlg.dismiss();

            // An empty result is not an error, so the toast appears only when the query reported
            // one.
            if(!ret.equalsIgnoreCase(Globs.RET_OK))
                Toast.makeText(CliforListaActivity.this.context, mex, Toast.LENGTH_LONG).show();

            // The adapter is rebuilt even when vett is null, which clears the list to zero rows.
            CliforListaActivity.this.list_clifor_adp = new MyHashMapAdapter(CliforListaActivity.this.context, R.layout.cliforlista_rows, vett);

            if(CliforListaActivity.this.list_clifor_adp != null)
                CliforListaActivity.this.list_clifor.setAdapter(CliforListaActivity.this.list_clifor_adp);
        }
    }

    /**
     * Runs checkClifor for the tapped subject behind a progress dialog and, if it passes, returns
     * the subject to the caller and closes the activity.
     */
    private class CheckSogg extends AsyncTask<String, String, String>
    {
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private MyHashMap clifor = null;

        public CheckSogg(MyHashMap _clifor)
        {
            //Costruttore
            clifor = _clifor;

            dlg = new ProgressDialog(CliforListaActivity.this.context);

            dlg.setTitle("Attendere...");
            dlg.setMessage("Controllo soggetto...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    cancel(true);

                    dialog.dismiss();
                }
            });

            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if(dlg != null)
                dlg.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String RET = Globs.RET_OK;

            // A failed check leaves RET_ERROR; the messages themselves are shown by checkClifor.
            if(!checkClifor(clifor))
                RET = Globs.RET_ERROR;

            return RET;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            String operaz = values[0];
            String descr = values[1];

            if(operaz.equalsIgnoreCase("POPMEX"))
                dlg.setMessage(descr);
        }

        @Override
        protected void onCancelled()
        {
            if(dlg != null)
                dlg.dismiss();

            Toast.makeText(CliforListaActivity.this.context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String ret)
        {
            if(dlg != null)
                dlg.dismiss();

            // On error nothing else happens, so the list stays open for another choice.
            if(ret.equalsIgnoreCase(Globs.RET_OK))
            {
                Intent intent = new Intent();
                intent.putExtra(".lanciatoDa", getLocalClassName());
                // The whole row map is returned as the ".clifor" extra for the caller to read.
                intent.putExtra(".clifor", clifor);
                CliforListaActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
