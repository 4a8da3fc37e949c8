/*
 * Shows a searchable list of articles read from the company database, together with each article's
 * stock, depot, size or colour, and current price, and can hand a chosen article back to the
 * activity that started it. onCreate reads the caller's intent extras (customer or supplier, stock
 * movement reason, document type, document settings, price list) into fields and then starts a
 * SyncList task. SyncList builds one SQL query from those fields and the search text and runs it
 * off the UI thread. It then places the rows in a MyHashMapAdapter, which formats each row and
 * computes its price. The barcode scanner and the search box both feed a fresh run of the same
 * task.
 */
package delta.it.jcometapp;

import android.app.Dialog;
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

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Gest_Listin;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every list reload goes through aggiornaLista. The fields set in onCreate stay fixed for the
 * activity's life and are read by each SyncList run.
 */
public class ArticoliListaActivity extends AppCompatActivity
{
    /**
     * Kept as a field so that the anonymous listeners and the inner classes can reach the activity
     * as a Context.
     */
    final private Context context = this;

    /**
     * Request code used to start BarcodeScanActivity. It is also checked in onActivityResult, so
     * that only scanner results reload the list.
     */
    private static int REQUEST_BARCODE;

    /**
     * Values compared with the ".typeoper" intent extra. A missing extra counts as
     * TYPEOPER_ARTVIS, which means view only.
     */
    public static int TYPEOPER_ARTSEL = 1;
    public static int TYPEOPER_ARTVIS = 0;

    /**
     * Opened in onCreate and closed in onDestroy. Here it is only used to read the local settings
     * row.
     */
    private Database db = null;

    //CLASSI DI SUPPORTO:
    private EditText txt_listartric = null;
    /**
     * The adapter is replaced as a whole after each SyncList run, never updated in place.
     */
    private ListView list_art = null;
    private MyHashMapAdapter list_adp = null;

