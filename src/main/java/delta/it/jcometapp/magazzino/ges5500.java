/*
 * Activity that lists rows of the listin table, queried through MySQL and filtered by fixed keys,
 * the search box and listin_pro = ''. onCreate opens the local Database, checks that a settings
 * row exists and wires the toolbar, list clicks, search box and clear button. aggiornaLista starts
 * a SyncList task, which builds and runs the query off the UI thread and then installs a fresh
 * MyHashMapAdapter on the list. When ".typeoper" is TYPEOPER_SEL, tapping a row returns it to the
 * caller. A long press opens PopMenuActivity for the row.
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
import java.util.Iterator;
import java.util.Map;

public class ges5500 extends AppCompatActivity {

    /**
     * The activity itself, used by the inner adapter and task as the context for dialogs, toasts
     * and layout inflation.
     */
    private Context context = this;

    /**
     * Opened in onCreate and closed in onDestroy; here it is used only to check the settings row.
     */
    private Database db = null;
    /**
     * Launch descriptor from the ".gl" extra: progra gives the toolbar title and fixkeys adds
     * query conditions; SyncList creates one if none was passed.
     */
    private Gest_Lancio gl = null;
    private EditText txt_ricerca = null;
    private ListView list_data = null;
    private MyHashMapAdapter list_adpt = null;
    /**
     * Values of the ".typeoper" extra; an absent extra reads as TYPEOPER_GES (0).
     */
    public static int TYPEOPER_SEL = 1;
    public static int TYPEOPER_GES = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ges5500);

        // The singleton must be initialized with a context before getInstance returns it; the
        // matching closeDatabase is in onDestroy.
        Database.initializeInstance(context);
        db = Database.getInstance();
        db.openDatabase(this);

        gl = (Gest_Lancio) getIntent().getSerializableExtra(".gl");

        // Without the settings row with _id 1, the else branch shows a toast and finishes before
        // any view is wired; the cursor is closed right after the check either way.
        Cursor res = db.getDb().rawQuery("SELECT * FROM settings WHERE _id = 1", null);
        boolean hasSettings = res != null && res.moveToFirst();
        if (res != null) res.close();
        if (hasSettings) {
            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_settings);
            setSupportActionBar(myToolbar);
            // The title comes from the launch descriptor only when one was passed in; otherwise
            // the default title stays.
            if (gl != null)
                getSupportActionBar().setTitle(gl.progra.getString("progra_descript"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);


            list_data = (ListView) findViewById(R.id.listmain_docs);
            list_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemAtPosition goes through the adapter's getItem, which returns null for
                    // an empty list, hence the guard.
                    MyHashMap selRow = (MyHashMap) list_data.getItemAtPosition(position);
                    if (selRow == null) return;

                    // In selection mode the tapped row goes into the result under ".selrow" with
                    // RESULT_OK, and finish() hands it back to the caller's onActivityResult.
                    if (getIntent().getIntExtra(".typeoper", TYPEOPER_GES) == TYPEOPER_SEL) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(".lanciatoDa", "ges5500");
                        resultIntent.putExtra(".selrow", selRow);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        if (getIntent().getIntExtra(".typeoper", TYPEOPER_GES) == TYPEOPER_GES) {

                        }
                    }

                }


            });
            list_data.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    MyHashMap selRow = (MyHashMap) list_data.getItemAtPosition(position);
                    if (selRow == null) return true;

                    // PopMenuActivity receives parallel arrays indexed by menu entry; here only
                    // entry 0 (an undo icon and its label) is filled, dim's first two slots get
                    // 450, and the remaining slots keep Java defaults of 0 and null.
                    int[] lock = new int[3];
                    int[] dim = new int[3];
                    int[] img = new int[3];
                    String[] desc = new String[3];

                    dim[0] = 450;
                    dim[1] = 450;

                    img[0] = R.drawable.ic_undo_black_24dp;
                    desc[0] = "Nessuna operazionee";
                    lock[0] = 0;

                    Intent myIntent = new Intent(context, PopMenuActivity.class);
                    myIntent.putExtra(".lanciatoDa", getLocalClassName());
                    // The popup title shows the row's code and description on two lines.
                    myIntent.putExtra(".tit", "Riga: " + selRow.getString("listin_code") + "\n" + selRow.getString("listin_descript"));
                    myIntent.putExtra(".htit", 100);
                    myIntent.putExtra(".hline", 100);
                    myIntent.putExtra(".lock", lock);
                    myIntent.putExtra(".dim", dim);
                    myIntent.putExtra(".img", img);
                    myIntent.putExtra(".desc", desc);
                    myIntent.putExtra(".selItem", position);
                    startActivityForResult(myIntent, 0);

                    Log.i(getLocalClassName(), "Lancio PopMenuActivity");
                    return true;
                }
            });

            txt_ricerca = (EditText) findViewById(R.id.txt_listin_ric);
            txt_ricerca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's Search action hides the keyboard and reloads; returning
                    // false for other actions leaves them to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        Globs.setKeyboard(ges5500.this, txt_ricerca, Globs.KEYB_HIDE);
                        aggiornaLista();
                        return true;
                    }
                    return false;
                }
            });
            Button btnclear = (Button) findViewById(R.id.btn_listin_clear);
            btnclear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Emptying the text before reloading means the next query carries no LIKE
                    // condition.
                    txt_ricerca.setText(Globs.DEF_STRING);
                    Globs.setKeyboard(ges5500.this, txt_ricerca, Globs.KEYB_HIDE);
                    aggiornaLista();
                }
            });
            String tmp = null;
            // An optional ".ricerca" extra pre-fills the search box, so the first load is already
            // filtered.
            tmp = getIntent().getStringExtra(".ricerca");
            if (tmp != null) txt_ricerca.setText(tmp);

            aggiornaLista();
        } else {
            Toast.makeText(context, "Impostazioni applicazione non valide!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    private void aggiornaLista() {
        // A new SyncList is needed on every call because an AsyncTask instance can execute only
        // once; it gets the current box text as its single parameter.
        new SyncList().execute(txt_ricerca.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String chiamente = null;
        if (data != null) {
            chiamente = data.getStringExtra(".lanciatoDa");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the connection opened in onCreate.
        if (db != null) db.closeDatabase();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus == true) {
            Log.d(getLocalClassName(), "Entrata");
        } else {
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
        getMenuInflater().inflate(R.menu.menu_backonly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the Back key and finishes this activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Adapter over the query result: each MyHashMap row is keyed by column name and shown in the
     * given row layout.
     */
    public class MyHashMapAdapter extends BaseAdapter {
        private LayoutInflater mLayInf = null;
        private int mLayout = 0;
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;
        private String datecurr = null;

        private Context mContext = null;

        public MyHashMapAdapter(Context context, int layout, ArrayList<MyHashMap> data) {
            mContext = context;
            mLayInf = LayoutInflater.from(context);
            mLayout = layout;
            mData = data;
            datecurr = Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATE);
        }

        @Override
        public int getCount() {
            if (mData == null) return 0;
            return mData.size();
        }

        @Override
        public MyHashMap getItem(int position) {
            // Returns null for an empty list so the click handlers can bail out; on a non-empty
            // list an out-of-range position still throws from ArrayList.get.
            if (mData == null || mData.size() == 0) return null;
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHashMap riga = getItem(position);

            if (riga != null) {
                MyViewHolder holder;

                // A recycled row view already carries its holder as tag, so findViewById runs only
                // when a row view is first inflated.
                if (convertView == null) {
                    convertView = mLayInf.inflate(mLayout, null);
                    holder = new MyViewHolder();
                    holder.txt.put("listin_code", ((TextView) convertView.findViewById(R.id.lbl_listlis_code)));
                    holder.txt.put("listin_descript", ((TextView) convertView.findViewById(R.id.lbl_listlis_desc)));
                    holder.txt.put("listin_lordiva", ((TextView) convertView.findViewById(R.id.lbl_listlis_type)));
                    convertView.setTag(holder);
                } else {
                    holder = (MyViewHolder) convertView.getTag();
                }

                holder.txt.get("listin_code").setText(riga.getString("listin_code"));
                holder.txt.get("listin_descript").setText(riga.getString("listin_descript"));
                // The listin_lordiva flag picks the label: true shows "Lordo IVA", false shows
                // "Netto IVA".
                if(riga.getBoolean("listin_lordiva"))
                    holder.txt.get("listin_lordiva").setText("Lordo IVA");
                else
                    holder.txt.get("listin_lordiva").setText("Netto IVA");
            }

            return convertView;
        }

        public ArrayList<MyHashMap> getVettData() {
            return mData;
        }

        /**
         * Null or empty rows are ignored; a position outside 0..size-1 appends instead. With 5
         * rows, a position of 5 or -1 adds the row as the sixth.
         */
        public void insertRow(int position, MyHashMap data) {
            if (data == null || data.isEmpty()) return;
            if (position >= 0 && position < mData.size())
                mData.add(position, data);
            else
                mData.add(data);
            notifyDataSetChanged();
        }

        /**
         * Replaces a row only for a valid position and a non-empty row; anything else leaves the
         * list unchanged.
         */
        public void updateRow(int position, MyHashMap data) {
            if (data == null || data.isEmpty()) return;
            if (position < 0 || position >= mData.size()) return;
            mData.set(position, data);
            notifyDataSetChanged();
        }

        public void deleteRow(int position) {
            if (position < 0 || position >= mData.size()) return;
            mData.remove(position);
            notifyDataSetChanged();
        }

        /**
         * mData is the same list the task passed in, so clearing it here also empties that task's
         * vett.
         */
        public void delAllRow() {
            mData.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Maps column names to the row's TextViews so getView can set texts by key.
     */
    private static class MyViewHolder {
        HashMap<String, TextView> txt = new HashMap<String, TextView>();
    }



    private class SyncList extends AsyncTask<String, String, String> {

        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private ArrayList<MyHashMap> vett = null;

        /**
         * The dialog is built here but shown only in onPreExecute; its cancel button calls
         * cancel(true), so onCancelled runs instead of onPostExecute.
         */
        public SyncList() {
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento lista...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                    dialog.dismiss();
                }
            });
            // Keeps the screen on while the dialog is visible during the query.
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show();
        }

        protected String doInBackground(String... params) {
            String ret = Globs.RET_OK;
            // Makes sure a descriptor exists even when the activity was started without the ".gl"
            // extra.
            if(gl == null) gl = new Gest_Lancio(context.getClass().getSimpleName());
            String filter = Globs.DEF_STRING;

            // Conditions are joined with "@AND" markers: the first becomes WHERE, the others AND
            if (gl != null && gl.fixkeys != null) {
                // Each fixkeys entry maps a column to a list of [operator, value] pairs read
                // through PAR_OPER and PAR_VALUE, and every pair adds one condition.
                Iterator it = gl.fixkeys.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ArrayList<String[]>> pair = (Map.Entry) it.next();
                    ArrayList<String[]> vet = pair.getValue();
                    for (int i = 0; i < vet.size(); i++) {
                        // For example, key listin_code with the pair ("=", "A'1") adds " @AND
                        // listin_code = 'A''1'".
                        filter += " @AND " + pair.getKey() + " " + vet.get(i)[Gest_Lancio.PAR_OPER] + " '" + quoteSqlValue(vet.get(i)[Gest_Lancio.PAR_VALUE]) + "'";
                    }
                }
            }
            // The ".fixkeys" extra is appended as is, without quoting; to join the other
            // conditions it needs its own leading @AND marker.
            if (!Globs.checkNullEmpty(getIntent().getStringExtra(".fixkeys")))
                filter += getIntent().getStringExtra(".fixkeys");

            String ricerca = Globs.DEF_STRING;
            if (params != null && params.length > 0) ricerca = params[0];
            if (!Globs.checkNullEmpty(ricerca)) {
                String ricercaSql = quoteSqlValue(ricerca);
                // Matches the search text as a substring of either the code or the description,
                // with quotes doubled first.
                filter = filter.concat(" @AND (listin_code LIKE '%" + ricercaSql + "%' OR listin_descript LIKE '%" + ricercaSql + "%')");
            }


            // With search "ab" and no fixkeys the query becomes "SELECT * FROM listin WHERE
            // (listin_code LIKE '%ab%' OR listin_descript LIKE '%ab%') AND listin_pro = '' ORDER
            // BY listin_code ASC", plus LIMIT when set.
            filter = filter.concat(" @AND listin_pro = ''");
            String qry = "SELECT * FROM listin";
            if (!filter.isEmpty()) qry += filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            qry += " ORDER BY listin_code ASC";
            // A row cap is added only when QUERY_LIMIT is positive.
            if (MySQL.QUERY_LIMIT > 0) qry = qry.concat(" LIMIT " + MySQL.QUERY_LIMIT);
            vett = MySQL.selectQueryVett(Database.DBAZI_NAME, qry);
            // A null or empty result is reported as RET_NODATA with a message for the toast.
            if (vett == null || vett.isEmpty()) {
                mex = "Nessun dato!";
                return Globs.RET_NODATA;
            }
            // An error comes back as a first row holding "errmex"; the message is kept for the
            // toast and the list is cleared, so no error row is displayed.
            if (vett.get(0).containsKey("errmex")) {
                mex = vett.get(0).getString("errmex");
                vett.clear();
                return Globs.RET_ERROR;
            }
            return ret;
        }

        /**
         * Doubles backslashes and single quotes so the value stays inside its quoted literal;
         * O'Brien\x becomes O''Brien\\x. Null is returned unchanged.
         */
        private String quoteSqlValue(String value) {
            if (value == null) return null;
            return value.replace("\\", "\\\\").replace("'", "''");
        }

        protected void onProgressUpdate(String... params) {
            // Only a "POPMEX" update changes the dialog text, using params[1] as the new message.
            if (params[0].equalsIgnoreCase("POPMEX")) dlg.setMessage(params[1]);
        }

        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            // Runs on the UI thread after cancel(true); the list keeps whatever adapter it had
            // before.
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        protected void onPostExecute(String retstr) {
            if (dlg != null) dlg.dismiss();

            // Any result other than RET_OK shows the message that doInBackground set.
            if (!retstr.equalsIgnoreCase(Globs.RET_OK))
                Toast.makeText(context, mex, Toast.LENGTH_LONG).show();

            // A new adapter is installed even after no data or an error, which empties the list;
            // getCount treats a null vett as zero rows.
            list_adpt = new MyHashMapAdapter(context, R.layout.ges5500_rows, vett);
            if (list_adpt != null)
                list_data.setAdapter(list_adpt);
        }

    }
}
