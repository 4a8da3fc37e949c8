/*
 * Shows the document headers stored in the tesdoc table for one document code and a date range,
 * and lets the user create, edit, print, email or delete them. onCreate wires the filter widgets
 * and list, then every refresh goes through aggiornaLista, which runs SyncList to build a SQL
 * query from the date labels, search text and configured type lists and hands the rows to
 * MyHashMapAdapter. Tapping a row or the add action runs MyTask, which checks permissions, locks
 * and document state and loads the tabdoc, tabprot, causmag, pardoc and clifor maps before
 * starting the editing activity. The long-press menu returns through onActivityResult to
 * TaskStampa (PDF open or email) or DeleteTesdoc (movements, attachments, header and protocol
 * counter). The field tabdoc is shared state: it is set from the ges2260 selection, from the
 * abildocs default inside SyncList, or by MyTask, and every query is written with @AND markers
 * that become WHERE and AND at the end.
 */
package delta.it.jcometapp.trasporti;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.PopMenuActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.db.generali.Lockrec;
import delta.it.jcometapp.globs.Gest_Lancio;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MexBox;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.magazzino.Gest_Mag;
import delta.it.jcometapp.magazzino.ges2260;
import delta.it.jcometapp.stampa.StampaDOC;
import delta.it.jcometapp.utility.email.SendEmail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static delta.it.jcometapp.globs.Globs.DATE_DBS;
import static delta.it.jcometapp.globs.Globs.DATE_VIS;
import static delta.it.jcometapp.globs.Globs.DEF_DATE;
import static delta.it.jcometapp.globs.Globs.DEF_INT;
import static delta.it.jcometapp.globs.Globs.DEF_STRING;
import static delta.it.jcometapp.globs.Globs.RET_CANCEL;
import static delta.it.jcometapp.globs.Globs.RET_ERROR;
import static delta.it.jcometapp.globs.Globs.RET_NODATA;
import static delta.it.jcometapp.globs.Globs.RET_OK;
import static delta.it.jcometapp.globs.Globs.TYPE_DATE;
import static delta.it.jcometapp.globs.Globs.UTENTE;
import static delta.it.jcometapp.globs.Globs.checkNullEmpty;
import static delta.it.jcometapp.globs.Globs.convdate;
import static delta.it.jcometapp.globs.Globs.getCurrDateTime;

/**
 * Activity whose inner AsyncTask classes read and write its fields directly, so tabdoc, the filter
 * labels and listview_adapter must be set up in onCreate before any task starts.
 */
public class mag0100_trasp extends AppCompatActivity {
    /**
     * Held as a field so the anonymous listeners and inner tasks can build dialogs, toasts and
     * intents without qualifying the outer instance.
     */
    private Context  context = this;
    /**
     * Opened in onCreate and closed in onDestroy; TaskStampa also passes it to StampaDOC.
     */
    private Database db = null;
    /**
     * Launch parameters read from the ".gl" intent extra; progra supplies the toolbar title,
     * confapp the type lists and accessi the permission flags checked by MyTask and DeleteTesdoc.
     */
    private Gest_Lancio gl = null;

    /**
     * Row of the tabdoc table for the current document code; it stays null until ges2260 returns a
     * selection, SyncList loads the abildocs default, or MyTask reads it, and while it is null
     * SyncList runs no query.
     */
    private MyHashMap tabdoc = null;
    /**
     * Document permissions from the ".abildocs" extra; only abildocs_docpredef is read here, to
     * choose the default document code.
     */
    private MyHashMap abildocs = null;
    /**
     * Integer codes taken from the first element of each "docgen_typedoc" config entry; they
     * become an OR group on tabdoc_typedoc in both the list query and the ges2260 filter.
     */
    private ArrayList<Integer> vett_docgen_typedoc = null;
    /**
     * Integer codes from the "docgen_typesogg" config entry; they become an OR group on
     * causmag_typesogg in the same two places.
     */
    private ArrayList<Integer> vett_docgen_typesogg = null;

    private EditText txt_doclistric = null;
    private TextView lbl_docdesc = null;
    private TextView lbl_filter_dateiniz = null;
    private TextView lbl_filter_datefine = null;
    private TextView lbl_doclist_numdoc = null;
    private ListView listview_doclista = null;
    /**
     * Replaced with a new adapter on every SyncList completion; DeleteTesdoc removes rows from it
     * directly instead of reloading.
     */
    private MyHashMapAdapter listview_adapter = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {  // Rotazione dispositivo
        super.onConfigurationChanged(newConfig);
        Log.d(this.getLocalClassName(),"onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.mag0100);

        // Istanzio il database
        Database.initializeInstance(this);
        db =  Database.getInstance();
        db.openDatabase(this);

        // Recupero parametri di lancio
        gl = (Gest_Lancio)getIntent().getSerializableExtra(".gl");
        // Recupero abilitazioni documenti
        abildocs = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".abildocs"));

        // The toolbar becomes the support action bar, so getSupportActionBar below returns
        // non-null and the home button arrives in onOptionsItemSelected as android.R.id.home.
        Toolbar myToolbar = (Toolbar)findViewById(R.id.toolbar_settings);
        setSupportActionBar(myToolbar);
        // Only the title depends on gl; without launch parameters the default title is kept.
        if (gl != null) {
            getSupportActionBar().setTitle(gl.progra.getString("progra_descript"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // #################################### RIEPILOGO LISTA DOCUMENTI ####################################

        lbl_doclist_numdoc = (TextView)findViewById(R.id.lbl_doclist_numdoc);

        // Setto il codice documento (configurazione)
        if (gl != null && gl.confapp != null) {
            // Scans every configuration entry and matches keys case-insensitively. Each value is
            // cast to ArrayList<String[]> and only element [0] of each array is parsed; for
            // entries {"3",...} and {"11",...} the list becomes [3, 11]. A non-numeric element
            // makes Integer.valueOf throw, and a second matching key replaces the earlier list.
            Set set = gl.confapp.entrySet();
            Iterator i = set.iterator();
            while(i.hasNext()) {
                Map.Entry<String,Object> mentry = (Map.Entry<String,Object>)i.next();
                if (mentry.getKey().equalsIgnoreCase("docgen_typedoc")) {
                    vett_docgen_typedoc = new ArrayList<Integer>();
                    ArrayList<String[]> vtemp = (ArrayList<String[]>)mentry.getValue();
                    for (int x = 0; x < vtemp.size(); x++) {
                        vett_docgen_typedoc.add(Integer.valueOf(vtemp.get(x)[0]));
                    }
                } else
                if (mentry.getKey().equalsIgnoreCase("docgen_typesogg")) {
                    vett_docgen_typesogg = new ArrayList<Integer>();
                    ArrayList<String[]> vtemp = (ArrayList<String[]>)mentry.getValue();
                    for (int x = 0; x < vtemp.size(); x++) {
                        vett_docgen_typesogg.add(Integer.valueOf(vtemp.get(x)[0]));
                    }
                }
            }
        }

        // A plain tap opens the row for editing through MyTask, which re-reads the header and
        // checks whether it can still be changed.
        listview_doclista = (ListView)findViewById(R.id.listview_doclista);
        listview_doclista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition delegates to the adapter's getItem, which returns null when
                // the data list is empty, hence the guard.
                MyHashMap row = (MyHashMap)listview_doclista.getItemAtPosition(position);
                if (row == null) return;

                newmodDoc(row);
            }
        });
        // A long press opens PopMenuActivity with five entries; the chosen index comes back as
        // ".id" in onActivityResult, where 0 prints, 1 emails, 2 edits, 3 deletes and 4 does
        // nothing.
        listview_doclista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MyHashMap row = (MyHashMap)listview_doclista.getItemAtPosition(position);
                if (row == null) return true;

                // The four arrays are parallel: entry i of lock, img and desc describes menu item
                // i, and the item order must match the retval checks in onActivityResult.
                int[] lock = new int[5];
                int[] img = new int[5];
                String[] desc = new String[5];
                int[] dim = {450,650};

                img[0] = R.drawable.baseline_print_black_24;
                desc[0] = "Stampa documento";
                lock[0] = 0;

                img[1] = R.drawable.baseline_mail_black_24;
                desc[1] = "Allega email";
                lock[1] = 0;

