/*
 * Shows a searchable list of transport vehicles read from the traspmezzi table and, in selection
 * mode, hands the tapped row back to the calling activity. onCreate opens the local Database,
 * wires the list tap, the search key and the clear button, fills the search box from the
 * ".ricerca" extra, then calls aggiornaLista. aggiornaLista starts a SyncList task, which builds
 * the SQL from the search text and the optional ".traspmezzi_typemezzo" extra, runs it through
 * MySQL.selectQueryVett off the UI thread, and installs a new MyHashMapAdapter over the rows. A
 * tap with ".typeoper" equal to TYPEOPER_SEL runs CheckRow, which calls checkClifor and on success
 * returns the row with RESULT_OK. Back and the toolbar home arrow both return RESULT_CANCELED.
 */
package delta.it.jcometapp.trasporti;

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

import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.HashMap;

public class trasp0100 extends AppCompatActivity {

    //region Constants - Static
    public static int TYPEOPER_VIS = 0;
    public static int TYPEOPER_SEL = 1;
    //endregion Constants - Static

    //region Member Variables
    private Context context = this;
    /**
     * Opened in onCreate and closed in onDestroy, so its lifetime matches the activity.
     */
    private Database db = null;
    /**
     * Replaced by a fresh adapter on every list refresh in SyncList.onPostExecute.
     */
    private MyHashMapAdapter list_adp = null;
    //endregion Member Variables

    //region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trasp0100);

        // initializeInstance must run before getInstance so the shared instance exists before it
        // is opened.
        Database.initializeInstance(this);
        db = Database.getInstance();
        db.openDatabase(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);

        // Visualizza il pulsante per tornare indietro
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //region ListView - OnItemClick
        ((ListView) findViewById(R.id.listmain_traspmezzi)).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The ListView asks the adapter's getItem, which returns null when the
                        // loaded data is empty.
                        MyHashMap rowsel = (MyHashMap) ((ListView) findViewById(R.id.listmain_traspmezzi)).getItemAtPosition(position);
                        if (rowsel == null)
                            return;