    /**
     * Each of these stays null when the caller did not pass the matching extra. SyncList checks
     * each one for null before using it.
     */
    private MyHashMap clifor = null;
    private MyHashMap causmag = null;
    private MyHashMap tabdoc = null;
    private MyHashMap pardoc = null;
    private MyHashMap listin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articolilistaactivity);

        // The local database must be open before the settings query below. Without a settings row
        // with _id 1, the activity shows a toast and closes.
        Database.initializeInstance(this);
        db = Database.getInstance();
        db.openDatabase(this);

        Cursor cur = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1",null);
        if ((cur != null) && cur.moveToFirst())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // These maps come from the launching activity. SyncList later uses them to pick the
            // price-list code and the depot.
            clifor = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".clifor"));
            causmag = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".causmag"));
            tabdoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".tabdoc"));
            pardoc = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".pardoc"));
            listin = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".listin"));

            list_art = (ListView)findViewById(R.id.listmain_articoli);
            list_art.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The adapter returns null when its data is empty, so a tap on an empty list
                    // does nothing.
                    MyHashMap mex = (MyHashMap)list_art.getItemAtPosition(position);
                    if (mex == null) {
                        return;
                    }

                    // In selection mode the tapped row goes back to the caller as ".anapro". A
                    // barcode the caller passed in is sent back with it, so the caller can match
                    // the result to its scan.
                    if (getIntent().getIntExtra(".typeoper",TYPEOPER_ARTVIS) == TYPEOPER_ARTSEL)
                    {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(".lanciatoDa", "ArticoliListaActivity");
                        returnIntent.putExtra(".anapro", mex);
                        if (!Globs.checkNullEmpty(getIntent().getStringExtra(".barcode")))
                            returnIntent.putExtra(".barcode", getIntent().getStringExtra(".barcode"));

                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                    else
                    {
                        // This branch returns the row for any typeoper other than ARTSEL and
                        // ARTVIS. With ARTVIS, a tap has no effect.
                        if (getIntent().getIntExtra(".typeoper",TYPEOPER_ARTVIS) != TYPEOPER_ARTVIS)
                        {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra(".lanciatoDa", "ArticoliListaActivity");
                            returnIntent.putExtra(".anapro", mex);
                            if (!Globs.checkNullEmpty(getIntent().getStringExtra(".barcode")))
                                returnIntent.putExtra(".barcode", getIntent().getStringExtra(".barcode"));

                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                }
            });
            // A long press opens PopMenuActivity with two entries, "bind barcode" and "no
            // operation". The title is the article's code and description, and the row position is
            // passed as ".selItem".
            list_art.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    MyHashMap mex = (MyHashMap)list_art.getItemAtPosition(position);
                    if (mex == null) {
                        return true;
                    }

                    String[] desc_rowsel = new String[3];
                    int[] img_rowsel = new int[3];
                    int[] locked = new int[3];
                    int[] dim = new int[2];
                    img_rowsel[0] = R.drawable.ic_mode_edit_black_24dp;
                    desc_rowsel[0] = "Associa Codice a Barre";
                    locked[0] = 0;
                    img_rowsel[1] = R.drawable.ic_undo_black_24dp;
                    desc_rowsel[1] = "Nessuna operazione";
                    locked[1] = 0;

                    // Size of the popup in pixels, passed on as the ".dim" extra.
                    dim[0] = 450;
                    dim[1] = 450;

                    Intent intent = new Intent(context, PopMenuActivity.class);
                    intent.putExtra(".lanciatoDa", "ArticoliListaActivity");
                    intent.putExtra(".tit", "Articolo " + mex.getString("anapro_code") + "\n" + mex.getString("anapro_descript"));
                    intent.putExtra(".htit", 100);
                    intent.putExtra(".hline", 100);
                    intent.putExtra(".lock", locked);
                    intent.putExtra(".dim", dim);
                    intent.putExtra(".img", img_rowsel);
                    intent.putExtra(".desc", desc_rowsel);
                    intent.putExtra(".selItem", position);
                    // Request code 0 is used for the popup menu. onActivityResult acts only on
                    // replies whose ".lanciatoDa" is BarcodeScanActivity.
                    startActivityForResult(intent, 0);
                    Log.i(getLocalClassName(), "Lancio PopMenuActivity");
                    return true;
                }
            });

            txt_listartric = (EditText)findViewById(R.id.txt_listartric);
            txt_listartric.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Only the keyboard's search action starts a reload, and it hides the keyboard
                    // first. Other editor actions return false so the default handling still
                    // applies.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    {
                        Globs.setKeyboard(ArticoliListaActivity.this, txt_listartric, Globs.KEYB_HIDE);
                        aggiornaLista();
                        return true;
                    }
                    return false;
                }
            });

            final Button btn_listartclear = (Button)findViewById(R.id.btn_listartclear);
            btn_listartclear.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Emptying the search text and reloading brings back every non-obsolete
                    // article, up to the query limit.
                    txt_listartric.setText(Globs.DEF_STRING);
                    Globs.setKeyboard(ArticoliListaActivity.this, txt_listartric, Globs.KEYB_HIDE);
                    aggiornaLista();
                }
            });

            final Button btn_listartbarcode = (Button)findViewById(R.id.btn_listartbarcode);
            btn_listartbarcode.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The search text is cleared before scanning. If the scan is cancelled the box
                    // stays empty, but the list is not reloaded.
                    txt_listartric.setText(Globs.DEF_STRING);
                    Intent intent = new Intent(context, BarcodeScanActivity.class);
                    intent.putExtra(".lanciatoDa", getLocalClassName());
                    startActivityForResult(intent, REQUEST_BARCODE);
                }
            });

            // A caller may pass ".ricerca" to preset the filter. The first load then shows only
            // matching articles.
            final String ricerca = getIntent().getStringExtra(".ricerca");
            if (ricerca != null)
            {
                txt_listartric.setText(ricerca);
            }
            aggiornaLista();
        }
        else
        {
            Toast.makeText(context,"Impostazioni applicazione non valide!",Toast.LENGTH_LONG).show();
            finish();
        }
        // The cursor is closed in both branches, including the one where finish() has already been
        // called.
        if (cur != null) { cur.close(); }

    }

    /**
     * A new SyncList is created on every call, because an AsyncTask instance can run only once.
     * The current search text is its only parameter.
     */
    private void aggiornaLista()
    {
        SyncList sync = new SyncList();
        sync.execute(txt_listartric.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int wait, Intent data)
    {
        // Replies without data are ignored. This includes a back press from the scanner.
        if (data != null)
        {
            if (data.getStringExtra(".lanciatoDa").equalsIgnoreCase("BarcodeScanActivity"))
            {
                if (requestCode == REQUEST_BARCODE)
                {
                    // A successful scan places the barcode in the search box and reloads. The
                    // query also matches the barcode table exactly, so the scanned article is
                    // found.
                    if (wait == RESULT_OK)
                    {
                        Globs.setKeyboard(ArticoliListaActivity.this, txt_listartric, Globs.KEYB_HIDE);
                        txt_listartric.setText(data.getStringExtra(".barcode"));
                        aggiornaLista();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the database opened in onCreate.
        if (db != null) { db.closeDatabase(); }
    }

    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        if (focus) { Log.d(getLocalClassName(), "Entrata"); }
        else { Log.d(getLocalClassName(), "Uscita"); }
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_backonly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Escapes text for a single-quoted SQL literal by doubling backslashes and single quotes. For
     * example, O'K becomes O''K, and a\b becomes a\\b. Null passes through unchanged.
     */
    private static String sqlEscape(String s)
    {
        return (s == null) ? null : s.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Holds each row's TextViews, keyed by field name, so a recycled row view skips findViewById.
     */
    private static class MyViewHolder
    {
        HashMap<String, TextView> txt = new HashMap<>();
    }

    /**
     * Read-only list adapter over the query result. Each row shows code and description, depot,
     * supplier reference, stock on hand, available stock, minimum stock and price.
     */
    public class MyHashMapAdapter extends BaseAdapter
    {
        private LayoutInflater mLayInf = null;
        private Context mContext = null;
        private int mLayout = 0;
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;
        private String datecurr = null;

        public MyHashMapAdapter(Context ctx, int layout, ArrayList<MyHashMap> data)
        {
            mContext = ctx;
            mLayInf = LayoutInflater.from(ctx);
            mLayout = layout;
            mData = data;

            // The current date is taken once, when the adapter is built, and every row's price is
            // computed for that date.
            datecurr = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);
        }

        @Override
        public int getCount()
        {
            // A null list counts as empty. The adapter is built even after an error or empty
            // query, so the list simply shows nothing.
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public MyHashMap getItem(int i) {
            // Returns null when the list is empty. Otherwise an index outside the range still
            // throws.
            return (mData == null || mData.size() == 0) ? null : mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View vw, ViewGroup parent)
        {
            MyViewHolder mViewHolder;
            MyHashMap mex = getItem(pos);
            if (mex != null)
            {
                // A new view is inflated only when no recycled view is given. A recycled view
                // carries its holder in the tag.
                if (vw == null)
                {
                    vw = mLayInf.inflate(mLayout, null);
                    mViewHolder = new MyViewHolder();

                    mViewHolder.txt.put("anapro_code", (TextView) vw.findViewById(R.id.lbl_listart_codepro));
                    mViewHolder.txt.put("tabdepos_descript", (TextView) vw.findViewById(R.id.lbl_listart_codedep));
                    mViewHolder.txt.put("anapro_riforn", (TextView) vw.findViewById(R.id.lbl_listart_riforn));
                    mViewHolder.txt.put("giacen_giacatt", (TextView) vw.findViewById(R.id.lbl_listart_giac));
                    mViewHolder.txt.put("giacdisp", (TextView) vw.findViewById(R.id.lbl_listart_giacdisp));
                    mViewHolder.txt.put("giacen_scortamin", (TextView) vw.findViewById(R.id.lbl_listart_scortamin));
                    mViewHolder.txt.put("listin_prezatt", (TextView) vw.findViewById(R.id.lbl_listart_prez));
                    vw.setTag(mViewHolder);
                }
                else
                {
                    mViewHolder = (MyViewHolder) vw.getTag();
                }

                mViewHolder.txt.get("anapro_code").setText(mex.getString("anapro_code") + " - " + mex.getString("anapro_descript"));

                // Builds the depot text. For example, depot 01 named "Main", size M and no colour
                // gives "01 - Main\n - Taglia: M". A row with no depot code, because the left join
                // on stock found no match, shows "Nessuno".
                String depdescript = Globs.DEF_STRING;
                if (!Globs.checkNullEmpty(mex.getString("giacen_codedep")))
                {
                    depdescript = depdescript.concat(mex.getString("giacen_codedep"));
                    if (!Globs.checkNullEmpty(mex.getString("tabdepos_descript")))
                    {
                        depdescript = depdescript.concat(" - " + mex.getString("tabdepos_descript"));
                    }

                    if (!Globs.checkNullEmpty(mex.getString("giacen_codetag")) || !Globs.checkNullEmpty(mex.getString("giacen_codecol")))
                    {
                        depdescript = depdescript.concat("\n");
                        if (!Globs.checkNullEmpty(mex.getString("giacen_codetag")))
                        {
                            depdescript = depdescript.concat(" - Taglia: " + mex.getString("giacen_codetag"));
                        }
                        if (!Globs.checkNullEmpty(mex.getString("giacen_codecol")))
                        {
                            depdescript = depdescript.concat(" - Colore: " + mex.getString("giacen_codecol"));
                        }
                    }
                }
                else
                {
                    depdescript = "Nessuno";
                }

                mViewHolder.txt.get("tabdepos_descript").setText(depdescript);
                mViewHolder.txt.get("anapro_riforn").setText(mex.getString("anapro_riforn"));
                // Default values are set first so that a recycled view never shows the previous
                // row's figures. They are then overwritten when a stock row was joined.
                mViewHolder.txt.get("giacen_giacatt").setText(Globs.setdec(Globs.DEF_DOUBLE, "###,##0.##", ',') + " " + mex.getString("anapro_unitamis"));
                mViewHolder.txt.get("giacdisp").setText(Globs.setdec(Globs.DEF_DOUBLE, "###,##0.##", ',') + " " + mex.getString("anapro_unitamis"));
                mViewHolder.txt.get("giacen_scortamin").setText(Globs.setdec(Globs.DEF_DOUBLE, "###,##0.##", ',') + " " + mex.getString("anapro_unitamis"));
                if (mex.getString("giacen_codepro") != null)
                {
                    mViewHolder.txt.get("giacen_giacatt").setText(Globs.setdec(mex.getDouble("giacen_giacatt"), "###,##0.##", ',') + " " + mex.getString("anapro_unitamis"));
                    // Available stock is on hand plus ordered from suppliers minus committed to
                    // customers. For example, 10 + 5 - 3 gives 12.
                    mViewHolder.txt.get("giacdisp").setText(Globs.setdec(mex.getDouble("giacen_giacatt") + mex.getDouble("giacen_qtaordfor") - mex.getDouble("giacen_qtaimpcli"), "###,##0.##", ',') + " " + mex.getString("anapro_unitamis"));
                    mViewHolder.txt.get("giacen_scortamin").setText(Globs.setdec(mex.getDouble("giacen_scortamin"), "###,##0.##", ',') + " " + mex.getString("anapro_unitamis"));
                }

                // listin_pro is non-null only when the price-list join matched. The price is then
                // computed for quantity 1 on the adapter's date, and the default value stays if
                // the calculation returns null.
                if (mex.getString("listin_pro") != null)
                {
                    mViewHolder.txt.get("listin_prezatt").setText(Globs.setdec(Globs.DEF_DOUBLE, "###,##0.00", ',') + " €");
                    MyHashMap listinfo = Gest_Listin.calcola_prezzo(datecurr, new Double(1), mex, 1, Gest_Listin.MODPREZZ_NULL, null, null);
                    if (listinfo != null)
                    {
                        mViewHolder.txt.get("listin_prezatt").setText(Globs.setdec(listinfo.getDouble("listin_prezatt"), "###,##0.00#", ',') + " €");
                    }
                }
            }
            return vw;
        }

        public ArrayList<MyHashMap> getVettData()
        {
            return mData;
        }
        
        /**
         * Empty or null maps are ignored. An index outside the current range appends at the end
         * instead of failing.
         */
        public void insertRow(int index, MyHashMap mdata)
        {
            if ( (mdata != null) && (!mdata.isEmpty()) )
            {
                if ( (index < 0) || (index >= mData.size()) )
                {
                    mData.add(mdata);
                }
                else
                {
                    mData.add(index, mdata);
                }
                super.notifyDataSetChanged();
            }
        }

        /**
         * Replaces a row only when the index exists. Otherwise nothing changes and no refresh is
         * sent.
         */
        public void updateRow(int index, MyHashMap mdata)
        {
            if ( (mdata != null) && (!mdata.isEmpty()) )
            {
                if ( (index >= 0) && (index < mData.size()) )
                {
                    mData.set(index, mdata);
                    super.notifyDataSetChanged();
                }
            }
        }

        /**
         * An index outside the range is ignored.
         */
        public void deleteRow(int index)
        {
            if ( (index >= 0) && (index < mData.size()) )
            {
                mData.remove(index);
                super.notifyDataSetChanged();
            }
        }

        /**
         * Clears the shared list the adapter was built with, so the caller's ArrayList is emptied
         * too.
         */
        public void delAllRow()
        {
            mData.clear();
            super.notifyDataSetChanged();
        }
    }

    //GESTIONI ASINCRONE:
    private class SyncList extends AsyncTask<String, String, String>
    {
        /**
         * The dialog blocks the UI while the query runs. mex holds the message shown by
         * onPostExecute when the result is not RET_OK.
         */
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String where = Globs.DEF_STRING;

        private ArrayList<MyHashMap> vett = null;

        /**
         * The dialog cannot be dismissed by tapping outside it. The only way out is its stop
         * button, which cancels the task with interruption. The screen is kept on while the dialog
         * is shown.
         */
        public SyncList()
        {
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento lista...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(Dialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SyncList.this.cancel(true);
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

        /**
         * Picks a price-list code and a depot from the caller's maps, builds a single SELECT on
         * anapro with joins on stock, depots and price list, and runs it on the company database.
         * It returns RET_OK, RET_NODATA or RET_ERROR, and leaves the rows in vett.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String ret = Globs.RET_OK;

            //ESTRAGGO CODICE LISTINO:
            String codelis = Globs.DEF_STRING;
            // The customer's price list is taken first. A price list passed by the caller
            // overrides it, even if that list's code is null.
            if ((clifor != null) && (clifor.getString("clifor_codlis") != null)) { codelis = clifor.getString("clifor_codlis"); }
            if (listin != null) { codelis = listin.getString("listin_code"); }

            // When neither map gives a code, the movement reason's subject type chooses the
            // company default. Type 0 gives the sales list, type 1 the purchase list, and any
            // other type the internal list.
            if (codelis.isEmpty())
            {
                if (causmag != null)
                {
                    if (causmag.getInt("causmag_typesogg").equals(0)) { codelis = Globs.AZIENDA.getString("azienda_codlisven"); }
                    else if (causmag.getInt("causmag_typesogg").equals(1)) { codelis = Globs.AZIENDA.getString("azienda_codlisacq"); }
                    else { codelis = Globs.AZIENDA.getString("azienda_codlisint"); }
                }

                if (tabdoc != null) //riassegno se documento magazzino interno
                {
                    // Document types 9, 10 and 11 replace any code chosen from the reason with the
                    // company's internal list. This happens only when no customer or caller code
                    // was found.
                    if (tabdoc.getInt("tabdoc_typedoc").equals(11)
                            || tabdoc.getInt("tabdoc_typedoc").equals(9)
                            || tabdoc.getInt("tabdoc_typedoc").equals(10))
                    {
                        codelis = Globs.AZIENDA.getString("azienda_codlisint");
                    }
                }
            }

            //LEGGO SOLTANTO D'INTERESSE:
            String codedep = Globs.DEF_STRING;
            // With a movement reason, its depot limits the stock join to that depot. Without one,
            // an article with stock in several depots appears once per depot.
            if (causmag != null) { codedep = causmag.getString("causmag_deposito"); }

            String myselect = Globs.DEF_STRING;
            String join = Globs.DEF_STRING;

            //ESTRAGGO LISTA GIACENZA ED ESTRAGGO ARTICOLO DALLA RICERCA FORNITA:
            join =  " LEFT JOIN giacen ON anapro_code = giacen_codepro";
            // The depot condition sits in the ON clause rather than the WHERE, so articles with no
            // stock in that depot still appear, with null stock fields.
            if (!Globs.checkNullEmpty(codedep))
                join =  " LEFT JOIN giacen ON anapro_code = giacen_codepro AND giacen_codedep = '" + sqlEscape(codedep) + "'";

            join += " LEFT JOIN tabdepos ON tabdepos_code = giacen_codedep";

            // When the document settings ask for price-list articles, a RIGHT JOIN keeps
            // price-list rows as the driving side. Otherwise a LEFT JOIN keeps every article and
            // adds its price when one exists.
            if ( (pardoc != null) && pardoc.getBoolean("pardoc_artlistin") )
            {
                if (!Globs.checkNullEmpty(codelis))
                {
                    join += " RIGHT JOIN listin ON listin_code = '" + sqlEscape(codelis) + "' AND listin_pro = anapro_code";
                }
                else
                    join += " RIGHT JOIN listin ON listin_pro = anapro_code";
            }
            else
            {
                join += " LEFT JOIN listin ON listin_code = '" + sqlEscape(codelis) + "' AND listin_pro = anapro_code";
            }

            where = Globs.DEF_STRING;

            where += " @AND anapro_obsoleto = 0";

            // Each filter is added to where behind an "@AND" marker. Because the obsolete filter
            // is always present, where is never empty. For example, " @AND anapro_obsoleto = 0
            // @AND (...)" becomes " WHERE anapro_obsoleto = 0 AND (...)".
            String searchtext = Globs.DEF_STRING;
            if ( (params != null) && (params.length > 0) )
            {
                searchtext = params[0];
            }

            // The search text matches by substring on code, description, supplier reference and
            // both old codes. It matches the barcode table only by exact equality, so a partial
            // barcode finds nothing through that path.
            if (!Globs.checkNullEmpty(searchtext))
            {
                // escape del testo digitato prima di inserirlo nella query
                searchtext = sqlEscape(searchtext);
                where += " @AND (anapro_code LIKE '%" + searchtext + "%'"
                        + " OR anapro_descript LIKE '%" + searchtext + "%'"
                        + " OR anapro_riforn LIKE '%" + searchtext + "%'"
                        + " OR anapro_oldcode_1 LIKE '%" + searchtext + "%'"
                        + " OR anapro_oldcode_2 LIKE '%" + searchtext + "%'"
                        + " OR anapro_code IN (SELECT barcode_code FROM barcode WHERE barcode_barcode = '" + searchtext + "'))";
            }

            //INSERITO FITLRO PER PREFERIRE LISTINO ANZICHE' ANAPRO:
            if ( (pardoc != null) && pardoc.getBoolean("pardoc_artlistin") )
                where += " @AND listin_code = '" + sqlEscape(codelis) + "' @AND listin_pro <> ''";

            // il primo @AND diventa WHERE, i successivi AND
            myselect = "SELECT * FROM anapro" + join
                    + (!where.isEmpty() ? where.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND") : where)
                    + " ORDER BY anapro_code ASC";

            // A positive limit caps the row count. With ORDER BY, the rows kept are the first ones
            // in code order.
            if (MySQL.QUERY_LIMIT > 0)
            {
                myselect += " LIMIT " + MySQL.QUERY_LIMIT;
            }

            // The query runs on the company database named by Database.DBAZI_NAME. A failure comes
            // back as a first row holding an "errmex" key, not as an exception.
            vett = MySQL.selectQueryVett(Database.DBAZI_NAME, myselect);
            if ((vett == null) || (vett.isEmpty()))
            {
                mex = "Nessun dato!";
                return Globs.RET_NODATA;
            }

            // On error the list is cleared, so the adapter built afterwards shows an empty list
            // next to the error toast.
            if (vett.get(0).containsKey("errmex"))
            {
                mex = vett.get(0).getString("errmex");
                vett.clear();
                return Globs.RET_ERROR;
            }

            return ret;
        }

        /**
         * Expects a type and message pair. Only the "POPMEX" type changes the dialog text.
         */
        protected void onProgressUpdate(String... info)
        {
            String tipo = info[0];
            String mex = info[1];

            if ( tipo.equalsIgnoreCase("POPMEX") ) { dlg.setMessage(mex); }
        }

        /**
         * After a cancel, AsyncTask calls this method instead of onPostExecute, so the list keeps
         * its previous adapter.
         */
        protected void onCancelled()
        {
            if (dlg != null) { dlg.dismiss(); }
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        /**
         * Runs on the UI thread. The dialog is closed, any non-OK result shows mex, and a new
         * adapter always replaces the old one.
         */
        protected void onPostExecute(String result)
        {
            if (dlg != null) { dlg.dismiss(); }

            if (result.equalsIgnoreCase(Globs.RET_OK)) { ;; }
            else
            {
                Toast.makeText(context, this.mex, Toast.LENGTH_LONG).show();
            }

            list_adp = new MyHashMapAdapter(context, R.layout.articolilista_rows, vett);
            if (list_adp != null)
            {
                list_art.setAdapter(list_adp);
            }
        }
    }
}