                img[2] = R.drawable.ic_mode_edit_black_24dp;
                desc[2] = "Modifica documento";
                // Edit and delete are marked locked (1) when the row has a confirmation date or
                // tesdoc_checkscontrino is true; this is the same condition the adapter uses to
                // choose the red bubble.
                if (Globs.checkNullEmptyDate(row.getString("tesdoc_dtconford")) && !row.getBoolean("tesdoc_checkscontrino")) {
                    // Verde
                    lock[2] = 0;
                } else {
                    // Rosso
                    lock[2] = 1;
                }

                img[3] = R.drawable.ic_delete_forever_black_24dp;
                desc[3] = "Elimina documento";
                if (Globs.checkNullEmptyDate(row.getString("tesdoc_dtconford")) && !row.getBoolean("tesdoc_checkscontrino")) {
                    // Verde
                    lock[3] = 0;
                } else {
                    // Rosso
                    lock[3] = 1;
                }

                img[4] = R.drawable.ic_undo_black_24dp;
                desc[4] = "Nessuna operazione";
                lock[4] = 0;

                // The row position goes out as ".selItem" so onActivityResult can look the row up
                // again; ".tit" shows the code and the date converted to display format.
                Intent intent = new Intent(context,PopMenuActivity.class);
                intent.putExtra(".lanciatoDa","ArticoliListaActivity");
                intent.putExtra(".tit","Doc. " + row.getString("tesdoc_code") + " del " + Globs.convdate(Globs.DATE_VIS,Globs.TYPE_DATE,row.getString("tesdoc_date")));
                intent.putExtra(".htit",100);
                intent.putExtra(".hline",100);
                intent.putExtra(".lock",lock);
                intent.putExtra(".dim",dim);
                intent.putExtra(".img",img);
                intent.putExtra(".desc",desc);
                intent.putExtra(".selItem",position);
                // Request code 0 equals REQUEST_DOCSEL, so onActivityResult tells this result
                // apart from the ges2260 one by the ".lanciatoDa" extra, not by the code.
                startActivityForResult(intent,0);

                Log.i(getLocalClassName(), "Lancio PopMenuActivity");

