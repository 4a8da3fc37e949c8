/*
 * Shows a searchable list of customers, suppliers and their contacts, in either email or phone
 * mode, lets the user tick single addresses, and returns the ticked ones to the calling activity.
 * onCreate wires the search field and button and starts SyncList. SyncList builds a UNION query in
 * the background, labels each row and installs a fresh MyHashMapAdapter. Each checkbox listener
 * stores a `_sel` flag in its row and mirrors the row into the shared vett_sel list. The save menu
 * item turns vett_sel, plus any manually typed address, into `destdes`/`destval` pairs returned
 * with RESULT_OK. The `.typecont` intent extra selects email or phone mode throughout and falls
 * back to TYPE_EMAIL when it is absent.
 */
package delta.it.jcometapp.base;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.db.aziendali.Clifor;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the `.typecont` and `.ricerca` extras from its starting intent. It answers with
 * `.lanciatoDa` and, on save, `.vett_indsel`.
 */
public class RubricaActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so inner classes can build dialogs, toasts and the adapter without
     * qualifying `RubricaActivity.this`.
     */
    private Context context = this;
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private Database db = null;

    /**
     * Rows the user has ticked, each a separate map copied from a list row. Each map also holds
     * `*_mod` keys with the chosen address value. It is created once in onCreate and not replaced
     * by new searches, so ticks made under one search survive when SyncList swaps the adapter.
     */
    private ArrayList<MyHashMap> vett_sel = null;
    /**
     * Replaced by a new instance every time SyncList completes.
     */
    private MyHashMapAdapter list_clifor_adp = null;

    /**
     * Values for the `.typecont` extra. Every read of that extra in this class defaults to
     * TYPE_EMAIL.
     */
    public static int TYPE_EMAIL = 0, TYPE_TELEF = 1;

    /**
     * Background search: params[0] is the search text. doInBackground builds and runs the SQL and
     * fills `vett`, and onPostExecute shows `vett` in the list. `mex` carries the error text back
     * to the UI thread.
     */
    private class SyncList extends AsyncTask<String, String, String> {
        private ProgressDialog dlg = null;
        private ArrayList<MyHashMap> vett = null;
        private String mex = null, err = null;

        public SyncList() {
            super();
            // The dialog is built in the constructor, so SyncList must be instantiated on the UI
            // thread, as all the calls in onCreate do.
            this.dlg = new ProgressDialog(context);
            this.dlg.setTitle("Attendere...");
            this.dlg.setMessage("Aggiornamento lista...");
            this.dlg.setIndeterminate(true);
            this.dlg.setCancelable(false);
            // The negative button calls cancel(true), which interrupts the worker. In that case
            // onCancelled runs instead of onPostExecute and the current list stays as it was.
            this.dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                SyncList.this.cancel(true);
                                dialog.dismiss();
                            } } );
            // Keeps the screen on while the dialog is open, so a slow query is not cut short by
            // the display sleeping.
            this.dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dlg.show();
        };

        @Override
        protected String doInBackground(String... params) {
            // Stays RET_OK unless the query returns an error row, so an empty result is not
            // reported as an error.
            String ret = Globs.RET_OK;
            String strsql = Globs.DEF_STRING;
            String opzfilterric = "", opzfiltertypecont = "";

            String ricerca = Globs.DEF_STRING;

            // Only the first parameter is used. Without one, no text filter is added and every row
            // matching the mode filter is returned.
            if(params!=null&&params.length>0) ricerca = params[0];

            opzfilterric = Globs.DEF_STRING;
            opzfiltertypecont = Globs.DEF_STRING;

            // The escaping turns, for example, `O'Neil` into `O''Neil` and `a\b` into `a\\b`
            // before the text is placed inside `'%...%'` literals.
            if(!Globs.checkNullEmpty(ricerca)) {
                //Escape dei caratteri speciali per l'uso nei letterali SQL
                ricerca = ricerca.replace("\\", "\\\\").replace("'", "''");
                //Ricerca da testo Clienti/Fornitori
                if(getIntent().getIntExtra(".typecont", TYPE_EMAIL)==TYPE_EMAIL) {
                    opzfilterric = opzfilterric.concat(" @AND (clifor_code LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_ragsoc LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_ragcom LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_email_pec LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_email_gen LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_email_prv LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_email_ord LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_email_fat LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_email_sol LIKE '%"+ricerca+"%')");
                } else if(getIntent().getIntExtra(".typecont", TYPE_EMAIL)==TYPE_TELEF) {
                    // Phone mode matches code, names and the four phone columns instead of the
                    // email ones.
                    opzfilterric = opzfilterric.concat(" @AND (clifor_code LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_ragsoc LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_ragcom LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_telefono_1 LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_telefono_2 LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_telefono_3 LIKE '%"+ricerca+"%'").
                                            concat(" OR clifor_telefono_4 LIKE '%"+ricerca+"%')");
                }
                //Ricerca da testo Contatti
                opzfiltertypecont = opzfiltertypecont.concat(" @AND (clifor_ragsoc LIKE '%"+ricerca+"%'");
                // The parenthesis opened on the preceding `clifor_ragsoc` fragment is closed by
                // whichever of the email or phone branches below runs.
                opzfiltertypecont = opzfiltertypecont.concat(" OR varind_ragsoc LIKE '%"+ricerca+"%'")
                                                     .concat(" OR varind_ragcom LIKE '%"+ricerca+"%'");
                if (getIntent().getIntExtra(".typecont", TYPE_EMAIL) == TYPE_EMAIL) {
                    opzfiltertypecont = opzfiltertypecont.concat(" OR varind_email LIKE '%"+ricerca+"%'")
                                                         .concat(" OR varind_email_pec LIKE '%"+ricerca+"%')");
                } else if (getIntent().getIntExtra(".typecont", TYPE_EMAIL) == TYPE_TELEF) {
                    opzfiltertypecont = opzfiltertypecont.concat(" OR varind_telefono_1 LIKE '%"+ricerca+"%'")
                                                         .concat(" OR varind_telefono_2 LIKE '%"+ricerca+"%'")
                                                         .concat(" OR varind_telefono_3 LIKE '%"+ricerca+"%'")
                                                         .concat(" OR varind_telefono_4 LIKE '%"+ricerca+"%')");
                }
            }

            // Appended right after `FROM clifor` in the first half and in its count. It stays
            // DEF_STRING here.
            String opzselclifor = Globs.DEF_STRING;
            String opzfilterclifor = Globs.DEF_STRING;
            String opzfiltertypecont1 = Globs.DEF_STRING;

            // The mode filter keeps only rows with at least one non-empty address of the chosen
            // kind. The `varind` filter applies to the contact half, and the `clifor` filter
            // applies to the customer/supplier half.
            if(getIntent().getIntExtra(".typecont", TYPE_EMAIL)==TYPE_EMAIL) {
                opzfiltertypecont1 = opzfiltertypecont1.concat(" @AND (varind_email <> '' OR varind_email_pec <> '')");
                opzfilterclifor = opzfilterclifor.concat(" @AND (clifor_email_gen <> '' OR clifor_email_pec <> '' OR clifor_email_prv <> '' OR clifor_email_ord <> '' OR clifor_email_fat <> '' OR clifor_email_sol <> '')");
            } else if(getIntent().getIntExtra(".typecont", TYPE_EMAIL)==TYPE_TELEF) {
                opzfiltertypecont1 = opzfiltertypecont1.concat(" @AND (varind_telefono_1 <> '' OR varind_telefono_2 <> ''"+
                                                               "OR varind_telefono_3 <> '' OR varind_telefono_4 <> '')");
                opzfilterclifor = opzfilterclifor.concat(" @AND (clifor_telefono_1 <> '' OR clifor_telefono_2 <> '' OR clifor_telefono_3 <> '' OR clifor_telefono_4 <> '')");
            }
            //Considero soltanto i contatti
            opzfiltertypecont1 = opzfiltertypecont1.concat(" @AND varind_type >= 6 AND varind_type <= 7");

            // The mode filter comes first and the text filter is appended to it. Only the combined
            // string is rewritten, so exactly one WHERE results per half.
            opzfilterclifor = opzfilterclifor.concat(opzfilterric);
            opzfiltertypecont1 = opzfiltertypecont1.concat(opzfiltertypecont);

            // For example, ` @AND (a) @AND (b)` becomes ` WHERE (a) AND (b)`. The contact filter
            // always gets the `varind_type` range from the preceding step, so it always has a
            // WHERE. The clifor filter gets none when both of its parts are empty.
            opzfilterclifor = opzfilterclifor.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            opzfiltertypecont1 = opzfiltertypecont1.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

            // A scalar subquery that repeats the first half's filter. Every returned row carries
            // the total match count of each half as `totcount1` and `totcount2`.
            String opztotcount = ", (SELECT COUNT(*) FROM clifor"+opzselclifor+opzfilterclifor+") AS totcount1";
            // RIGHT JOIN keeps every `varind` row that passes the filter, even without a matching
            // `clifor` row. The `varind_type` of a contact is paired with `clifor_codetype + 6`.
            String opztotcount1 = ", (SELECT COUNT(*) FROM clifor RIGHT JOIN varind ON varind_type = (clifor_codetype + 6) AND varind_cliforcode = clifor_code"+opzfiltertypecont1+") AS totcount2";

            String cmpclifor = null;

            // A column template for both halves. The `_sel` entries are stripped out below before
            // it reaches SQL. The `_sel` keys in the row maps are created later by the checkbox
            // listener.
            if(getIntent().getIntExtra(".typecont", TYPE_EMAIL)==TYPE_EMAIL) {
                cmpclifor = String.join(",", new String[]{"clifor_codetype_desc", "clifor_code", "clifor_ragsoc", "clifor_email_pec_sel", "clifor_email_pec",
                                                          "clifor_email_gen_sel", "clifor_email_gen", "clifor_email_prv_sel", "clifor_email_prv", "clifor_email_ord_sel",
                                                          "clifor_email_ord", "clifor_email_fat_sel", "clifor_email_fat", "clifor_email_sol_sel", "clifor_email_sol"});
            } else if(getIntent().getIntExtra(".typecont", TYPE_EMAIL)==TYPE_TELEF) {
                cmpclifor = String.join(",", new String[]{"clifor_codetype_desc", "clifor_code", "clifor_ragsoc", "clifor_telefono_3_sel",
                                                          "clifor_telefono_3", "clifor_telefono_4_sel", "clifor_telefono_4", "clifor_telefono_1", "clifor_telefono_2"});
            }

            // In the first half, constant `'0'` columns stand in for `varind_type` and
            // `varind_code`, so both sides of the UNION have the same column count.
            String cmpclifor1 = cmpclifor.replace("clifor_codetype_desc", "clifor_codetype").concat(",'0' AS varind_type").concat(",'0' AS varind_code");
            // In the contact half, the name column becomes `company - contact name`, and the real
            // `varind_type` and `varind_code` are appended.
            String cmpclifor2 = cmpclifor.replace("clifor_codetype_desc", "clifor_codetype").replace("clifor_ragsoc", "CONCAT(clifor_ragsoc, ' - ', varind_ragsoc)").concat(",varind_type").concat(",varind_code");

            if(getIntent().getIntExtra(".typecont", TYPE_EMAIL)==TYPE_EMAIL) {
                cmpclifor1 = cmpclifor1.replace("clifor_email_gen_sel,", "").replace("clifor_email_pec_sel,", "").replace("clifor_email_prv_sel,", "").
                                        replace("clifor_email_ord_sel,", "").replace("clifor_email_fat_sel,", "").replace("clifor_email_sol_sel,", "");
                // In the contact half, general and PEC emails come from the `varind` columns, and
                // the other four become empty literals. Because a UNION takes its column names
                // from its first SELECT, these values arrive in the row maps under the
                // `clifor_email_*` keys.
                cmpclifor2 = cmpclifor2.replace("clifor_email_gen_sel,", "").replace("clifor_email_pec_sel,", "").replace("clifor_email_prv_sel,", "").
                                        replace("clifor_email_ord_sel,", "").replace("clifor_email_fat_sel,", "").replace("clifor_email_sol_sel,", "").
                                        replace("clifor_email_gen", "varind_email").replace("clifor_email_pec", "varind_email_pec").replace("clifor_email_prv", "''").
                                        replace("clifor_email_ord", "''").replace("clifor_email_fat", "''").replace("clifor_email_sol", "''");
            } else if(getIntent().getIntExtra(".typecont", TYPE_EMAIL)==TYPE_TELEF) {
                // The contact phones are placed position by position: `varind_telefono_1` and `_2`
                // sit where `clifor_telefono_3` and `_4` sit in the first half, and `_3` and `_4`
                // sit where `_1` and `_2` sit. So they come back under the `clifor_telefono_*`
                // keys.
                cmpclifor1 = cmpclifor1.replace("clifor_telefono_3_sel,", "").replace("clifor_telefono_4_sel,", "");
                cmpclifor2 = cmpclifor2.replace("clifor_telefono_3_sel,", "").replace("clifor_telefono_4_sel,", "").
                                        replace("clifor_telefono_3", "varind_telefono_1").replace("clifor_telefono_4", "varind_telefono_2").
                                        replace("clifor_telefono_1", "varind_telefono_3").replace("clifor_telefono_2", "varind_telefono_4");
            }

            String opzlimit = Globs.DEF_STRING;
            // ORDER BY applies to the whole UNION, and UNION drops rows that are identical across
            // all selected columns. LIMIT is added only when MySQL.QUERY_LIMIT is positive.
            // Otherwise opzlimit, which is empty here, is appended.
            strsql = "SELECT "+cmpclifor1+opztotcount+opztotcount1+" FROM clifor"+opzselclifor+opzfilterclifor+" UNION SELECT "+cmpclifor2+opztotcount+opztotcount1+" FROM clifor RIGHT JOIN varind ON varind_type = (clifor_codetype + 6) AND varind_cliforcode = clifor_code"+opzfiltertypecont1+" ORDER BY clifor_ragsoc ASC"+(MySQL.QUERY_LIMIT>0 ? " LIMIT "+Integer.toString(MySQL.QUERY_LIMIT) : opzlimit);

            // Runs on the worker thread. The result is one MyHashMap per row, keyed by column
            // name.
            this.vett = MySQL.selectQueryVett(Database.DBAZI_NAME, strsql);
            // A null or empty result clears `vett` but keeps RET_OK, so no toast appears. A first
            // row with `errmex` is treated as an error: its text goes to `mex` and the rows are
            // dropped.
            if(this.vett==null||this.vett.isEmpty()||this.vett.get(0).containsKey("errmex")) {
                if(this.vett!=null&&!this.vett.isEmpty()&&this.vett.get(0).containsKey("errmex")) {
                    this.mex = this.vett.get(0).getString("errmex");
                    ret = Globs.RET_ERROR;
                }
                this.vett = null;
            }

            // `clifor_codetype_desc` is not selected by the query. It is set here: the default is
            // "Cliente", and "Fornitore" is used when the code type equals Clifor.TYPE_FOR. A row
            // whose `varind_code` differs from DEF_INT is relabelled as a contact, and
            // `varind_type` 7 marks it "Contatto For.".
            if(this.vett!=null) {
                for (int i=0;i<this.vett.size();i++) {
                    this.vett.get(i).put("clifor_codetype_desc", "Cliente");
                    if(this.vett.get(i).getInt("clifor_codetype").equals(Clifor.TYPE_FOR)) this.vett.get(i).put("clifor_codetype_desc", "Fornitore");
                    if(!this.vett.get(i).getInt("varind_code").equals(Globs.DEF_INT)) {
                        this.vett.get(i).put("clifor_codetype_desc", "Contatto Cli.");
                        if(this.vett.get(i).getInt("varind_type").equals(7)) this.vett.get(i).put("clifor_codetype_desc", "Contatto For.");
                    }

                }
            }
            return ret;
        };

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the message kind and values[1] its text. Only the "POPMEX" kind changes
            // the dialog text.
            String tipo = values[0];
            String mex = values[1];

            if(tipo.equalsIgnoreCase("POPMEX")) this.dlg.setMessage(mex);
        };

        @Override
        protected void onCancelled() {
            // Runs after cancel() in place of onPostExecute, so the adapter is not rebuilt.
            if(this.dlg!=null) this.dlg.dismiss();
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        };

        @Override
        protected void onPostExecute(String ret) {
            // The adapter is rebuilt even on error or an empty result. With `vett` null, getCount
            // returns 0 and the list shows empty.
            if(this.dlg!=null) this.dlg.dismiss();
            if(!ret.equalsIgnoreCase(Globs.RET_OK)) Toast.makeText(context, this.mex, Toast.LENGTH_LONG).show();

            list_clifor_adp = new MyHashMapAdapter(context, R.layout.rubricaactivity_rows, this.vett);
            if(list_clifor_adp!=null) ((ListView)findViewById(R.id.tab_rubrica)).setAdapter(list_clifor_adp);

        };
    }

    /**
     * Renders each row map with a type label, a name and up to six address lines, each with a
     * checkbox. The data list is used directly, not copied.
     */
    public class MyHashMapAdapter extends BaseAdapter {
        private Context mContext = null;
        private LayoutInflater mLayInf = null;
        private int mLayout = 0;
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;

        public MyHashMapAdapter(Context context, int layout, ArrayList<MyHashMap> data) {
            super();
            this.mContext = context;
            this.mLayInf = LayoutInflater.from(context);
            this.mLayout =  layout;
            this.mData = data;
        };

        /**
         * Looks through vett_sel for an entry with the same `clifor_codetype`, `clifor_code` and
         * `varind_type`, and the same `varind_code` ignoring case, skipping null or empty entries.
         * It returns the first matching index, or -1 when there is no match or no list. That lets
         * the same company appear both as itself and as contact rows without their selections
         * merging.
         */
        public int findRowSel(MyHashMap item) {
            int ret = -1;

            if(vett_sel==null) return -1;

            for(int p=0;p<vett_sel.size(); p++) {
                if(vett_sel.get(p)==null||vett_sel.get(p).isEmpty()) continue;

                if(vett_sel.get(p).getInt("clifor_codetype").equals(item.getInt("clifor_codetype"))&&
                   vett_sel.get(p).getInt("clifor_code").equals(item.getInt("clifor_code"))&&
                   vett_sel.get(p).getInt("varind_type").equals(item.getInt("varind_type"))&&
                   vett_sel.get(p).getString("varind_code").equalsIgnoreCase(item.getString("varind_code"))) {
                    ret = p;
                    break;
                }
            }

            return ret;
        };

        @Override
        public int getCount() {
            // A null data list, as left by a failed or empty search, counts as zero rows.
            return ((this.mData==null) ? 0 : this.mData.size());
        };

        @Override
        public MyHashMap getItem(int position) {
            // Returns null when there is no data. Otherwise `position` must be within the list.
            if(this.mData==null||this.mData.size()==0) return null;

            return this.mData.get(position);
        };

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever rows are inserted or removed.
            return position;
        };

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MyViewHolder holder = null;

            MyHashMap item = null;

            item = getItem(position);
            // With no row available, the recycled view is returned untouched.
            if(item==null) return view;

            if(view==null) {
                // Inflated with a null parent. Views are looked up once and cached in a
                // MyViewHolder under string keys that later lookups must spell exactly the same
                // way.
                view = this.mLayInf.inflate(this.mLayout, null);

                holder = new MyViewHolder();

                holder.txt.put("lbl_rubrica_typecont", ((TextView)view.findViewById(R.id.lbl_rubrica_typecont)));
                holder.txt.put("lbl_rubrica_ragsoc", ((TextView)view.findViewById(R.id.lbl_rubrica_ragsoc)));
                holder.row.put("row_rubrica_1", ((TableRow)view.findViewById(R.id.row_rubrica_1)));
                holder.txt.put("lbl_rubrica_contdes_1", ((TextView)view.findViewById(R.id.lbl_rubrica_contdes_1)));
                holder.txt.put("lbl_rubrica_contval_1", ((TextView)view.findViewById(R.id.lbl_rubrica_contval_1)));
                holder.chk.put("chk_rubrica_contsel_1", ((CheckBox)view.findViewById(R.id.chk_rubrica_contsel_1)));
                holder.row.put("row_rubrica_2", ((TableRow)view.findViewById(R.id.row_rubrica_2)));
                holder.txt.put("lbl_rubrica_contdes_2", ((TextView)view.findViewById(R.id.lbl_rubrica_contdes_2)));
                holder.txt.put("lbl_rubrica_contval_2", ((TextView)view.findViewById(R.id.lbl_rubrica_contval_2)));
                holder.chk.put("chk_rubrica_contsel_2", ((CheckBox)view.findViewById(R.id.chk_rubrica_contsel_2)));
                holder.row.put("row_rubrica_3", ((TableRow)view.findViewById(R.id.row_rubrica_3)));
                holder.txt.put("lbl_rubrica_contdes_3", ((TextView)view.findViewById(R.id.lbl_rubrica_contdes_3)));
                holder.txt.put("lbl_rubrica_contval_3", ((TextView)view.findViewById(R.id.lbl_rubrica_contval_3)));
                holder.chk.put("chk_rubrica_contsel_3", ((CheckBox)view.findViewById(R.id.chk_rubrica_contsel_3)));
                holder.row.put("row_rubrica_4", ((TableRow)view.findViewById(R.id.row_rubrica_4)));
                holder.txt.put("lbl_rubrica_contdes_4", ((TextView)view.findViewById(R.id.lbl_rubrica_contdes_4)));
                holder.txt.put("lbl_rubrica_contval_4", ((TextView)view.findViewById(R.id.lbl_rubrica_contval_4)));
                holder.chk.put("chk_rubrica_contsel_4", ((CheckBox)view.findViewById(R.id.chk_rubrica_contsel_4)));
                holder.row.put("row_rubrica_5", ((TableRow)view.findViewById(R.id.row_rubrica_5)));
                holder.txt.put("lbl_rubrica_contdes_5", ((TextView)view.findViewById(R.id.lbl_rubrica_contdes_5)));
                holder.txt.put("lbl_rubrica_contval_5", ((TextView)view.findViewById(R.id.lbl_rubrica_contval_5)));
                holder.chk.put("chk_rubrica_contsel_5", ((CheckBox)view.findViewById(R.id.chk_rubrica_contsel_5)));
                holder.row.put("row_rubrica_6", ((TableRow)view.findViewById(R.id.row_rubrica_6)));
                holder.txt.put("lbl_rubrica_contdes_6", ((TextView)view.findViewById(R.id.lbl_rubrica_contdes_6)));
                holder.txt.put("lbl_rubrica_contval_6", ((TextView)view.findViewById(R.id.lbl_rubrica_contval_6)));
                holder.chk.put("chk_rubrica_contsel_6", ((CheckBox)view.findViewById(R.id.chk_rubrica_contsel_6)));

                // One listener per checkbox, created with that box's slot name and kept for the
                // life of the inflated view. The row it acts on comes from the box's tag at click
                // time.
                holder.chk.get("chk_rubrica_contsel_1").setOnCheckedChangeListener(new MyOnChechChangeListener("chk_rubrica_contsel_1"));
                holder.chk.get("chk_rubrica_contsel_2").setOnCheckedChangeListener(new MyOnChechChangeListener("chk_rubrica_contsel_2"));
                holder.chk.get("chk_rubrica_contsel_3").setOnCheckedChangeListener(new MyOnChechChangeListener("chk_rubrica_contsel_3"));
                holder.chk.get("chk_rubrica_contsel_4").setOnCheckedChangeListener(new MyOnChechChangeListener("chk_rubrica_contsel_4"));
                holder.chk.get("chk_rubrica_contsel_5").setOnCheckedChangeListener(new MyOnChechChangeListener("chk_rubrica_contsel_5"));
                holder.chk.get("chk_rubrica_contsel_6").setOnCheckedChangeListener(new MyOnChechChangeListener("chk_rubrica_contsel_6"));

                view.setTag(holder);
            } else {
                holder = (MyViewHolder)view.getTag();
            }

            //Identifico la riga corrispondente alla vista clicck.
            holder.chk.get("chk_rubrica_contsel_1").setTag(position);
            // Tags are set before the boxes are checked below. So any listener call fired by
            // setChecked on a recycled view acts on this row and writes back the very value just
            // read from it.
            holder.chk.get("chk_rubrica_contsel_2").setTag(position);
            holder.chk.get("chk_rubrica_contsel_3").setTag(position);
            holder.chk.get("chk_rubrica_contsel_4").setTag(position);
            holder.chk.get("chk_rubrica_contsel_5").setTag(position);
            holder.chk.get("chk_rubrica_contsel_6").setTag(position);

            //Allineo lo stato delle caselle ai dati della riga
            boolean isemail = item.containsKey("clifor_email_gen");
            // Email mode is recognised by the presence of the `clifor_email_gen` key, which every
            // email-mode row carries from the column list. In phone mode, boxes 1 and 2 follow the
            // two mobile flags, and boxes 3 to 6 are forced unchecked.
            holder.chk.get("chk_rubrica_contsel_1").setChecked(item.getBoolean(isemail ? "clifor_email_gen_sel" : "clifor_telefono_3_sel"));
            holder.chk.get("chk_rubrica_contsel_2").setChecked(item.getBoolean(isemail ? "clifor_email_pec_sel" : "clifor_telefono_4_sel"));
            holder.chk.get("chk_rubrica_contsel_3").setChecked(isemail && item.getBoolean("clifor_email_prv_sel"));
            holder.chk.get("chk_rubrica_contsel_4").setChecked(isemail && item.getBoolean("clifor_email_ord_sel"));
            holder.chk.get("chk_rubrica_contsel_5").setChecked(isemail && item.getBoolean("clifor_email_fat_sel"));
            holder.chk.get("chk_rubrica_contsel_6").setChecked(isemail && item.getBoolean("clifor_email_sol_sel"));

            holder.txt.get("lbl_rubrica_typecont").setText(item.getString("clifor_codetype_desc"));
            holder.txt.get("lbl_rubrica_ragsoc").setText(item.getString("clifor_ragsoc"));

            if(item.containsKey("clifor_email_gen")||item.containsKey("varind_email")) {
                if(!Globs.checkNullEmpty(item.getString("clifor_email_gen"))) {
                    holder.row.get("row_rubrica_1").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_1").setText("Generica");
                    holder.txt.get("lbl_rubrica_contval_1").setText(item.getString("clifor_email_gen"));
                } else if(!Globs.checkNullEmpty(item.getString("varind_email"))) {
                    holder.row.get("row_rubrica_1").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_1").setText("Generica");
                    holder.txt.get("lbl_rubrica_contval_1").setText(item.getString("varind_email"));
                } else {
                    holder.row.get("row_rubrica_1").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_1").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_1").setText(Globs.DEF_STRING);
                }

                if(!Globs.checkNullEmpty(item.getString("clifor_email_pec"))) {
                    holder.row.get("row_rubrica_2").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_2").setText("PEC");
                    holder.txt.get("lbl_rubrica_contval_2").setText(item.getString("clifor_email_pec"));
                } else if(!Globs.checkNullEmpty(item.getString("varind_email_pec"))) {
                    holder.row.get("row_rubrica_2").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_2").setText("PEC");
                    holder.txt.get("lbl_rubrica_contval_2").setText(item.getString("varind_email_pec"));
                } else {
                    holder.row.get("row_rubrica_2").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_2").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_2").setText(Globs.DEF_STRING);
                }

                if(!Globs.checkNullEmpty(item.getString("clifor_email_prv"))) {
                    holder.row.get("row_rubrica_3").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_3").setText("Preventivi");
                    holder.txt.get("lbl_rubrica_contval_3").setText(item.getString("clifor_email_prv"));
                } else {
                    holder.row.get("row_rubrica_3").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_3").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_3").setText(Globs.DEF_STRING);
                }

                if(!Globs.checkNullEmpty(item.getString("clifor_email_ord"))) {
                    holder.row.get("row_rubrica_4").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_4").setText("Ordini/DdT");
                    holder.txt.get("lbl_rubrica_contval_4").setText(item.getString("clifor_email_ord"));
                } else {
                    holder.row.get("row_rubrica_4").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_4").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_4").setText(Globs.DEF_STRING);
                }

                if(!Globs.checkNullEmpty(item.getString("clifor_email_fat"))) {
                    holder.row.get("row_rubrica_5").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_5").setText("Fatture");
                    holder.txt.get("lbl_rubrica_contval_5").setText(item.getString("clifor_email_fat"));
                } else {
                    holder.row.get("row_rubrica_5").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_5").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_5").setText(Globs.DEF_STRING);
                }

                if(!Globs.checkNullEmpty(item.getString("clifor_email_sol"))) {
                    holder.row.get("row_rubrica_6").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_6").setText("E.C./Sollec.");
                    holder.txt.get("lbl_rubrica_contval_6").setText(item.getString("clifor_email_sol"));
                } else {
                    holder.row.get("row_rubrica_6").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_6").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_6").setText(Globs.DEF_STRING);
                }
            } else if(item.containsKey("clifor_telefono_1")||item.containsKey("varind_telefono_1")) {
                if(!Globs.checkNullEmpty(item.getString("clifor_telefono_3"))) {
                    holder.row.get("row_rubrica_1").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_1").setText("Cell. 1");
                    holder.txt.get("lbl_rubrica_contval_1").setText(item.getString("clifor_telefono_3"));
                } else if(!Globs.checkNullEmpty(item.getString("varind_telefono_1"))) {
                    holder.row.get("row_rubrica_1").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_1").setText("Cell. 1");
                    holder.txt.get("lbl_rubrica_contval_1").setText(item.getString("varind_telefono_1"));
                } else {
                    holder.row.get("row_rubrica_1").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_1").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_1").setText(Globs.DEF_STRING);
                }

                if(!Globs.checkNullEmpty(item.getString("clifor_telefono_4"))) {
                    holder.row.get("row_rubrica_2").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_2").setText("Cell. 2");
                    holder.txt.get("lbl_rubrica_contval_2").setText(item.getString("clifor_telefono_4"));
                } else if(!Globs.checkNullEmpty(item.getString("varind_telefono_2"))) {
                    holder.row.get("row_rubrica_2").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_2").setText("Cell. 2");
                    holder.txt.get("lbl_rubrica_contval_2").setText(item.getString("varind_telefono_2"));
                } else {
                    holder.row.get("row_rubrica_2").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_2").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_2").setText(Globs.DEF_STRING);
                }

                if(!Globs.checkNullEmpty(item.getString("clifor_telefono_1"))) {
                    holder.row.get("row_rubrica_3").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_3").setText("Tel. 1");
                    holder.txt.get("lbl_rubrica_contval_3").setText(item.getString("clifor_telefono_1"));
                } else if(!Globs.checkNullEmpty(item.getString("varind_telefono_3"))) {
                    holder.row.get("row_rubrica_3").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_3").setText("Tel. 1");
                    holder.txt.get("lbl_rubrica_contval_3").setText(item.getString("varind_telefono_3"));
                } else {
                    holder.row.get("row_rubrica_3").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_3").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_3").setText(Globs.DEF_STRING);
                }

                if(!Globs.checkNullEmpty(item.getString("clifor_telefono_2"))) {
                    holder.row.get("row_rubrica_4").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_4").setText("Tel. 2");
                    holder.txt.get("lbl_rubrica_contval_4").setText(item.getString("clifor_telefono_2"));
                } else if(!Globs.checkNullEmpty(item.getString("varind_telefono_4"))) {
                    holder.row.get("row_rubrica_4").setVisibility(View.VISIBLE);
                    holder.txt.get("lbl_rubrica_contdes_4").setText("Tel. 2");
                    holder.txt.get("lbl_rubrica_contval_4").setText(item.getString("varind_telefono_4"));
                } else {
                    holder.row.get("row_rubrica_4").setVisibility(View.GONE);
                    holder.txt.get("lbl_rubrica_contdes_4").setText(Globs.DEF_STRING);
                    holder.txt.get("lbl_rubrica_contval_4").setText(Globs.DEF_STRING);
                }
            }

            return view;
        };

        /**
         * Returns the live backing list, so changes made through it bypass notifyDataSetChanged.
         */
        public ArrayList<MyHashMap> getVettData() {
            return this.mData;
        };

        /**
         * Null or empty items are ignored, and an index outside the list appends at the end. It
         * requires non-null data, as do the other row-editing methods below.
         */
        public void insertRow(int index, MyHashMap item) {
            if(item==null||item.isEmpty()) return;
            if(index>=0&&index<this.mData.size()) this.mData.add(index, item);
            else this.mData.add(item);
            notifyDataSetChanged();
        };

        /**
         * Does nothing for a null or empty item or an out-of-range index.
         */
        public void updateRow(int index, MyHashMap item) {
            if(item==null||item.isEmpty()||index<0||index>=this.mData.size()) return;
            this.mData.set(index, item);
            notifyDataSetChanged();
        };

        /**
         * An out-of-range index is ignored.
         */
        public void deleteRow(int index) {
            if(index<0||index>=this.mData.size()) return;
            this.mData.remove(index);
            notifyDataSetChanged();
        };

        public void delAllRow() {
            this.mData.clear();
            notifyDataSetChanged();
        };

        /**
         * Translates a checkbox slot into the `_sel` key of the row it belongs to and keeps
         * vett_sel consistent with the row's flags.
         */
        private class MyOnChechChangeListener implements CompoundButton.OnCheckedChangeListener {
            private String chkname = null;

            public MyOnChechChangeListener(String chkname) {
                super();
                this.chkname = chkname;
            };

            @Override
            public void onCheckedChanged(CompoundButton chkbtn, boolean val) {
                CheckBox chkclick = (CheckBox)chkbtn;
                if(chkclick==null) return;

                //Identifico la riga corrispondente alla vista clicck.
                MyHashMap item = getItem(((Integer)chkclick.getTag()));;
                if(item==null) return;
                String campo_chk_sel = null;

                // Email rows map slots 1 to 6 to the six email flags. Phone rows map only slots 1
                // and 2, to the two mobile flags. Any other slot leaves `campo_chk_sel` null and
                // the click is ignored.
                if(item.containsKey("clifor_email_gen")) {
                    if(this.chkname.equalsIgnoreCase("chk_rubrica_contsel_1")) campo_chk_sel = "clifor_email_gen_sel";
                    else if(this.chkname.equalsIgnoreCase("chk_rubrica_contsel_2")) campo_chk_sel = "clifor_email_pec_sel";
                    else if(this.chkname.equalsIgnoreCase("chk_rubrica_contsel_3")) campo_chk_sel = "clifor_email_prv_sel";
                    else if(this.chkname.equalsIgnoreCase("chk_rubrica_contsel_4")) campo_chk_sel = "clifor_email_ord_sel";
                    else if(this.chkname.equalsIgnoreCase("chk_rubrica_contsel_5")) campo_chk_sel = "clifor_email_fat_sel";
                    else if(this.chkname.equalsIgnoreCase("chk_rubrica_contsel_6")) campo_chk_sel = "clifor_email_sol_sel";
                } else if(item.containsKey("clifor_telefono_3")) {
                    if(this.chkname.equalsIgnoreCase("chk_rubrica_contsel_1")) campo_chk_sel = "clifor_telefono_3_sel";
                    else if(this.chkname.equalsIgnoreCase("chk_rubrica_contsel_2")) campo_chk_sel = "clifor_telefono_4_sel";
                }
                if(campo_chk_sel==null) return;

                // The flag is stored in the displayed row, so getView restores the tick when the
                // row is redrawn.
                item.put(campo_chk_sel, val);

                // Looked up after the flag is stored, because a new entry must be built from the
                // updated row.
                int rowsel = findRowSel(item);

                // Unticking with other flags of the same kind still set refreshes the selected
                // copy and blanks this slot's `_mod` value. Unticking the last flag removes the
                // entry. Unticking a row with no entry does nothing.
                if(campo_chk_sel.equals("clifor_telefono_3_sel")||campo_chk_sel.equals("clifor_telefono_4_sel")) {
                    if (!val) {
                        if(rowsel!=-1) {
                            if(item.getBoolean("clifor_telefono_3_sel")==true||item.getBoolean("clifor_telefono_4_sel")==true) {
                                vett_sel.get(rowsel).putAll(item);
                                vett_sel.get(rowsel).put(campo_chk_sel.replace("_sel", "_mod"), Globs.DEF_STRING);
                            } else {
                                vett_sel.remove(rowsel);
                            }
                        }
                    } else {
                        // The `_sel` suffix is dropped to read the address and swapped for `_mod`
                        // to store it. For example, `clifor_telefono_3_sel` reads
                        // `clifor_telefono_3` and stores it as `clifor_telefono_3_mod`.
                        String MOD = item.getString(campo_chk_sel.replace("_sel", "")); //E' il valore selezionato
                        if(rowsel==-1) {
                            MyHashMap item_sel = new MyHashMap();
                            // A new map is filled from the row, so later changes to the displayed
                            // row do not reach vett_sel except through these explicit putAll
                            // calls.
                            item_sel.putAll(item);
                            item_sel.put(campo_chk_sel.replace("_sel", "_mod"), MOD);
                            vett_sel.add(item_sel);
                        } else {
                            vett_sel.get(rowsel).putAll(item);
                            vett_sel.get(rowsel).put(campo_chk_sel.replace("_sel", "_mod"), MOD);
                        }
                    }
                } else if(campo_chk_sel.equals("clifor_email_pec_sel")||campo_chk_sel.equals("clifor_email_gen_sel")||campo_chk_sel.equals("clifor_email_prv_sel")||
                          campo_chk_sel.equals("clifor_email_ord_sel")||campo_chk_sel.equals("clifor_email_fat_sel")||campo_chk_sel.equals("clifor_email_sol_sel")) {
                    // Same rule as the phone case, checked against all six email flags.
                    if (!val) {
                        if(rowsel!=-1) {
                            if(item.getBoolean("clifor_email_pec_sel")==true||item.getBoolean("clifor_email_gen_sel")==true||item.getBoolean("clifor_email_prv_sel")==true||
                               item.getBoolean("clifor_email_ord_sel")==true||item.getBoolean("clifor_email_fat_sel")==true||item.getBoolean("clifor_email_sol_sel")==true) {
                                vett_sel.get(rowsel).putAll(item);
                                vett_sel.get(rowsel).put(campo_chk_sel.replace("_sel", "_mod"), Globs.DEF_STRING);
                            } else {
                                vett_sel.remove(rowsel);
                            }
                        }
                    } else {
                        // For example, ticking PEC copies `clifor_email_pec` into
                        // `clifor_email_pec_mod`.
                        String MOD = item.getString(campo_chk_sel.replace("_sel", "")); //E' il valore selezionato
                        if(rowsel==-1) {
                            MyHashMap item_sel = new MyHashMap();
                            item_sel.putAll(item);
                            item_sel.put(campo_chk_sel.replace("_sel", "_mod"), MOD);
                            vett_sel.add(item_sel);
                        } else {
                            vett_sel.get(rowsel).putAll(item);
                            vett_sel.get(rowsel).put(campo_chk_sel.replace("_sel", "_mod"), MOD);
                        }
                    }
                           } else {
                    if(rowsel!=-1) vett_sel.get(rowsel).putAll(item);
                }
            };
        }
    }

    /**
     * Caches the views of one inflated row by string key: table rows, labels and checkboxes.
     */
    private static class MyViewHolder {
        HashMap<String, TableRow> row = new HashMap<String, TableRow>();
        HashMap<String, TextView> txt = new HashMap<String, TextView>();
        HashMap<String, CheckBox> chk = new HashMap<String, CheckBox>();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the database is opened and vett_sel created before the first SyncList
        // runs, because its checkbox listeners write into vett_sel.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rubricaactivity);

        Database.initializeInstance(this);
        this.db = Database.getInstance();
        this.db.openDatabase(this);

        //Toolbar
        Toolbar actionbar = (Toolbar)findViewById(R.id.toolbar_settings);
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.vett_sel = new ArrayList<MyHashMap>();

        ((EditText)findViewById(R.id.txt_rubrica_ric)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionid, KeyEvent keyEvent) {
                // The keyboard search action hides the keyboard and runs a new search with the
                // current text. Other editor actions are not consumed.
                if(actionid==EditorInfo.IME_ACTION_SEARCH) {
                    Globs.setKeyboard(RubricaActivity.this, ((EditText)findViewById(R.id.txt_rubrica_ric)), Globs.KEYB_HIDE);
                    (new SyncList()).execute(new String[]{((EditText)findViewById(R.id.txt_rubrica_ric)).getText().toString()});
                    return true;
                }
                return false;
            }
        } );

        ((Button)findViewById(R.id.btn_rubrica_ric)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText)findViewById(R.id.txt_rubrica_ric)).setText("");
                // The button clears the text first, so the search it starts has no text filter and
                // lists every row allowed by the mode filter.
                Globs.setKeyboard(RubricaActivity.this, ((EditText)findViewById(R.id.txt_rubrica_ric)), Globs.KEYB_HIDE);
                (new SyncList()).execute(new String[]{((EditText)findViewById(R.id.txt_rubrica_ric)).getText().toString()});
            }
        } );

        //Prendo cio' che arriva dall'activity chiamante
        Intent myintent = this.getIntent();
        // An optional `.ricerca` extra pre-fills the search field, so the first load is already
        // filtered by it.
        String ricerca = myintent.getStringExtra(".ricerca");
        if(ricerca!=null) ((EditText)findViewById(R.id.txt_rubrica_ric)).setText(ricerca);

        (new SyncList()).execute(new String[]{((EditText)findViewById(R.id.txt_rubrica_ric)).getText().toString()});

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data!=null) data.getStringExtra(".lanciatoDa");
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate.
        if(this.db!=null) this.db.closeDatabase();
    };

    @Override
    public void onWindowFocusChanged(boolean val) {
        super.onWindowFocusChanged(val);
        // Logs gaining and losing focus under the activity's local class name.
        if(val) Log.d(getLocalClassName(), "Entrata");
        else Log.d(getLocalClassName(), "Uscita");
    };

    @Override
    public void onBackPressed() {
        // Back returns RESULT_CANCELED with only `.lanciatoDa`, discarding any ticks.
        Intent myintent = new Intent();
        myintent.putExtra(".lanciatoDa", getLocalClassName());
        setResult(Activity.RESULT_CANCELED, myintent);
        super.onBackPressed();
    };

    @Override
    protected void onResume() {
        super.onResume();
    };

    @Override
    protected void onPause() {
        super.onPause();
    };

    //Summary: per le opzioni
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if(id == R.id.action_save) {
            // Builds the result list from vett_sel. Each set `_sel` flag yields one pair:
            // `destdes` is the row's name and `destval` is the matching `_mod` value.
            Globs.setKeyboard(this, null, Globs.KEYB_HIDE);

            ArrayList<MyHashMap> vett_indsel = null;

            if(this.vett_sel!=null&&this.vett_sel.size()>0) {
                vett_indsel = new ArrayList<MyHashMap>();
                for (int r = 0; r < this.vett_sel.size(); r++) {
                    // In email mode, a row with both general and PEC ticked yields two entries,
                    // PEC first. Entries follow the loop order (PEC, general, invoices, orders,
                    // quotes, reminders), not the on-screen order.
                    if (getIntent().getIntExtra(".typecont", TYPE_EMAIL) == TYPE_EMAIL) { //Contatti EMail
                        String campo = Globs.DEF_STRING;
                        for (int t = 1; t <= 6; t++) {
                            if (t == 1) campo = "clifor_email_pec";
                            else if (t == 2) campo = "clifor_email_gen";
                            else if (t == 3) campo = "clifor_email_fat";
                            else if (t == 4) campo = "clifor_email_ord";
                            else if (t == 5) campo = "clifor_email_prv";
                            else if (t == 6) campo = "clifor_email_sol";
                            if (this.vett_sel.get(r).getBoolean(campo + "_sel") == false) continue;
                            //Tipo Email selezionato
                            MyHashMap item_ind = new MyHashMap();
                            item_ind.put("destdes", this.vett_sel.get(r).getString("clifor_ragsoc"));
                            item_ind.put("destval", this.vett_sel.get(r).getString(campo + "_mod"));

                            vett_indsel.add(item_ind);
                        }
                    } else if(getIntent().getIntExtra(".typecont", TYPE_EMAIL) == TYPE_TELEF) { //Contatti Telefono
                        String campo = Globs.DEF_STRING;
                        // In phone mode, only the two mobile numbers can be selected, in the order
                        // `clifor_telefono_3` then `clifor_telefono_4`.
                        for(int t=1;t<=2;t++) {
                            if(t==1) campo = "clifor_telefono_3";
                            else if(t==2) campo = "clifor_telefono_4";
                            if(this.vett_sel.get(r).getBoolean(campo+"_sel")==false) continue;
                            MyHashMap item_ind = new MyHashMap();
                            item_ind.put("destdes", this.vett_sel.get(r).getString("clifor_ragsoc"));
                            item_ind.put("destval", this.vett_sel.get(r).getString(campo + "_mod"));
                            vett_indsel.add(item_ind);
                        }
                    }
                }
            }
            //Indirizzo Manuale
            if(!((EditText)findViewById(R.id.txt_rubrica_indman)).getText().toString().isEmpty()) {
                // A non-empty manual address is appended last with an empty `destdes`. With no
                // ticks and no manual text, `vett_indsel` stays null and a null extra is sent.
                if(vett_indsel==null) vett_indsel = new ArrayList<MyHashMap>();
                MyHashMap item_sel = new MyHashMap();
                item_sel.put("destdes", Globs.DEF_STRING);
                item_sel.put("destval", ((EditText)findViewById(R.id.txt_rubrica_indman)).getText().toString());
                vett_indsel.add(item_sel);
            }

            Intent myintent = new Intent();
            myintent.putExtra(".lanciatoDa", getLocalClassName());
            // An ArrayList has no dedicated putExtra overload, so it is stored through the
            // Serializable one.
            myintent.putExtra(".vett_indsel", vett_indsel);

            setResult(Activity.RESULT_OK, myintent);
            // Closes the activity right after setting the result.
            this.finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    };
}