                        // Only TYPEOPER_SEL starts the check-and-return flow; in view mode, or
                        // with any other value, a tap does nothing.
                        if (getIntent().getIntExtra(".typeoper", TYPEOPER_VIS) == TYPEOPER_SEL) {
                            CheckRow ckr = new trasp0100.CheckRow(rowsel);
                            ckr.execute();
                        } else if (getIntent().getIntExtra(".typeoper", TYPEOPER_VIS) == TYPEOPER_VIS) {
                            // view mode: no action on click
                        }
                    }
                }
        );
        //endregion ListView - OnItemClick

        //region Text - OnEditorActionListener
        ((EditText) findViewById(R.id.txt_traspmezzi_find)).setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the keyboard's search action reloads the list; returning false for
                        // other actions leaves them to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            Globs.setKeyboard(trasp0100.this, (EditText) findViewById(R.id.txt_traspmezzi_find), Globs.KEYB_HIDE);
                            aggiornaLista();
                            return true;
                        }
                        else
                            return false;
                    }
                }
        );
        //endregion Text - OnEditorActionListener

        //region Button - OnClickListener
        ((Button) findViewById(R.id.btn_traspmezzi_clear)).setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText) findViewById(R.id.txt_traspmezzi_find)).setText("");
                        // Hides the keyboard and reloads after clearing, so the list drops the
                        // text filter but still applies any vehicle-type filter from the intent.
                        Globs.setKeyboard(trasp0100.this, (EditText) findViewById(R.id.txt_traspmezzi_find), Globs.KEYB_HIDE);
                        aggiornaLista();
                    }
                }
        );
        //endregion Button - OnClickListener

        String ricerca = getIntent().getStringExtra(".ricerca");

        // The prefilled text is set before the first aggiornaLista call, so the initial load is
        // already filtered by it.
        if (ricerca != null) {
            ((EditText) findViewById(R.id.txt_traspmezzi_find)).setText(ricerca);
        }

        aggiornaLista();

    }
    //endregion onCreate

    //region aggiornaLista()
    private void aggiornaLista() {
        // A new task is created on every refresh because an AsyncTask instance can be executed
        // only once; the current search text is its single parameter.
        SyncList sync = new SyncList();
        sync.execute(((EditText) findViewById(R.id.txt_traspmezzi_find)).getText().toString());
    }
    //endregion aggiornaLista()

    //region onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // prendo il risultato passato col setresult() dalla prima activity
            String activ = data.getStringExtra(".lanciatoDa");
        }
    }
    //endregion onActivityResult

    //region onDestroy
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handle opened in onCreate.
        if (db != null)
            db.closeDatabase();
    }
    //endregion onDestroy

    //region onWindowFocusChanged
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            Log.d(getLocalClassName(), "Entrata");
        else
            Log.d(getLocalClassName(), "Uscita");
    }
    //endregion onWindowFocusChanged

    //region onBackPressed
    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed, which finishes the activity;
        // ".lanciatoDa" tells the caller which screen answered.
        Intent intent = new Intent();
        intent.putExtra(".lanciatoDa", getLocalClassName());
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }
    //endregion onBackPressed

    //region onResume
    @Override
    protected void onResume() {
        super.onResume();
    }
    //endregion onResume

    //region onPause
    @Override
    protected void onPause() {
        super.onPause();
    }
    //endregion onPause

    //region onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu layout named menu_backonly is inflated into the toolbar.
        getMenuInflater().inflate(R.menu.menu_backonly, menu);
        return true;
    }
    //endregion onCreateOptionsMenu

    //region onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // gestisce gli eventi click sui bottoni della toolbar

        if (item.getItemId() == android.R.id.home) {
            // Routing the home arrow through onBackPressed makes it return the same
            // RESULT_CANCELED intent as the hardware back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion onOptionsItemSelected

    public boolean checkClifor(MyHashMap rowsel) {
        // Starts true and is returned unchanged, so CheckRow always reports success with the code
        // as shown.
        boolean ret = true;

        return ret;
    } // checkClifor

    //region SubClasses
    public class MyHashMapAdapter extends BaseAdapter {
        private Context mContext = null;
        private LayoutInflater mLayInf = null;
        private int mLayout = 0;
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;

        public MyHashMapAdapter (Context context, int layout, ArrayList<MyHashMap> vett) {

            mContext = context;
            mLayInf = LayoutInflater.from(context);
            mLayout = layout;
            mData = vett;

        } // constructor

        @Override
        public int getCount() {
            // SyncList passes a null list when the query returned nothing or failed; it counts as
            // zero rows.
            if (mData == null)
                return 0;

            return mData.size();
        } // getCount

        @Override
        public MyHashMap getItem(int position) {

            // Returns null only for empty data; a position outside a non-empty list throws from
            // ArrayList.get.
            if (mData == null || mData.size() == 0)
                return null;

            return mData.get(position);
        } // getItem

        @Override
        public long getItemId(int position) {
            // The row id is just its position, so ids shift after any insert or delete.
            return position;
        } // getItemId

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHashMap currentListData = getItem(position);

            if (currentListData != null) {
                MyViewHolder listViewHolder = null;
                // Inflates and looks up the TextViews only when no recycled view is offered,
                // caching them in the view's tag; recycled views reuse the cached lookups.
                if (convertView == null) {
                    convertView = mLayInf.inflate(mLayout, null);
                    listViewHolder = new MyViewHolder();

                    // Inserire nella HashMap.put(nome_componente, id_gui) dei componenti del layout presenti nella singola lista
                    listViewHolder.txt.put("traspmezzi_descript", (TextView) convertView.findViewById(R.id.lbl_traspmezzi_descript));
                    listViewHolder.txt.put("traspmezzi_targa", (TextView) convertView.findViewById(R.id.lbl_traspmezzi_targa));

                    convertView.setTag(listViewHolder);
                } else {
                    listViewHolder = (MyViewHolder) convertView.getTag();
                }

                // Each recycled view is always overwritten with the current row's values, so no
                // stale text carries over.
                listViewHolder.txt.get("traspmezzi_descript").setText(currentListData.getString("traspmezzi_descript"));
                listViewHolder.txt.get("traspmezzi_targa").setText(currentListData.getString("traspmezzi_targa"));

            } // if

            return convertView;
        } // getView

        public ArrayList<MyHashMap> getVettData() {
            return mData;
        } // getVettData

        public void insertRow(int position, MyHashMap rowToAdd) {

            // Rows that are null or empty are ignored.
            if (rowToAdd != null && !rowToAdd.isEmpty()) {

                // Any out-of-range position appends: with 3 rows, position 5 or -1 adds the row at
                // index 3; position 1 inserts it before the current second row.
                if (position < 0 || position >= mData.size())
                    mData.add(rowToAdd);
                else
                    mData.add(position, rowToAdd);

                notifyDataSetChanged();

            } // if

        } // insertRow

        public void updateRow(int position, MyHashMap rowToUpdate) {

            // Does nothing unless the row is non-empty and the position is an existing index, so
            // it never grows the list.
            if (rowToUpdate != null && !rowToUpdate.isEmpty() &&
                    position >= 0 && position < mData.size()) {

                mData.set(position, rowToUpdate);
                notifyDataSetChanged();

            } // if

        } // updateRow

        public void deleteRow(int position) {

            // Positions outside 0 to size-1 are ignored.
            if (position >= 0 && position < mData.size()) {

                mData.remove(position);
                notifyDataSetChanged();

            } // if

        } // deleteRow

        public void delAllRow() {

            // Empties the list this adapter shares with its creator, then redraws.
            mData.clear();
            notifyDataSetChanged();

        } // delAllRow

    } // MyHashMapAdapter

    /**
     * Loads the vehicle list in the background; its parameter is the search text, and the RET_OK
     * or RET_ERROR string it returns goes to onPostExecute along with the rows in vett.
     */
    private class SyncList extends AsyncTask<String, String, String> {
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String where = Globs.DEF_STRING;

        private ArrayList<MyHashMap> vett = null;

        public SyncList() {
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento lista...");
            dlg.setIndeterminate(true);
            // The dialog cannot be dismissed by tapping outside or pressing back; only its button
            // stops the task.
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // After cancel(true), onCancelled runs instead of onPostExecute, so
                            // the list is not replaced.
                            SyncList.this.cancel(true);
                            dialog.dismiss();

                        } // onClick
                    } // OnClickListener
            );
            // Keeps the screen awake while the dialog is on screen.
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } // SyncList

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dlg.show();
        } // onPreExecute

        @Override
        protected String doInBackground(String... params) {
            String result = Globs.RET_OK;

            String filterText = Globs.DEF_STRING;
            if (params != null && params.length > 0)
                filterText = params[0];

            String filter = Globs.DEF_STRING;

            // -1 means the caller passed no vehicle type, so no type condition is added.
            int type = getIntent().getIntExtra(".traspmezzi_typemezzo", -1);
            // Conditions are joined with an @AND placeholder; the first one is turned into WHERE
            // below and the rest into AND.
            if (type != -1)
                filter = filter.concat(" @AND traspmezzi_typemezzo = " + type);

            if (!Globs.checkNullEmpty(filterText)) {
                // escape the search text so it stays inside the LIKE literals
                String likeText = filterText.replace("\\", "\\\\").replace("'", "''");
                // Substring match on code, description or plate; with type 2 and text ab the
                // filter ends up " WHERE traspmezzi_typemezzo = 2 AND (traspmezzi_code LIKE '%ab%'
                // OR ...)".
                filter = filter.concat(" @AND (traspmezzi_code LIKE '%" + likeText + "%' OR traspmezzi_descript LIKE '%" + likeText + "%' OR traspmezzi_targa LIKE '%" + likeText + "%')");
            }

            if (!filter.isEmpty())
                filter = filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

            // Each condition begins with a space, so "FROM traspmezzi" joins the WHERE clause
            // without running the words together.
            String query = "SELECT * " +
                    "FROM traspmezzi" +
                    filter +
                    " ORDER BY traspmezzi_descript ASC";

            // A row cap is appended only when MySQL.QUERY_LIMIT is positive.
            if (MySQL.QUERY_LIMIT > 0)
                query = query.concat(" LIMIT " + MySQL.QUERY_LIMIT);

            vett = MySQL.selectQueryVett(Database.DBAZI_NAME, query);

            // Three outcomes: no rows leaves result RET_OK with a null list, a first row carrying
            // "errmex" yields RET_ERROR and its message, and anything else keeps the rows.
            if (vett == null || vett.isEmpty() || vett.get(0).containsKey("errmex")) {
                if (vett != null && !vett.isEmpty() && vett.get(0).containsKey("errmex")) {
                    mex = vett.get(0).getString("errmex");

                    result = Globs.RET_ERROR;
                } // if

                vett = null;
            } // if

            return result;
        } // doInBackground

        @Override
        protected void onProgressUpdate(String... op) {
            // Expects a tag in op[0] and, for "POPMEX", the new dialog text in op[1].
            if (op[0].equalsIgnoreCase("POPMEX"))
                dlg.setMessage(op[1]);

        } // onProgressUpdate

        @Override
        protected void onCancelled() {
            if (dlg != null)
                dlg.dismiss();

            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        } // onCancelled

        @Override
        protected void onPostExecute(String result) {
            if (dlg != null)
                dlg.dismiss();

            // On failure the message read from the "errmex" row is shown.
            if (!result.equalsIgnoreCase(Globs.RET_OK)) {
                Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
            } // if

            // The adapter is rebuilt even when vett is null, which shows an empty list in place of
            // the previous one.
            list_adp = new MyHashMapAdapter(context, R.layout.trasp0100_rows, vett);
            if (list_adp != null)
                ((ListView) findViewById(R.id.listmain_traspmezzi)).setAdapter(list_adp);

        } // onPostExecute

    } // SyncList

    /**
     * Caches a row's TextViews by column name so getView skips repeated findViewById calls.
     */
    private static class MyViewHolder {
        HashMap<String, TextView> txt = new HashMap<>();
    } // MyViewHolder

    /**
     * Runs checkClifor on the tapped row in the background and, if it passes, returns that row to
     * the caller.
     */
    private class CheckRow extends AsyncTask<String, String, String> {
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;

        private MyHashMap rowsel;

        public CheckRow(MyHashMap row) {
            rowsel = row;

            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            // Same non-cancelable dialog as SyncList, with its own button to stop the check.
            dlg.setMessage("Controllo soggetto...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            CheckRow.this.cancel(true);
                            dialog.dismiss();

                        } // onClick
                    } // OnClickListener
            );
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } // CheckRow

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (dlg != null)
                dlg.show();
        } // onPreExecute

        @Override
        protected String doInBackground(String... params) {
            String result = Globs.RET_OK;

            // A false result from checkClifor becomes RET_ERROR, which leaves the activity open.
            boolean ret = checkClifor(rowsel);
            if (!ret)
                return Globs.RET_ERROR;

            return result;
        } // doInBackground

        @Override
        protected void onProgressUpdate(String... op) {
            if (op[0].equalsIgnoreCase("POPMEX"))
                dlg.setMessage(op[1]);

        } // onProgressUpdate

        @Override
        protected void onCancelled() {
            if (dlg != null)
                dlg.dismiss();

            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        } // onCancelled

        @Override
        protected void onPostExecute(String result) {
            if (dlg != null)
                dlg.dismiss();

            // Only on success is the row returned under ".rowsel" with RESULT_OK before the
            // activity closes; on RET_ERROR the user stays on the list.
            if (result.equalsIgnoreCase(Globs.RET_OK)) {
                Intent intent = new Intent();
                intent.putExtra(".lanciatoDa", getLocalClassName());
                intent.putExtra(".rowsel", rowsel);
                setResult(RESULT_OK, intent);
                finish();
            } // if

        } // onPostExecute

    } // CheckRow

    //endregion SubClasses

} // Class : trasp0100