                return true;
            }
        });

        // #################################### FILTRI LISTA DOCUMENTI ####################################
        txt_doclistric = (EditText)findViewById(R.id.txt_doclistric);
        // Only the search action of the soft keyboard triggers a refresh; returning false for
        // other actions leaves them to the default handling.
        txt_doclistric.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Globs.setKeyboard(mag0100_trasp.this,txt_doclistric,Globs.KEYB_HIDE);
                    aggiornaLista();
                    return true;
                }
                return false;
            }
        });

        // The button is hidden, but its listener stays wired, so making it visible in the layout
        // or code enables document code selection through ges2260.
        Button btn_filter_codedoc = (Button)findViewById(R.id.btn_filter_codedoc);
        btn_filter_codedoc.setVisibility(View.GONE);
        btn_filter_codedoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,ges2260.class);
                intent.putExtra(".lanciatoDa",getLocalClassName());
                intent.putExtra(".typeoper",ges2260.TYPEOPER_SEL);

                // Applico la configurazione per la gestione del codice documento
                String fkey =  DEF_STRING.concat(" @AND tabdoc_typedoc <= 12");
                if (vett_docgen_typedoc != null && vett_docgen_typedoc.size() > 0) {
                    String filter_docs = DEF_STRING;
                    for (int x = 0; x < vett_docgen_typedoc.size(); x++) {
                        filter_docs = filter_docs.concat(" @AND tabdoc_typedoc = " + vett_docgen_typedoc.get(x));
                    }
                    // Worked example with codes [3, 11]: " @AND tabdoc_typedoc = 3 @AND
                    // tabdoc_typedoc = 11" plus ")" becomes " OR ... = 3 OR ... = 11)", and
                    // replaceFirst turns the first OR into "@AND (", giving " @AND (
                    // tabdoc_typedoc = 3 OR tabdoc_typedoc = 11)".
                    filter_docs = filter_docs.concat(")").replaceAll("@AND","OR");
                    filter_docs = filter_docs.replaceFirst("OR","@AND (");
                    fkey = fkey.concat(filter_docs);
                }
                if (vett_docgen_typesogg != null && vett_docgen_typesogg.size() > 0) {
                    String filter_typesogg = DEF_STRING;
                    for (int x = 0; x < vett_docgen_typesogg.size(); x++) {
                        filter_typesogg = filter_typesogg.concat(" @AND causmag_typesogg = " + vett_docgen_typesogg.get(x));
                    }
                    filter_typesogg = filter_typesogg.concat(")").replaceAll("@AND","OR");
                    filter_typesogg = filter_typesogg.replaceFirst("OR","@AND (");
                    fkey = fkey.concat(filter_typesogg);
                }
                // The condition string still carries @AND markers; it is handed to ges2260
                // unconverted as ".fixkeys".
                intent.putExtra(".fixkeys",fkey);
                startActivityForResult(intent,REQUEST_DOCSEL);
            }
        });

        lbl_docdesc = (TextView)findViewById(R.id.lbl_docdesc);

        lbl_filter_dateiniz = (TextView)findViewById(R.id.lbl_filter_dateiniz);
        lbl_filter_datefine = (TextView)findViewById(R.id.lbl_filter_datefine);
        // Both ends of the date range start at today, so the first load lists only documents dated
        // today.
        lbl_filter_dateiniz.setText(getCurrDateTime(DATE_VIS,TYPE_DATE));
        lbl_filter_datefine.setText(getCurrDateTime(DATE_VIS,TYPE_DATE));

        Button btn_filter_dateiniz = (Button)findViewById(R.id.btn_filter_dateiniz);
        btn_filter_dateiniz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatePickerDialog counts months from zero, so the parsed month is decreased by
                // one here and the listener adds one back.
                int yearint = Globs.chartoint(Globs.getCampoData(1,lbl_filter_dateiniz.getText().toString()));
                int monthint = Globs.chartoint(Globs.getCampoData(2,lbl_filter_dateiniz.getText().toString())) - 1;
                int dayint = Globs.chartoint(Globs.getCampoData(5,lbl_filter_dateiniz.getText().toString()));
                DatePickerDialog dateDialog = new DatePickerDialog(mag0100_trasp.this, dateDlg_iniz, yearint, monthint, dayint);
                dateDialog.show();
            }
        });
        Button btn_filter_datefine = (Button)findViewById(R.id.btn_filter_datefine);
        btn_filter_datefine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int yearint = Globs.chartoint(Globs.getCampoData(1,lbl_filter_datefine.getText().toString()));
                int monthint = Globs.chartoint(Globs.getCampoData(2,lbl_filter_datefine.getText().toString())) - 1;
                int dayint = Globs.chartoint(Globs.getCampoData(5,lbl_filter_datefine.getText().toString()));
                DatePickerDialog dateDialog = new DatePickerDialog(mag0100_trasp.this, dateDlg_fine, yearint, monthint, dayint);
                dateDialog.show();
            }
        });

        // The optional ".ricerca" extra is copied into the search box before the first
        // aggiornaLista, so the initial query already applies it.
        String filtro = getIntent().getStringExtra(".ricerca");
        if (filtro != null) {
            txt_doclistric.setText(filtro);
        }

        Button btn_doclistclear = (Button)findViewById(R.id.btn_doclistclear);
        btn_doclistclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text does not refresh the list; the user must search or press
                // refresh again.
                if (!txt_doclistric.getText().toString().isEmpty()) {
                    Globs.setKeyboard(mag0100_trasp.this,txt_doclistric,Globs.KEYB_HIDE);
                    txt_doclistric.setText(DEF_STRING);
                }
            }
        });
        CheckBox chk_doclist_viewall = (CheckBox)findViewById(R.id.chk_doclist_viewall);
        // Hidden, so it keeps its layout state; while unchecked, SyncList restricts the list to
        // unconfirmed, unprinted documents.
        chk_doclist_viewall.setVisibility(View.GONE);
        chk_doclist_viewall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                aggiornaLista();
            }
        });
        Button btn_doclistrefresh = (Button)findViewById(R.id.btn_doclistrefresh);
        btn_doclistrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aggiornaLista();
            }
        });

        // First load; if tabdoc is still null and abildocs gives no default code, SyncList returns
        // an empty list.
        aggiornaLista();
    }

    /**
     * Aggiorno riepilogo lista
     *
     */
    private void aggiornaRiepil() {
        // The count is read from the adapter currently set on the ListView, so it must be called
        // after SyncList installs a new adapter or DeleteTesdoc removes a row.
        lbl_doclist_numdoc.setText("Nessun documento");
        if (listview_doclista.getAdapter() != null && listview_doclista.getAdapter().getCount() > 0) {
            lbl_doclist_numdoc.setText("Documenti: " + listview_doclista.getAdapter().getCount());
        }
    }

    /**
     * Aggiornamento completo lista
     *
     */
    private void aggiornaLista() {
        // An AsyncTask can be executed only once, so each refresh builds a new SyncList; the
        // current search text is passed as strings[0].
        SyncList task = new SyncList();
        task.execute(txt_doclistric.getText().toString());
    }

    /**
     * Escape di un valore per l'uso nel letterale SQL
     *
     */
    private static String sqlStr(String value) {
        // Backslashes are doubled and single quotes doubled so the value can sit inside a quoted
        // SQL literal; a\b'c becomes a\\b''c. A null value stays null and is concatenated as the
        // text "null".
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * A null argument means a new document; otherwise the row map from the list is both checked
     * and refreshed by MyTask.
     */
    private void newmodDoc(MyHashMap tesdoc) {
        MyTask task = new MyTask(tesdoc);
        task.execute();
    }

    /**
     * Checks that a document may be opened for editing, or a new one created, and gathers the
     * reference maps the editing activity needs. Failures set mex and return RET_ERROR or
     * RET_CANCEL; success locks the record and starts the editor in onPostExecute.
     */
    private class MyTask extends AsyncTask<String,String,String> {
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String tesdoc_code = null;
        private MyHashMap tabprot = null;
        private MyHashMap pardoc = null;
        private MyHashMap causmag = null;
        private MyHashMap clifor = null;
        private MyHashMap tesdoc = null;

        /**
         * The dialog is built in the constructor, which runs on the UI thread through newmodDoc;
         * it is not cancelable by touch, so only the button can stop the task.
         */
        public MyTask(MyHashMap tesdoc) {
            this.tesdoc = tesdoc;
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Controllo documento...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);

            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
            // editor is never started after an interruption.
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MyTask.this.cancel(true);
                    dialog.dismiss();
                }
            });
            // Keeps the screen on while the dialog window is showing.
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show();
        }
        @Override
        protected String doInBackground(String... strings) {
            // Checks run in a fixed order: time restriction, permission, document code, fresh
            // header read, tabdoc, state rules, then tabprot, causmag, pardoc, clifor and finally
            // the lock, so the lock is taken only when every read has succeeded.
            String ret = RET_OK;

            // The time restriction is checked before anything else, for both new and existing
            // documents.
            if (!Gest_Lancio.checkTimeAccess()) {
                err = "KO";
                mex = "L'utente non \u00e8 abilitato ad eseguire l'operazione a causa delle restrizioni di orario.";
                return RET_ERROR;
            }

            // A non-empty map means editing, which needs accessi_modifica; otherwise it is an
            // insertion, which needs accessi_inserimento and takes its code from tabdoc. With
            // accessi null neither check applies.
            if (tesdoc != null && !tesdoc.isEmpty()) {
                tesdoc_code = tesdoc.getString("tesdoc_code");

                // Controllo accessi
                if (gl.accessi != null) {
                    if (!gl.accessi.getBoolean("accessi_modifica")) {
                        mex = "Accesso Negato, l'utente non \u00e8 autorizzato ad eseguire questa operazione.";
                        return RET_ERROR;
                    }
                }
            } else {
                // Controllo accessi
                if (gl.accessi != null) {
                    if (!gl.accessi.getBoolean("accessi_inserimento")) {
                        mex = "Accesso Negato, l'utente non \u00e8 autorizzato ad eseguire questa operazione.";
                        return RET_ERROR;
                    }
                }
                if (tabdoc != null) {
                    tesdoc_code = tabdoc.getString("tabdoc_code");
                }
            }
            // A new document with tabdoc still null, or a row without a code, stops here.
            if (Globs.checkNullEmpty(tesdoc_code)) {
                err = null;
                mex = "Errore codice documento non valido!";
                return RET_ERROR;
            }
            if (tesdoc != null && !tesdoc.isEmpty()) {
                String filtro = DEF_STRING;
                // The header is looked up by code, date, number and group, the four parts of its
                // key used here.
                filtro = filtro.concat(" @AND tesdoc_code = '" + sqlStr(tesdoc.getString("tesdoc_code")) + "'");
                filtro = filtro.concat(" @AND tesdoc_date = '" + sqlStr(tesdoc.getString("tesdoc_date")) + "'");
                filtro = filtro.concat(" @AND tesdoc_num = " + tesdoc.getInt("tesdoc_num") + "");
                filtro = filtro.concat(" @AND tesdoc_group = '" + sqlStr(tesdoc.getString("tesdoc_group")) + "'");
                if (!filtro.isEmpty()) {
                    filtro = filtro.replaceFirst("@AND","WHERE");
                    filtro = filtro.replaceAll("@AND","AND");
                }
                MyHashMap rs_tes = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tesdoc" + filtro);
                // The fresh values are copied into the same map object the adapter holds, so the
                // list row also shows the latest data; a missing row or an errmex entry counts as
                // a deleted document.
                if (rs_tes != null && !rs_tes.isEmpty() && !rs_tes.containsKey("errmex")) {
                    // Leggo l'ultima versione in modo da poter avere una fotografia aggiornata del documento!
                    for (Map.Entry<String,Object> elem : rs_tes.entrySet() ) {
                        tesdoc.put(elem.getKey(),elem.getValue());
                    }
                } else {
                    err = "KO";
                    mex = "Errore, il documento selezionato non esiste!";
                    return RET_ERROR;
                }
            }
            // - - - - - - - - - - - - - - - - - - - - - TABELLA DEI DOCUMENTI - - - - - - - - - - - - - - - - - - - - -
            if (tabdoc == null) {
                tabdoc = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabdoc WHERE tabdoc_code = '" + sqlStr(tesdoc_code) + "'");
                if (tabdoc == null || tabdoc.isEmpty() || tabdoc.containsKey("errmex")) {
                    err = null;
                    mex = "Errore lettura tabella documenti!";
                    return RET_ERROR;
                }
            }
            if (tesdoc != null && !tesdoc.isEmpty()) {
                // Documento già confermato: non modificabile
                if (tabdoc.getInt("tabdoc_typedoc").equals(1) && !Globs.checkNullEmptyDate(tesdoc.getString("tesdoc_dtconford"))) {
                    err = "KO";
                    mex = "Il documento non \u00e8 modificabile perch\u00e8 \u00e8 gi\u00e0 stato confermato!";
                    return RET_CANCEL;
                }
                // Documento già stampato: non modificabile
                if (tesdoc.getBoolean("tesdoc_checkscontrino")) {
                    err = "KO";
                    mex = "Il documento non \u00e8 modificabile perch\u00e8 \u00e8 gi\u00e0 stato stampato!";
                    return RET_CANCEL;
                }
                // Documento con movimenti di magazzino: non modificabile
                if (tabdoc.getInt("tabdoc_typedoc").equals(3)) {
                    String filtro = DEF_STRING;
                    filtro = filtro.concat(" @AND movmag_code = '" + sqlStr(tesdoc.getString("tesdoc_code")) + "'");
                    filtro = filtro.concat(" @AND movmag_date = '" + sqlStr(tesdoc.getString("tesdoc_date")) + "'");
                    filtro = filtro.concat(" @AND movmag_num = " + tesdoc.getInt("tesdoc_num") + "");
                    filtro = filtro.concat(" @AND movmag_group = '" + sqlStr(tesdoc.getString("tesdoc_group")) + "'");
                    filtro = filtro.concat(" @AND movmag_typesogg = " + tesdoc.getInt("tesdoc_typesogg") + "");
                    filtro = filtro.concat(" @AND movmag_cliforcode = " + tesdoc.getInt("tesdoc_cliforcode") + "");
                    if (!filtro.isEmpty()) {
                        filtro = filtro.replaceFirst("@AND","WHERE");
                        filtro = filtro.replaceAll("@AND","AND");
                    }
                    filtro = "SELECT * FROM movmag" + filtro + " ORDER BY movmag_riga";
                    ArrayList<MyHashMap> vett = MySQL.selectQueryVett(Database.DBAZI_NAME, filtro);
                    if (vett != null && !vett.isEmpty() && !vett.get(0).containsKey("errmex")) {
                        err = "KO";
                        mex = "Il documento non \u00e8 pi\u00f9 modificabile perch\u00e8 \u00e8 stato gestito dall'amministrazione!";
                        return RET_CANCEL;
                    }
                }
            }
            // .............................................. PROTOCOLLO DEI DOCUMENTI ............................................
            tabprot = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabprot WHERE tabprot_code = '" + sqlStr(tabdoc.getString("tabdoc_codeprot")) + "'");
            if (tabprot == null || tabprot.isEmpty() || tabprot.containsKey("errmex")) {
                err = null;
                mex = "Errore lettura tabella protocollo documento!";
                return RET_ERROR;
            }
            // .............................................. CAUSALI DI MAGAZZINO ............................................
            causmag = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM causmag WHERE causmag_code = '" + sqlStr(tabdoc.getString("tabdoc_codecausmag")) + "'");
            if (causmag == null || causmag.isEmpty() || causmag.containsKey("errmex")) {
                err = null;
                mex = "Errore lettura causali di magazzino!";
                return RET_ERROR;
            }
            // .............................................. PARAMETRI DEL DOCUMENTO ............................................
            pardoc = Gest_Mag.getPardoc(causmag.getInt("causmag_typesogg"),tabdoc.getInt("tabdoc_typedoc"),tabdoc.getString("tabdoc_code"));
            if (pardoc == null || pardoc.isEmpty()) {
                err = null;
                mex = "Errore lettura parametri documento!";
                return RET_ERROR;
            }
            // ************************************ CLIENTE / FORNITORE ***********************************
            Integer clifor_code = DEF_INT;
            if (tesdoc != null && !tesdoc.isEmpty()) {
                if (!tesdoc.getInt("tesdoc_cliforcode").equals(DEF_INT)) {
                    clifor_code = tesdoc.getInt("tesdoc_cliforcode");
                }
            } else {
                if (!causmag.getInt("causmag_typesogg").equals(2) && !pardoc.getInt("pardoc_intestdoccode").equals(DEF_INT)) {
                    clifor_code = pardoc.getInt("pardoc_intestdoccode");
                }
            }
            // The clifor row is looked up by causal soggetto type and code; a missing row aborts
            // with an error.
            if (!clifor_code.equals(DEF_INT)) {
                String filtro = DEF_STRING;
                filtro = filtro.concat(" @AND clifor_codetype = " + causmag.getInt("causmag_typesogg"));
                filtro = filtro.concat(" @AND clifor_code = " + clifor_code);
                if (!filtro.isEmpty()) {
                    filtro = filtro.replaceFirst("@AND","WHERE");
                    filtro = filtro.replaceAll("@AND","AND");
                }
                clifor = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM clifor" + filtro);
                if (clifor == null || clifor.isEmpty() || clifor.containsKey("errmex")) {
                    err = "KO";
                    mex = "Errore lettura tabella clienti / fornitori!";
                    return RET_ERROR;
                }
            }

            if (tesdoc != null && !tesdoc.isEmpty()) {
                // The lock key concatenates "tesdoc" with code, date, number, group, soggetto type
                // and soggetto code; DeleteTesdoc builds the identical string, and the two must
                // stay in step or locks will not be seen.
                String codedoc = "tesdoc" + tesdoc.getString("tesdoc_code") + tesdoc.getString("tesdoc_date") + tesdoc.getString("tesdoc_num") + tesdoc.getString("tesdoc_group") + tesdoc.getString("tesdoc_typesogg") + tesdoc.getString("tesdoc_cliforcode");
                MyHashMap lockrec = Lockrec.isLockRecord(codedoc);
                // A null lock reply, an errmex reply or a lock already held by the current user
                // all lead to (re)setting the lock; only a lock owned by another user blocks.
                if (lockrec == null || lockrec.containsKey("errmex") || lockrec.getString("lockrec_utente").equalsIgnoreCase(UTENTE.getString("utenti_name"))) {
                    // Essendo io stesso da lockare potrei bloccarmi da solo !!!
                    Lockrec.setLockRecord(context, codedoc);
                } else {
                    err = "KO";
                    mex = "Il documento \u00e8 occupato da un altro operatore (" + lockrec.getString("lockrec_utente") + ")!";
                    return RET_ERROR;
                }
            }

            return ret;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            String action = values[0];
            String mess = values[1];
            if (action.equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(mess);
            }
        }
        @Override
        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context,"Operazione annullata.", Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onPostExecute(String result) {
            // Any non-OK result shows mex; RET_CANCEL (document state) leaves the list as is,
            // while RET_ERROR reloads it so deleted or changed rows disappear.
            if (dlg != null) dlg.dismiss();
            if (!result.equalsIgnoreCase(RET_OK)) {
                Toast.makeText(context,mex, Toast.LENGTH_LONG).show();
                if (!result.equals(RET_CANCEL)) {
                    aggiornaLista();
                }
            } else {
                Intent intent = null;
                // The editor is chosen by tabdoc_typedoc: 3 opens Ddt_Activity, 11 opens
                // Rapp_Activity, and any other type shows a toast without starting anything.
                if (tabdoc.getInt("tabdoc_typedoc").equals(3)) {
                    intent = new Intent(context,Ddt_Activity.class);
                } else
                if (tabdoc.getInt("tabdoc_typedoc").equals(11)) {
                    intent = new Intent(context,Rapp_Activity.class);
                } else {
                    Toast.makeText(context,"Documento non valido!",Toast.LENGTH_LONG).show();
                    return;
                }
                intent.putExtra(".lanciatoDa",getLocalClassName());

                // An existing document passes its key fields and the refreshed map; a new one
                // passes only the code and the end date of the filter, converted to database
                // format.
                if (tesdoc != null) {
                    intent.putExtra(".tesdoc_code", tesdoc.getString("tesdoc_code"));
                    intent.putExtra(".tesdoc_date", tesdoc.getString("tesdoc_date"));
                    intent.putExtra(".tesdoc_num", tesdoc.getInt("tesdoc_num"));
                    intent.putExtra(".tesdoc_group", tesdoc.getString("tesdoc_group"));
                    intent.putExtra(".tesdoc_cliforcode", tesdoc.getString("tesdoc_cliforcode"));
                    intent.putExtra(".tesdoc_clifordesc", tesdoc.getString("tesdoc_clifordesc"));
                    intent.putExtra(".tesdoc",tesdoc);      // Tesdoc visualizzato
                } else {
                    intent.putExtra(".tesdoc_code", tesdoc_code);
                    intent.putExtra(".tesdoc_date", Globs.convdate(DATE_DBS,TYPE_DATE,lbl_filter_datefine.getText().toString()));
                }

                // The reference maps read in doInBackground are passed as extras, so the editor
                // receives the same rows that were checked here.
                intent.putExtra(".tabdoc", tabdoc);
                intent.putExtra(".tabprot", tabprot);
                intent.putExtra(".pardoc", pardoc);
                intent.putExtra(".causmag", causmag);
                intent.putExtra(".clifor",clifor);
                // REQUEST_DOCGES makes onActivityResult reload the list when the editor returns
                // with a result intent.
                startActivityForResult(intent, REQUEST_DOCGES);

                Log.i(getLocalClassName(), "Lancio " + intent.getClass().getCanonicalName());
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        if (data != null) {
            // Recupero la provenienza del chiamante
            String lanciatoDa = data.getStringExtra(".lanciatoDa");
            // The editor's request code is checked before the caller name, so any return from it
            // only reloads the list.
            if (requestCode == REQUEST_DOCGES) {
                aggiornaLista();
            } else
            if (lanciatoDa.equalsIgnoreCase("PopMenuActivity")) {
                // A missing ".id" defaults to 2, which opens the document for editing; a missing
                // ".selItem" gives -1 and the method returns.
                int selItem = data.getIntExtra(".selItem", -1);
                int retval = data.getIntExtra(".id", 2);
                MyHashMap row = (MyHashMap) listview_doclista.getItemAtPosition(selItem);
                if (selItem == -1 || row == null) {
                    return;
                }
                // Print and email both run TaskStampa and differ only in the action passed to
                // StampaDOC.
                if (retval == 0) {
                    TaskStampa task = new TaskStampa(row, StampaDOC.ACTION_OPEN);
                    task.execute();
                } else
                if (retval == 1) {
                    TaskStampa task = new TaskStampa(row, StampaDOC.ACTION_EMAIL);
                    task.execute();
                } else
                if (retval == 2) {
                    newmodDoc(row);
                } else
                if (retval == 3) {

                    // Deletion asks for confirmation first; only "Si" starts DeleteTesdoc, with
                    // the position so the row can be removed from the adapter afterwards.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("Attenzione");
                    dialog.setMessage("Confermi la cancellazione del documento?");
                    dialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.i(getLocalClassName(), "TASTO SI");
                            DeleteTesdoc task = new DeleteTesdoc(selItem, row);
                            task.execute();
                        }
                    });
                    dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.i(getLocalClassName(), "TASTO NO");
                        }
                    });
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                }
            } else
            if (lanciatoDa.equalsIgnoreCase("ges2260")) {
                // Codice documento selezionato
                tabdoc = Globs.getMyHashMapCast(data.getSerializableExtra(".selrow"));
                aggiornaLista();
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        super.onDestroy();
        if (db != null) db.closeDatabase();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            Log.d(this.getLocalClassName(),"Entrata");
        } else {
            Log.d(this.getLocalClassName(),"Uscita");
        }
    }
    @Override
    public void onBackPressed() {
        // Gestione tasto di ritorno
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
        // The menu supplies action_docadd, which creates a new document.
        getMenuInflater().inflate(R.menu.menu_doclista, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else
        if (id == R.id.action_docadd) {
            // newmodDoc(null) takes the insertion branch of MyTask, which needs tabdoc to be set.
            newmodDoc(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listener for the start-date picker; it writes the label and reloads the list.
     */
    DatePickerDialog.OnDateSetListener dateDlg_iniz = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // The picker's zero-based month is shifted back and all parts are zero-padded: day 7,
            // month index 0 and a four-digit year give "07/01/" followed by the year, the
            // dd/MM/yyyy form the button handlers parse again.
            lbl_filter_dateiniz.setText(String.format("%02d",day) + "/" + String.format("%02d",(month+1)) + "/" + String.format("%04d",year));
            aggiornaLista();
        }
    };

    /**
     * Same as the start listener, for the end of the date range.
     */
    DatePickerDialog.OnDateSetListener dateDlg_fine = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            lbl_filter_datefine.setText(String.format("%02d",day) + "/" + String.format("%02d",(month+1)) + "/" + String.format("%04d",year));
            aggiornaLista();
        }
    };


    /**
     * Adapter over a list of row maps; each row shows a status bubble, the document keys, the
     * soggetto and the total.
     */
    public class MyHashMapAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayInf = null;
        private int mLayout = 0;
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;
        /**
         * The list is kept by reference, not copied, so insertRow, updateRow, deleteRow and
         * delAllRow change the list SyncList produced.
         */
        public MyHashMapAdapter(Context context, int layout, ArrayList<MyHashMap> vett) {
            mContext = context;
            mLayInf = LayoutInflater.from(context);
            mLayout = layout;
            mData = vett;
        }
        @Override
        public int getCount() {
            // A null list counts as empty, which happens when SyncList finishes with tabdoc still
            // null.
            if (mData == null) return 0;
            return mData.size();
        }
        @Override
        public MyHashMap getItem(int position) {
            // Returns null on an empty list; a position outside a non-empty list still reaches
            // mData.get.
            if (mData == null || mData.size() == 0) return null;
            return mData.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no row the recycled view is returned unchanged.
            MyHashMap row = getItem(position);
            if (row == null) return convertView;
            MyViewHolder holder = null;
            // New views are inflated once and their child views stored in a holder set as tag, so
            // recycled views skip findViewById.
            if (convertView == null) {
                convertView = mLayInf.inflate(mLayout,null);
                holder = new MyViewHolder();

                holder.img.put("listdocsend", (ImageView) convertView.findViewById(R.id.img_listdoc_send));
                holder.txt.put("listdockeys", (TextView) convertView.findViewById(R.id.lbl_listdoc_keys));
                holder.txt.put("listdocsogg", (TextView) convertView.findViewById(R.id.lbl_listdoc_sogg));
                holder.txt.put("listdoctotal", (TextView) convertView.findViewById(R.id.lbl_listdoc_total));

                // Salvo il pattern holder con tutti i riferimenti
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder)convertView.getTag();
            }
            // Green when the document has no confirmation date and tesdoc_checkscontrino is false,
            // red otherwise; the same rule locks edit and delete in the long-press menu.
            if (Globs.checkNullEmptyDate(row.getString("tesdoc_dtconford")) && !row.getBoolean("tesdoc_checkscontrino")) {
                // Verde
                holder.img.get("listdocsend").setImageDrawable(getResources().getDrawable(R.drawable.bubble_green));
            } else {
                // Rosso
                holder.img.get("listdocsend").setImageDrawable(getResources().getDrawable(R.drawable.bubble_red));
            }

            // Indica i dati inseriti nella lista
            holder.txt.get("listdockeys").setText("Doc. " + row.getString("tesdoc_code") + " del " + convdate(DATE_VIS,TYPE_DATE,row.getString("tesdoc_date")) + " num. " + Globs.getDocNum(row.getInt("tesdoc_num"),row.getString("tesdoc_group"),row.getInt("tesdoc_cliforcode")));
            // A soggetto code equal to DEF_INT means no soggetto, shown as "Nessuno".
            if (row.getInt("tesdoc_cliforcode").equals(DEF_INT)) {
                holder.txt.get("listdocsogg").setText("Nessuno");
            } else {
                holder.txt.get("listdocsogg").setText(row.getString("tesdoc_cliforcode") + " - " + row.getString("tesdoc_clifordesc"));
            }
            // The total is formatted by Globs.setdec with the pattern "###,##0.00" and ',' passed
            // as its character argument, followed by the euro sign.
            holder.txt.get("listdoctotal").setText("Totale: " + Globs.setdec(row.getDouble("tesdoc_impdoc"),"###,##0.00",',') + " \u20ac");

            return convertView;
        }
        public ArrayList<MyHashMap> getVettData() {
            return mData;
        }
        /**
         * A position outside the list appends the row at the end; null or empty rows are ignored.
         */
        public void insertRow(int position, MyHashMap row) {
            if (row == null || row.isEmpty()) return;
            if (position >= 0 && position < mData.size()) {
                mData.add(position,row);
            } else {
                mData.add(row);
            }
            notifyDataSetChanged();
        }
        /**
         * Out-of-range positions and empty rows leave the list unchanged.
         */
        public void updateRow(int position, MyHashMap row) {
            if (row == null || row.isEmpty()) return;
            if (position >= 0 && position < mData.size()) {
                mData.set(position,row);
                notifyDataSetChanged();
            }
        }
        /**
         * Out-of-range positions are ignored, so a stale selItem does not throw here.
         */
        public void deleteRow(int position) {
            if (position >= 0 && position < mData.size()) {
                mData.remove(position);
                notifyDataSetChanged();
            }
        }
        /**
         * Empties the shared list, so the list SyncList built is emptied as well.
         */
        public void delAllRow() {
            mData.clear();
            notifyDataSetChanged();
        }
    }
    /**
     * View references kept by string key: "listdocsend" for the bubble and "listdockeys",
     * "listdocsogg", "listdoctotal" for the texts.
     */
    private static class MyViewHolder {
        HashMap<String,ImageView> img = new HashMap<String,ImageView>();
        HashMap<String,TextView> txt = new HashMap<String,TextView>();
    }
    /**
     * Reloads the list in the background and installs a new adapter in onPostExecute; it returns
     * RET_OK, RET_NODATA or RET_ERROR with the reason in mex.
     */
    private class SyncList extends AsyncTask<String,String,String> {
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String where = DEF_STRING;
        private ArrayList<MyHashMap> vett = null;
        public SyncList() {

            // Built on the UI thread by aggiornaLista; the negative button is the only way to
            // cancel.
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento lista documenti...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);

            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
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
        @Override
        protected String doInBackground(String... strings) {
            String ret = RET_OK;
            try {
                CheckBox chk_doclist_viewall = (CheckBox) findViewById(R.id.chk_doclist_viewall);

                // When no code has been chosen yet, the default from abildocs_docpredef is read;
                // an empty default leaves tabdoc null and no query is run.
                if (tabdoc == null && abildocs != null && !abildocs.getString("abildocs_docpredef").isEmpty()) {
                    // Recupero il documento predefinito
                    tabdoc = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabdoc WHERE tabdoc_code = '" + sqlStr(abildocs.getString("abildocs_docpredef")) + "'");
                    if (tabdoc == null || tabdoc.isEmpty() || tabdoc.containsKey("errmex")) {
                        err = null;
                        mex = "Errore lettura tabella documenti!";
                        return RET_ERROR;
                    }
                }

                // The search text passed by aggiornaLista; without arguments the search filter is
                // skipped.
                String filtro = DEF_STRING;
                if (strings != null && strings.length > 0) {
                    filtro = strings[0];
                }
                // Imposto le chiavi primarie
                if (tabdoc != null) {
                    String where_eng = DEF_STRING;
                    where_eng = where_eng.concat(" @AND tesdoc_code = '" + sqlStr(tabdoc.getString("tabdoc_code")) + "'");
                    // Both ends are inclusive and converted from the display labels to database
                    // format before comparison.
                    where_eng = where_eng.concat(" @AND tesdoc_date >= '" + sqlStr(Globs.convdate(DATE_DBS, TYPE_DATE, lbl_filter_dateiniz.getText().toString())) + "'");
                    where_eng = where_eng.concat(" @AND tesdoc_date <= '" + sqlStr(Globs.convdate(DATE_DBS, TYPE_DATE, lbl_filter_datefine.getText().toString())) + "'");
                    // When the user has an agent code, only documents whose tesdoc_conducen equals
                    // it are listed.
                    if (!UTENTE.getString("utenti_codage").isEmpty()) {
                        where_eng = where_eng.concat(" @AND tesdoc_conducen = '" + sqlStr(UTENTE.getString("utenti_codage")) + "'");
                    }
                    // Unchecked, only rows with the default confirmation date and
                    // tesdoc_checkscontrino = 0 are kept, the same rows the adapter shows green.
                    if (!chk_doclist_viewall.isChecked()) {
                        where_eng = where_eng.concat(" @AND tesdoc_dtconford = '" + DEF_DATE + "'");
                        where_eng = where_eng.concat(" @AND tesdoc_checkscontrino = 0");
                    }

                    // Builds the same OR group as the ges2260 filter; with [3] it adds " @AND (
                    // tabdoc_typedoc = 3)".
                    if (vett_docgen_typedoc != null && vett_docgen_typedoc.size() > 0) {
                        String filter_docs = DEF_STRING;
                        for (int x = 0; x < vett_docgen_typedoc.size(); x++) {
                            filter_docs = filter_docs.concat(" @AND tabdoc_typedoc = " + vett_docgen_typedoc.get(x));
                        }
                        filter_docs = filter_docs.concat(")").replaceAll("@AND","OR");
                        filter_docs = filter_docs.replaceFirst("OR","@AND (");
                        where_eng = where_eng.concat(filter_docs);
                    }
                    // OR group on the soggetto type of the joined causal, built the same way.
                    if (vett_docgen_typesogg != null && vett_docgen_typesogg.size() > 0) {
                        String filter_typesogg = DEF_STRING;
                        for (int x = 0; x < vett_docgen_typesogg.size(); x++) {
                            filter_typesogg = filter_typesogg.concat(" @AND causmag_typesogg = " + vett_docgen_typesogg.get(x));
                        }
                        filter_typesogg = filter_typesogg.concat(")").replaceAll("@AND","OR");
                        filter_typesogg = filter_typesogg.replaceFirst("OR","@AND (");
                        where_eng = where_eng.concat(filter_typesogg);
                    }
                    // ########## FILTRI ##########
                    if (!Globs.checkNullEmpty(filtro)) {
                        // Escape del testo di ricerca per l'uso nel letterale SQL
                        String ricerca = filtro.replace("\\", "\\\\").replace("'", "''");
                        // The search text matches either the document number or the soggetto
                        // description as a substring.
                        where_eng = where_eng.concat(" @AND (tesdoc_num LIKE '%" + ricerca + "%' OR tesdoc_clifordesc LIKE '%" + ricerca + "%')");
                    }

                    // The joins bring in tabdoc_typedoc and causmag_typesogg, which the type
                    // filters above refer to.
                    String selectQuery = "SELECT * FROM tesdoc LEFT JOIN tabdoc ON tesdoc_code = tabdoc_code LEFT JOIN causmag ON tabdoc_codecausmag = causmag_code";
                    if (!where_eng.isEmpty()) {
                        // Example: " @AND a @AND b @AND (x OR y)" becomes " WHERE a AND b AND (x
                        // OR y)"; OR groups contain no @AND after their first marker, so they
                        // survive intact.
                        where_eng = where_eng.replaceFirst("@AND", "WHERE");
                        where_eng = where_eng.replaceAll("@AND", "AND");
                        selectQuery = selectQuery.concat(where_eng);
                    }
                    // Newest date first, then highest number within the same date.
                    selectQuery = selectQuery + " ORDER BY tesdoc_date DESC,tesdoc_num DESC";
                    Log.d("QUERY","Query = " + selectQuery);
                    vett = MySQL.selectQueryVett(Database.DBAZI_NAME, selectQuery);

                    // Gestisco l'errore
                    if (vett == null || vett.isEmpty() || vett.get(0).containsKey("errmex")) {
                        // An errmex of "Nessun dato!" maps to RET_NODATA, any other errmex to
                        // RET_ERROR; an empty reply keeps RET_OK.
                        if (!vett.isEmpty() && vett.get(0).containsKey("errmex")) {  // Andato in errore
                            mex = vett.get(0).getString("errmex");
                            if (mex.equalsIgnoreCase("Nessun dato!")) {
                                ret = RET_NODATA;
                            } else {
                                ret = RET_ERROR;
                            }
                        }
                        // Any failure or empty reply leaves an empty list, so the adapter always
                        // gets a list when a query ran.
                        vett = new ArrayList<MyHashMap>();  // Inizializzo solo !!!
                    }
                }
            } catch (Exception e) {
                // Any exception becomes an error message shown by onPostExecute; vett keeps
                // whatever value it had.
                mex = "Errore: " + e.getMessage();
                ret = RET_ERROR;
            }
            return ret;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            String action = values[0];
            String mess = values[1];
            if (action.equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(mess);
            }
        }
        @Override
        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context,"Operazione annullata.", Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                if (dlg != null) dlg.dismiss();

                // The label is refreshed here because tabdoc may have been loaded by this very
                // task.
                if (tabdoc != null) {
                    lbl_docdesc.setText(tabdoc.getString("tabdoc_code") + " - " + tabdoc.getString("tabdoc_descript"));
                }
                if (!result.equalsIgnoreCase(RET_OK)) {
                    // No data with an empty search box is silent; no data while searching, or any
                    // error, shows mex.
                    if (result.equalsIgnoreCase(RET_NODATA) && txt_doclistric.getText().toString().isEmpty()) {
                        // Nessun messaggio se non ci sono dati e la ricerca è vuota
                    } else {
                        MexBox.showToast(context, mex, Toast.LENGTH_LONG);
                    }
                }

                // A new adapter replaces the old one each time, so row positions held by earlier
                // results refer to the old data.
                listview_adapter = new MyHashMapAdapter(context, R.layout.mag0100_lista_rows, vett);
                if (listview_adapter != null) {
                    listview_doclista.setAdapter(listview_adapter);
                }
                // Must follow setAdapter, since the count is read from the ListView's current
                // adapter.
                aggiornaRiepil();

            } catch (Exception e) {
                MexBox.showMex(context,"Errore","Errore: " + e.getMessage());
            }
        }
    }


    /**
     * Renders one document as PDF through StampaDOC and then either opens it in a viewer or
     * prepares an email with it attached.
     */
    private class TaskStampa extends AsyncTask<String,String,String> {
        private ProgressDialog dlg = null;
        private MyHashMap tesdoc = null;
        private int action = StampaDOC.ACTION_NULL;
        private StampaDOC stampadoc = null;
        private File filepdf = null;
        private MyHashMap mailvalues = null;

        public TaskStampa(MyHashMap tes, int action) {
            this.tesdoc = tes;
            this.action = action;
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Stampa documento in corso...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TaskStampa.this.cancel(true);
                    dialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // StampaDOC is created on the UI thread before the work starts, so doInBackground can
            // call creaPDF and onPostExecute can read its error message.
            stampadoc = new StampaDOC(context,db,action,tesdoc,false,true);
            dlg.show();
        }
        @Override
        protected String doInBackground(String... strings) {
            String ret = RET_OK;

            // A null or missing file is an error; the message shown comes from
            // stampadoc.getErrMex.
            filepdf = stampadoc.creaPDF(null);
            if (filepdf == null || !filepdf.exists()) {
                return RET_ERROR;
            }
            // For email the subject, text, empty recipient and PDF attachment are prepared; the
            // recipient is then looked up when possible.
            if (action == StampaDOC.ACTION_EMAIL) {
                mailvalues = new MyHashMap();

                // Preparo il testo del messaggio
                String text = "Doc. " + tesdoc.getString("tesdoc_code") + " del " + Globs.convdate(Globs.DATE_VIS,Globs.TYPE_DATE,tesdoc.getString("tesdoc_date")) + " n. " + Globs.getDocNum(tesdoc.getInt("tesdoc_num"),tesdoc.getString("tesdoc_group"),tesdoc.getInt("tesdoc_cliforcode"));
                mailvalues.put(SendEmail.OGGETTO,"Invio Documento");
                mailvalues.put(SendEmail.TESTO,text);
                mailvalues.put(SendEmail.DESTIN_A,DEF_STRING);
                mailvalues.put(SendEmail.ALLEGFILE,filepdf);

                // Provo a cercare in anagrafica se c'è il destinatario
                if (!tesdoc.getInt("tesdoc_typesogg").equals(2)) {
                    // Soggetto type 2 skips the lookup and leaves the recipient empty; otherwise
                    // the clifor row is read by type and code.
                    MyHashMap cli = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM clifor WHERE clifor_codetype = " + tesdoc.getInt("tesdoc_typesogg") + " AND clifor_code = " + tesdoc.getInt("tesdoc_cliforcode"));
                    if (cli != null && !cli.containsKey("errmex")) {
                        String dest = DEF_STRING;

                        // Verifico prima di tutto se c'è l'indirizzo specifico
                        MyHashMap tab = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabdoc WHERE tabdoc_code = '" + sqlStr(tesdoc.getString("tesdoc_code")) + "'");
                        if (tab != null && !tab.containsKey("errmex")) {
                            // The address column depends on tabdoc_typedoc: 4, 7 or 8 use
                            // clifor_email_fat, 1, 2 or 3 use clifor_email_ord, 0 uses
                            // clifor_email_prv, and other types or a failed tabdoc read use none.
                            if (tab.getInt("tabdoc_typedoc").equals(4) || tab.getInt("tabdoc_typedoc").equals(7) || tab.getInt("tabdoc_typedoc").equals(8)) {
                                dest = cli.getString("clifor_email_fat");
                            } else
                            if (tab.getInt("tabdoc_typedoc").equals(1) || tab.getInt("tabdoc_typedoc").equals(3) || tab.getInt("tabdoc_typedoc").equals(2)) {
                                dest = cli.getString("clifor_email_ord");
                            } else
                            if (tab.getInt("tabdoc_typedoc").equals(0)) {
                                dest = cli.getString("clifor_email_prv");
                            }
                        }
                        // Se non ho trovato nulla imposto l'indirizzo generico
                        if (checkNullEmpty(dest)) {
                            // When the type-specific address is empty or missing, the generic
                            // clifor_email_gen is used.
                            dest = cli.getString("clifor_email_gen");
                        }
                        mailvalues.put(SendEmail.DESTIN_A,dest);
                    }
                }
            }
            return ret;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            String action = values[0];
            String mess = values[1];
            if (action.equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(mess);
            }
        }
        @Override
        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context,"Operazione annullata.", Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onPostExecute(String result) {
            if (dlg != null) dlg.dismiss();
            // Failures show the StampaDOC message, since this task sets no message of its own.
            if (!result.equalsIgnoreCase(RET_OK)) {
                Toast.makeText(context,stampadoc.getErrMex(), Toast.LENGTH_LONG).show();
            } else {
                if (action == StampaDOC.ACTION_OPEN) {
                    // The file is shared through FileProvider with the authority package name plus
                    // ".provider", which must match the provider declared by the app; the read
                    // grant lets the viewer open it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri apkURI = FileProvider.getUriForFile(context, context.getApplicationContext()
                            .getPackageName() + ".provider", filepdf);
                    intent.setDataAndType(apkURI, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                } else
                if (action == StampaDOC.ACTION_EMAIL) {
                    // The email app is picked through a chooser; the attachment goes through the
                    // same FileProvider authority as the viewer.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");

                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailvalues.getString(SendEmail.DESTIN_A) });
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailvalues.getString(SendEmail.OGGETTO));
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailvalues.getString(SendEmail.TESTO));
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",(File)mailvalues.get(SendEmail.ALLEGFILE));
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(emailIntent, "Invio email..."));
                }
            }
        }
    }

    /**
     * Deletes one document: permission, time and lock checks, reference reads, movements, stock,
     * lots, financial risk, archived attachment, header, and finally the protocol counter; on
     * success the row is removed from the adapter.
     */
    private class DeleteTesdoc extends AsyncTask<String,String,String> {
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private MyHashMap row = null;
        private int selItem = -1;

        public DeleteTesdoc(int selItem,MyHashMap row) {
            this.selItem = selItem;
            this.row = row;
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Eliminazione documento...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DeleteTesdoc.this.cancel(true);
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
        @Override
        protected String doInBackground(String... strings) {
            String ret = RET_OK;

            // Defaults so any later return without its own message reports a server error.
            err = "KO";
            mex = "Errore invio comandi al server.";
            // Cancellation permission is checked before the time restriction, the reverse of
            // MyTask.
            if (row == null) {
                return RET_ERROR;
            }

            if (gl.accessi != null) {
                if (!gl.accessi.getBoolean("accessi_cancellazione")) {
                    mex = "Accesso Negato, l'utente non \u00e8 autorizzato ad eseguire questa operazione.";
                    return RET_ERROR;
                }
            }
            if (!Gest_Lancio.checkTimeAccess()) {
                err = "KO";
                mex = "L'utente non \u00e8 abilitato ad eseguire l'operazione a causa delle restrizioni di orario.";
                return RET_ERROR;
            }
            // Same lock key format as MyTask; the delete only checks the lock and does not set
            // one.
            String codedoc = "tesdoc" + row.getString("tesdoc_code") + row.getString("tesdoc_date") + row.getString("tesdoc_num") + row.getString("tesdoc_group") + row.getString("tesdoc_typesogg") + row.getString("tesdoc_cliforcode");
            MyHashMap lockrec = Lockrec.isLockRecord(codedoc);
            // Only a lock held by another user blocks; a missing record or a read error lets the
            // delete go on.
            if (lockrec != null && !lockrec.containsKey("errmex") && !lockrec.getString("lockrec_utente").equalsIgnoreCase(UTENTE.getString("utenti_name"))) {
                mex = "Il documento \u00e8 occupato da un altro operatore (" + lockrec.getString("lockrec_utente") + ")!";
                return RET_ERROR;
            }
            // Recupero il tipo di documento
            MyHashMap tab = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabdoc WHERE tabdoc_code = '" + sqlStr(row.getString("tesdoc_code")) + "'");
            if (tab == null || tab.containsKey("errmex")) {
                mex = "Errore ricerca in tabella codici documento!";
                return RET_ERROR;
            }
            // Recupero la causale di magazzino
            MyHashMap cau = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM causmag WHERE causmag_code = '" + sqlStr(tab.getString("tabdoc_codecausmag")) + "'");
            if (cau == null || cau.containsKey("errmex")) {
                mex = "Errore ricerca in tabella causali di magazzino!";
                return RET_ERROR;
            }
            // Controllo i parametri del documento
            MyHashMap par = Gest_Mag.getPardoc(cau.getInt("causmag_typesogg"),tab.getInt("tabdoc_typedoc"),tab.getString("tabdoc_code"));
            if (par == null || par.isEmpty()) {
                err = null;
                mex = "Errore lettura parametri documento!";
                return RET_ERROR;
            }

            // Controlli generali
            if (tab.getInt("tabdoc_typedoc").equals(5)) {
                if (row.getBoolean("tesdoc_checkscontrino")) {
                    mex = "Scontrino non annullabile perch\u00e8 risulta stampato!";
                    return RET_CANCEL;
                }
            }

            String where = DEF_STRING;
            where = where.concat(" @AND movmag_code = '" + sqlStr(row.getString("tesdoc_code")) + "'");
            where = where.concat(" @AND movmag_date = '" + sqlStr(row.getString("tesdoc_date")) + "'");
            where = where.concat(" @AND movmag_num = " + row.getInt("tesdoc_num") + "");
            where = where.concat(" @AND movmag_group = '" + sqlStr(row.getString("tesdoc_group")) + "'");
            if (!where.isEmpty()) {
                where = where.replaceFirst("@AND","WHERE");
                where = where.replaceAll("@AND","AND");
            }
            where = "SELECT * FROM movmag" + where + " ORDER BY movmag_riga";
            // Movement lines are read before deleteMovmag removes them, so scriviGiacen and
            // scriviGialot still receive them afterwards.
            ArrayList<MyHashMap> vett = MySQL.selectQueryVett(Database.DBAZI_NAME, where);
            // A document with no movement lines ("Nessun dato!") is deleted with an empty list.
            if (vett == null || vett.isEmpty() || (vett.get(0).containsKey("errmex") && !vett.get(0).getString("errmex").equals("Nessun dato!"))) {
                err = "KO";
                mex = "Errore lettura movimenti di magazzino!";
                return RET_ERROR;
            }
            // An errmex left at this point can only be "Nessun dato!", so the list is emptied and
            // the stock and lot calls receive no lines.
            if (vett.get(0).containsKey("errmex")) vett.clear();

            // **************************** MOVIMENTI MAGAZZINO ****************************
            if (!Gest_Mag.deleteMovmag(row)) {
                return RET_ERROR;
            }
            // **************************** GIACENZE ****************************
            if (!Gest_Mag.scriviGiacen(cau,tab,vett,true)) {
                return RET_ERROR;
            }
            // **************************** LOTTI ****************************
            if (!Gest_Mag.scriviGialot(cau,vett,true)) {
                return RET_ERROR;
            }

            // ************************************** RISCHIO FINANZIARIO **************************************
            if (!Gest_Mag.scriviRischioClifor(row,par,true)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,"Errore nel ripristino del rischio finanziario del soggetto!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // **************************** ALLEGATI DOCUMENTI ****************************
            where = DEF_STRING;
            where = where.concat(" @AND arcdocs_doccode = '" + sqlStr(row.getString("tesdoc_code")) + "'");
            where = where.concat(" @AND arcdocs_docdate = '" + sqlStr(String.valueOf(row.getDateDB("tesdoc_date"))) + "'");
            where = where.concat(" @AND arcdocs_docnum = " + row.getInt("tesdoc_num") + "");
            where = where.concat(" @AND arcdocs_docgroup = '" + sqlStr(row.getString("tesdoc_group")) + "'");
            // Soggetto type and code join the attachment key only when the soggetto type is not 2,
            // both in the where clause and in rowkeys.
            if (!row.getInt("tesdoc_typesogg").equals(2)) {
                where = where.concat(" @AND arcdocs_clifortype = " + row.getInt("tesdoc_typesogg") + "");
                where = where.concat(" @AND arcdocs_cliforcode = " + row.getInt("tesdoc_cliforcode") + "");
            }
            if (!where.isEmpty()) {
                where = where.replaceFirst("@AND","WHERE");
                where = where.replaceAll("@AND","AND");
            }
            // Imposto i valori e le chiavi
            MyHashMap rowkeys = new MyHashMap();
            // The key map mirrors the where clause above and is passed with it to deleteQuery.
            rowkeys.put("arcdocs_doccode",row.getString("tesdoc_code"));
            rowkeys.put("arcdocs_docdate",row.getString("tesdoc_date"));
            rowkeys.put("arcdocs_docnum",row.getInt("tesdoc_num"));
            rowkeys.put("arcdocs_docgroup",row.getString("tesdoc_group"));
            // A failed attachment delete only shows a toast; the header is still deleted.
            if (!row.getInt("tesdoc_typesogg").equals(2)) {
                rowkeys.put("arcdocs_clifortype",row.getInt("tesdoc_typesogg"));
                rowkeys.put("arcdocs_cliforcode",row.getInt("tesdoc_cliforcode"));
            }
            // Elimino il record
            if (!MySQL.deleteQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "arcdocs", where, rowkeys, true)) {
                // Errore non bloccante
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,"Errore cancellazione del file PDF del documento in archiviazione documentale!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // **************************** ELIMINAZIONE TESTATA DOCUMENTO ****************************
            where = DEF_STRING;
            where = where.concat(" @AND tesdoc_code = '" + sqlStr(row.getString("tesdoc_code")) + "'");
            where = where.concat(" @AND tesdoc_date = '" + sqlStr(row.getString("tesdoc_date")) + "'");
            where = where.concat(" @AND tesdoc_num = " + row.getInt("tesdoc_num") + "");
            where = where.concat(" @AND tesdoc_group = '" + sqlStr(row.getString("tesdoc_group")) + "'");
            where = where.concat(" @AND tesdoc_typesogg = " + row.getInt("tesdoc_typesogg") + "");
            where = where.concat(" @AND tesdoc_cliforcode = " + row.getInt("tesdoc_cliforcode") + "");
            // The header is deleted by its full six-field key; this failure is blocking and
            // reported through mex.
            if (!where.isEmpty()) {
                where = where.replaceFirst("@AND","WHERE");
                where = where.replaceAll("@AND","AND");
            }
            // Imposto i valori e le chiavi
            rowkeys = new MyHashMap();
            rowkeys.put("tesdoc_code",row.getString("tesdoc_code"));
            rowkeys.put("tesdoc_date",row.getString("tesdoc_date"));
            rowkeys.put("tesdoc_num",row.getInt("tesdoc_num"));
            rowkeys.put("tesdoc_group",row.getString("tesdoc_group"));
            rowkeys.put("tesdoc_typesogg",row.getInt("tesdoc_typesogg"));
            rowkeys.put("tesdoc_cliforcode",row.getInt("tesdoc_cliforcode"));
            // Elimino il record
            if (!MySQL.deleteQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "tesdoc", where, rowkeys, true)) {
                mex = "Errore cancellazione testata documento!";
                return RET_ERROR;
            }
            // **************************** GESTIONE DEL PROTOCOLLO DEL DOCUMENTO ****************************
            // ATTENZIONE: Riutilizzo la variabile tab della fase di aggiornamento effettuata prima e in questo caso la leggo
            // sotto forma di lettura sempre fresca per andare in modifica sull'ultima versione esistente.
            where = DEF_STRING;
            where = where.concat(" @AND tabprot_code = '" + sqlStr(tab.getString("tabdoc_codeprot")) + "'");
            where = where.concat(" @AND tabprot_anno = '" + sqlStr(String.valueOf(Globs.getCampoData(1,row.getString("tesdoc_date")))) + "'");
            if (!where.isEmpty()) {
                where = where.replaceFirst("@AND","WHERE");
                where = where.replaceAll("@AND","AND");
            }
            // The protocol row is read fresh, matching the code from tab and the value
            // Globs.getCampoData returns for selector 1 on the document date, and replaces tab.
            tab = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabprot" + where);
            if (tab == null || tab.isEmpty()) {
                err = "KO";
                mex = "Errore lettura tabella dei protocolli!";
                return RET_ERROR;
            }
            // Se è l'ultimo documento ristabilisco il numero ultimo documento
            if (row.getInt("tesdoc_num").equals(tab.getInt("tabprot_lastprot"))) {
                // Only the highest number is given back: with tabprot_lastprot 42, deleting number
                // 42 sets it to 41, while deleting 40 leaves 42 unchanged.
                tab.put("tabprot_lastprot",(row.getInt("tesdoc_num") - 1));
                if (!MySQL.updateQuery(this.getClass().getSimpleName(), Database.DBAZI_NAME, "tabprot", tab, where, true)) {
                    mex = "Errore aggiornamento protocollo di numerazione documenti!";
                    return RET_ERROR;
                }
            }

            return ret;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            String action = values[0];
            String mess = values[1];

            if (action.equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(mess);
            }
        }
        @Override
        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context,"Operazione annullata.", Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onPostExecute(String result) {
            // On success the row is removed at selItem rather than reloading the list; the count
            // is refreshed in both cases.
            if (dlg != null) dlg.dismiss();
            if (!result.equalsIgnoreCase(RET_OK)) {
                Toast.makeText(context,mex, Toast.LENGTH_LONG).show();
            } else {
                listview_adapter.deleteRow(selItem);
            }
            aggiornaRiepil();
        }
    }

    /**
     * Request code for the editor started by MyTask; onActivityResult reloads the list for it.
     */
    public static int REQUEST_DOCGES = 1;
    /**
     * Request code for ges2260; PopMenuActivity uses the same value, so results are told apart by
     * ".lanciatoDa".
     */
    public static int REQUEST_DOCSEL = 0;
}
