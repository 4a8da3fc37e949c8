/*
 * Lists warehouse documents for one document type and a date range, and lets the user create,
 * open, print, email or delete them. onCreate reads the launch extras and configuration, wires the
 * filters and calls aggiornaLista. aggiornaLista runs SyncList in the background; SyncList builds
 * the SQL and fills a MyHashMapAdapter, and aggiornaRiepil then updates the count. A tap or the
 * add action runs newmodDoc, whose task checks rights, locks and related tables before starting
 * DocumentoActivity; a long press opens PopMenuActivity, and onActivityResult sends its reply on
 * to TaskStampa, newmodDoc or DeleteTesdoc. The tabdoc field is shared state: it is loaded from
 * the user's default, replaced by the ges2260 selection and read by every refresh, and all
 * children use request code 0, so results are told apart only by the returned .lanciatoDa extra.
 */
package delta.it.jcometapp.magazzino;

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
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.stampa.StampaDOC;
import delta.it.jcometapp.utility.email.Popup_Email;
import delta.it.jcometapp.utility.email.SendEmail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class mag0100 extends AppCompatActivity {
    /**
     * Request code for the ges2260 picker; it equals the code used for every other child activity,
     * so onActivityResult ignores requestCode and routes by the .lanciatoDa extra instead.
     */
    public static int REQUEST_DOCSEL = 0;

    /** Attributi di classe private */
    private Context context = this;
    /**
     * Local database handle, opened in onCreate, closed in onDestroy and passed to StampaDOC when
     * a PDF is built.
     */
    private Database db = null;

    private Gest_Lancio gl = null;
    /**
     * The tabdoc row whose code filters the list. It stays null until SyncList loads the user's
     * default, ges2260 returns a selection or newmodDoc reads it, and while it is null SyncList
     * runs no query at all.
     */
    private MyHashMap tabdoc = null; // Codice documento di default
    /**
     * Only abildocs_docpredef is read from it, as the code of the document type to show when
     * nothing has been chosen yet.
     */
    private MyHashMap abildocs = null; // Struttura abilitazioni documenti utente

    /**
     * Type numbers from the docgen_typedoc configuration entry; null when the entry is absent.
     * Null or empty means no type restriction, both in the list query and in the ges2260 filter.
     */
    private ArrayList<Integer> vett_docgen_typedoc = null;
    /**
     * Subject type numbers from docgen_typesogg, matched against causmag_typesogg in the same way.
     */
    private ArrayList<Integer> vett_docgen_typesogg = null;

    private EditText txt_doclistric = null;
    private TextView lbl_docdesc = null;
    private TextView lbl_filter_dateiniz = null;
    private TextView lbl_filter_datefine = null;
    private TextView lbl_doclist_numdoc = null;
    private ListView listview_doclista = null;
    /**
     * Rebuilt on every SyncList completion; DeleteTesdoc removes a row from it directly without
     * reloading.
     */
    private MyHashMapAdapter listview_adapter = null;

    /* ***************************************************************************************************************
     * Metodi generali di classe
     * ***************************************************************************************************************
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(getLocalClassName(), "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mag0100); // Interfaccia grafica con cui lavora questa activity

        // The shared Database instance is initialised and opened here and closed only in
        // onDestroy; TaskStampa hands this same handle to StampaDOC.
        Database.initializeInstance(this);
        db = Database.getInstance();
        db.openDatabase(this);

        // Reperimento parametri inviati dall'activity chiamante
        gl = (Gest_Lancio) getIntent().getSerializableExtra(".gl");
        // Both extras are optional: with gl null the title and configuration steps below are
        // skipped, and with abildocs null no default document type is loaded.
        abildocs = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".abildocs"));

        // **** Impostazione titolo in toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_settings));
        if (gl != null) getSupportActionBar().setTitle(gl.progra.getString("progra_descript"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Reperimento oggetti della gui
        lbl_doclist_numdoc = (TextView) findViewById(R.id.lbl_doclist_numdoc);

        // **** Impostazione gestione documenti
        if (gl != null && gl.confapp != null) {
            // Keys are compared in lower case, so any capitalisation of docgen_typedoc or
            // docgen_typesogg matches. Each value is cast to a list of String arrays whose first
            // element must be a number; Integer.valueOf throws NumberFormatException otherwise,
            // and the exception propagates out of onCreate.
            for (Map.Entry<String, Object> entry_confapp : gl.confapp.entrySet()) {
                switch (entry_confapp.getKey().toLowerCase()) {
                    case "docgen_typedoc":
                        vett_docgen_typedoc = new ArrayList<>();
                        ArrayList<String[]> recarr_typedoc = (ArrayList<String[]>) entry_confapp.getValue();
                        for (int t = 0; t < recarr_typedoc.size(); t++) {
                            // For example rows whose first elements are "1" and "3" give the list
                            // [1, 3].
                            vett_docgen_typedoc.add(Integer.valueOf(recarr_typedoc.get(t)[0]));
                        }
                        break;
                    case "docgen_typesogg":
                        vett_docgen_typesogg = new ArrayList<>();
                        ArrayList<String[]> recarr_typesogg = (ArrayList<String[]>) entry_confapp.getValue();
                        for (int s = 0; s < recarr_typesogg.size(); s++) {
                            vett_docgen_typesogg.add(Integer.valueOf(recarr_typesogg.get(s)[0]));
                        }
                        break;
                }
            }
        }

        // Selezione del documento dall'elenco
        listview_doclista = (ListView) findViewById(R.id.listview_doclista);
        // A plain tap opens the row for editing through newmodDoc, which checks permissions and
        // locks again before anything is changed.
        listview_doclista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MyHashMap rec = (MyHashMap) listview_doclista.getItemAtPosition(position);
                if (rec == null) return;
                newmodDoc(rec);
            }
        });

        // Gestione pressione a lungo con il tocco del dito su un elemento della lista
        listview_doclista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MyHashMap rec = (MyHashMap) listview_doclista.getItemAtPosition(position);
                // A long press on a position with no row consumes the event and shows nothing.
                if (rec == null) return true;

                // img, desc and lock are parallel arrays indexed 0 to 4; onActivityResult reads
                // the returned .id with the same indices: 0 print, 1 email, 2 edit, 3 delete, 4
                // nothing.
                int[] lock = new int[5]; // Indicare 1 per le voci disabilitate 0 per quelle abilitate

                Intent intent_mp = new Intent(context, PopMenuActivity.class);
                intent_mp.putExtra(".lanciatoDa", "ArticoliListaActivity");
                // The popup title shows the document code and its date converted to the display
                // format.
                intent_mp.putExtra(".tit", "Doc. " + rec.getString("tesdoc_code") + " del " + Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, rec.getString("tesdoc_date")) );
                intent_mp.putExtra(".htit", 100); // Altezza del titolo del popup
                intent_mp.putExtra(".hline", 100); // Altezza di ogni voce del popup

                // Dimensioni popup
                int[] dim = {450, 650};
                // Popup width and height passed to PopMenuActivity, together with the title and
                // row heights above.
                intent_mp.putExtra(".dim", dim);

                // Immagini delle voci del menu
                int[] img = new int[5];
                img[0] = R.drawable.baseline_print_black_24;
                img[1] = R.drawable.baseline_mail_black_24;
                img[2] = R.drawable.ic_mode_edit_black_24dp;
                img[3] = R.drawable.ic_delete_forever_black_24dp;
                img[4] = R.drawable.ic_undo_black_24dp;
                intent_mp.putExtra(".img", img);

                String[] desc = new String[5]; // Descrizioni dei menu
                desc[0] = "Stampa documento";
                lock[0] = 0;

                desc[1] = "Allega email";
                lock[1] = 0;

                desc[2] = "Modifica documento";
                // Edit and delete are enabled only while tesdoc_dtconford is an empty date and the
                // receipt flag is false; the adapter uses the same test to choose the green icon.
                if (Globs.checkNullEmptyDate(rec.getString("tesdoc_dtconford")) && rec.getBoolean("tesdoc_checkscontrino") == false) {
                    lock[2] = 0;
                } else {
                    lock[2] = 1;
                }

                desc[3] = "Elimina documento";
                if (Globs.checkNullEmptyDate(rec.getString("tesdoc_dtconford")) && rec.getBoolean("tesdoc_checkscontrino") == false) {
                    lock[3] = 0;
                } else {
                    lock[3] = 1;
                }

                desc[4] = "Nessuna operazione";
                lock[4] = 0;

                intent_mp.putExtra(".lock", lock);
                intent_mp.putExtra(".desc", desc);
                // The row position goes with the request so the reply can find the same row in
                // listview_doclista.
                intent_mp.putExtra(".selItem", position);
                // Request code 0 is shared with the other children; the reply is recognised by its
                // .lanciatoDa value "PopMenuActivity".
                startActivityForResult(intent_mp, 0);

                Log.i(getLocalClassName(), "Lancio PopMenuActivity");
                return true;
            }
        });

        // Oggetti filtro di ricerca
        txt_doclistric = (EditText) findViewById(R.id.txt_doclistric);
        txt_doclistric.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action hides the keyboard and reloads; typing alone
                // changes nothing in the list.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Globs.setKeyboard(mag0100.this, txt_doclistric, Globs.KEYB_HIDE);
                    aggiornaLista();
                    return true;
                }
                return false;
            }

        });

        Button btn_filter_codedoc = (Button) findViewById(R.id.btn_filter_codedoc);
        btn_filter_codedoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_ges2260 = new Intent(context, ges2260.class);
                intent_ges2260.putExtra(".lanciatoDa", getLocalClassName());
                intent_ges2260.putExtra(".typeoper", ges2260.TYPEOPER_SEL);

                // Impostazione filtro tabella
                String filter = Globs.DEF_STRING;
                // The picker is limited to tabdoc_typedoc up to 12 and then narrowed by the
                // configured lists; the string keeps its @AND markers and is handed over as
                // .fixkeys.
                filter += " @AND tabdoc_typedoc <= 12";
                // Builds one parenthesised OR group. For types [1, 3] the loop yields " @AND
                // tabdoc_typedoc = 1 @AND tabdoc_typedoc = 3", the ")" closes it, replaceAll turns
                // every @AND into OR, and replaceFirst turns the leading OR into "@AND (", giving
                // " @AND ( tabdoc_typedoc = 1 OR tabdoc_typedoc = 3)".
                if (vett_docgen_typedoc != null && vett_docgen_typedoc.size() > 0) {
                    String condtd = Globs.DEF_STRING;
                    for (int t = 0; t < vett_docgen_typedoc.size(); t++) {
                        condtd += " @AND tabdoc_typedoc = " + vett_docgen_typedoc.get(t);
                    }
                    condtd += ")";
                    condtd = condtd.replaceAll("@AND", "OR");
                    condtd = condtd.replaceFirst("OR", "@AND (");
                    filter += condtd;
                }
                // Same construction for subject types, appended as a second AND group.
                if (vett_docgen_typesogg != null && vett_docgen_typesogg.size() > 0) {
                    String condts = Globs.DEF_STRING;
                    for (int s = 0; s < vett_docgen_typesogg.size(); s++) {
                        condts += " @AND causmag_typesogg = " + vett_docgen_typesogg.get(s);
                    }
                    condts += ")";
                    condts = condts.replaceAll("@AND", "OR");
                    condts = condts.replaceFirst("OR", "@AND (");
                    filter += condts;
                }
                intent_ges2260.putExtra(".fixkeys", filter);

                // The chosen row comes back as .selrow with .lanciatoDa "ges2260", replaces tabdoc
                // and triggers a reload.
                startActivityForResult(intent_ges2260, REQUEST_DOCSEL);
            }
        });
        // Header label, filled by SyncList with the current type's code and description.
        lbl_docdesc = (TextView) findViewById(R.id.lbl_docdesc);

        // Impostazione filtro date
        lbl_filter_dateiniz = (TextView) findViewById(R.id.lbl_filter_dateiniz);
        lbl_filter_datefine = (TextView) findViewById(R.id.lbl_filter_datefine);
        // Both ends of the range start at today's date, so the first load shows only today's
        // documents.
        lbl_filter_dateiniz.setText(Globs.getCurrDateTime(Globs.DATE_VIS, Globs.TYPE_DATE));
        lbl_filter_datefine.setText(Globs.getCurrDateTime(Globs.DATE_VIS, Globs.TYPE_DATE));

        Button btn_filter_dateiniz = (Button) findViewById(R.id.btn_filter_dateiniz);
        btn_filter_dateiniz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePickerDialog takes year, zero-based month and day; fields 1, 2 and 5 of the
                // label text are passed in those places, with 1 subtracted from the month field
                // because the picker counts months from 0.
                DatePickerDialog dlg = new DatePickerDialog(mag0100.this, dateDlg_iniz, Globs.chartoint(Globs.getCampoData(1, lbl_filter_dateiniz.getText().toString())), Globs.chartoint(Globs.getCampoData(2, lbl_filter_dateiniz.getText().toString())) -1, Globs.chartoint(Globs.getCampoData(5, lbl_filter_dateiniz.getText().toString())));
                dlg.show();
            }
        });

        Button btn_filter_datefine = (Button) findViewById(R.id.btn_filter_datefine);
        btn_filter_datefine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dlg = new DatePickerDialog(mag0100.this, dateDlg_fine, Globs.chartoint(Globs.getCampoData(1, lbl_filter_datefine.getText().toString())), Globs.chartoint(Globs.getCampoData(2, lbl_filter_datefine.getText().toString())) -1, Globs.chartoint(Globs.getCampoData(5, lbl_filter_datefine.getText().toString())));
                dlg.show();
            }
        });

        // Impostazione campo filtro di ricerca
        String ricerca = getIntent().getStringExtra(".ricerca");
        // A .ricerca extra pre-fills the search box, and it takes effect in the aggiornaLista call
        // at the end of onCreate.
        if (ricerca != null) {
            txt_doclistric.setText(ricerca);
        }

        // Gestione tasto di pulizia elemento filtro
        Button btn_doclistclear = (Button) findViewById(R.id.btn_doclistclear);
        btn_doclistclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing empties the box but starts no reload; the list keeps the old results
                // until the next search or refresh.
                if (!txt_doclistric.getText().toString().isEmpty()) {
                    Globs.setKeyboard(mag0100.this, txt_doclistric, Globs.KEYB_HIDE);
                    txt_doclistric.setText(Globs.DEF_STRING);
                }
            }
        });

        // Gestione checkbox visualizzazione elementi
        CheckBox chk_doclist_viewall = (CheckBox) findViewById(R.id.chk_doclist_viewall);
        // Toggling switches between all documents and only the unconfirmed, unprinted ones, and
        // reloads at once.
        chk_doclist_viewall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                aggiornaLista();
            }
        });

        // Gestione tasto di aggiornamento lista
        Button btn_doclistrefresh = (Button) findViewById(R.id.btn_doclistrefresh);
        // Manual reload with the current search text and dates.
        btn_doclistrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aggiornaLista();
            }
        });

        // Aggiornamento lista generale dei documenti
        aggiornaLista();
    }

    /* ***************************************************************************************************************
     * Task di sincronizzazione lista documenti
     * ***************************************************************************************************************
     */
    private class SyncList extends AsyncTask<String, String, String> {
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String where = Globs.DEF_STRING;
        /**
         * Result rows. Stays null when tabdoc is null, and is replaced by an empty list after a
         * failed or empty read, before it reaches the adapter.
         */
        private ArrayList<MyHashMap> vett = null;

        public SyncList() {
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Aggiornamento lista documenti...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            // The negative button cancels the task; AsyncTask then calls onCancelled instead of
            // onPostExecute, so the list and count are left as they were.
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true); // annullo l'operazione
                    dialog.dismiss();
                }
            });
            // Keeps the screen on while the dialog is shown during the read.
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show(); // mostro il popup modale
        }

        @Override
        protected String doInBackground(final String... lanciatoDa) {
            // ret starts as success; only the read failures below change it.
            String ret = Globs.RET_OK;

            // Everything in doInBackground runs off the UI thread; any exception becomes RET_ERROR
            // with the generic list-read message.
            try {
                CheckBox chk_doclist_viewall = (CheckBox) findViewById(R.id.chk_doclist_viewall);

                // Impostazione documento di default
                if (tabdoc == null && abildocs != null && !abildocs.getString("abildocs_docpredef").isEmpty()) {
                    // Reperimento tabella documenti
                    tabdoc = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabdoc WHERE tabdoc_code = '" + sqlStr(abildocs.getString("abildocs_docpredef")) + "'");
                    // The default type comes from abildocs_docpredef and is read only while tabdoc
                    // is still null; a missing, empty or error row stops the refresh with an error
                    // toast.
                    if (tabdoc == null || tabdoc.isEmpty() || tabdoc.containsKey("errmex")) {
                        mex = "Errore lettura tabella documenti!";
                        return Globs.RET_ERROR;
                    }
                }

                // Impostazione filtro ricerca
                String ricerca = Globs.DEF_STRING;
                // The search text is the first execute argument, read on the UI thread by
                // aggiornaLista before the task starts.
                if (lanciatoDa != null && lanciatoDa.length > 0) ricerca = lanciatoDa[0];

                // Impostazione filtro
                String filter = Globs.DEF_STRING;
                // Without a document type nothing is queried: ret stays RET_OK, vett stays null
                // and the list shows no rows with the "Nessun documento" summary.
                if (tabdoc != null) {
                    filter += " @AND tesdoc_code = '" + sqlStr(tabdoc.getString("tabdoc_code")) + "'";
                    // Label dates are converted from display to database format; both bounds are
                    // inclusive, so equal start and end dates select that single day.
                    filter += " @AND tesdoc_date >= '" + Globs.convdate(Globs.DATE_DBS, Globs.TYPE_DATE, lbl_filter_dateiniz.getText().toString()) + "'";
                    filter += " @AND tesdoc_date <= '" + Globs.convdate(Globs.DATE_DBS, Globs.TYPE_DATE, lbl_filter_datefine.getText().toString()) + "'";
                    // Unchecked means only rows whose confirmation date equals Globs.DEF_DATE and
                    // whose receipt flag is 0.
                    if (!chk_doclist_viewall.isChecked()) { // Filtro SOLO sugli elementi non confermati
                        filter = filter.concat(" @AND tesdoc_dtconford = '" + Globs.DEF_DATE + "'");
                        filter += " @AND tesdoc_checkscontrino = 0";
                    }
                    // Same OR-group construction as in the ges2260 filter, applied to the joined
                    // query so the tabdoc and causmag columns can be tested.
                    if (vett_docgen_typedoc != null && vett_docgen_typedoc.size() > 0) {
                        String condtd = Globs.DEF_STRING;
                        for (int t = 0; t < vett_docgen_typedoc.size(); t++) {
                            condtd += " @AND tabdoc_typedoc = " + vett_docgen_typedoc.get(t);
                        }
                        condtd += ")";
                        condtd = condtd.replaceAll("@AND", "OR");
                        condtd = condtd.replaceFirst("OR", "@AND (");
                        filter += condtd;
                    }
                    if (vett_docgen_typesogg != null && vett_docgen_typesogg.size() > 0) {
                        String condts = Globs.DEF_STRING;
                        for (int s = 0; s < vett_docgen_typesogg.size(); s++) {
                            condts += " @AND causmag_typesogg = " + vett_docgen_typesogg.get(s);
                        }
                        condts += ")";
                        condts = condts.replaceAll("@AND", "OR");
                        condts = condts.replaceFirst("OR", "@AND (");
                        filter += condts;
                    }
                    if (!Globs.checkNullEmpty(ricerca)) {
                        // Raddoppio delle barre inverse e degli apici per non spezzare la stringa SQL
                        String ricercaSql = ricerca.replace("\\", "\\\\").replace("'", "''");
                        // Matches anywhere in the document number or the subject description, so a
                        // search for "12" finds numbers 12, 120 and 312.
                        filter += " @AND (tesdoc_num LIKE '%" + ricercaSql + "%' OR tesdoc_clifordesc LIKE '%" + ricercaSql + "%')";
                    }

                    // Lettura elenco documenti
                    String query = "SELECT * FROM tesdoc LEFT JOIN tabdoc ON tesdoc_code = tabdoc_code LEFT JOIN causmag ON tabdoc_codecausmag = causmag_code";
                    // The first @AND becomes WHERE and every later one AND; here the filter always
                    // holds at least the tesdoc_code condition.
                    query = query.concat( (filter.isEmpty() ? filter : filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND")) );
                    // Newest date first, and the highest number first within the same date.
                    query = query.concat(" ORDER BY tesdoc_date DESC,tesdoc_num DESC");

                    Log.d("QUERY", "Query = " + query);
                    vett = MySQL.selectQueryVett(Database.DBAZI_NAME, query);
                    // A null result is RET_ERROR; a first row carrying "errmex" is RET_NODATA when
                    // its message is "Nessun dato!" and RET_ERROR otherwise; an empty list leaves
                    // ret at RET_OK. In each of these cases vett becomes a new empty list.
                    if (vett == null || vett.isEmpty() || vett.get(0).containsKey("errmex")) {
                        if (vett == null) {
                            mex = "Errore lettura elenco documenti!";
                            ret = Globs.RET_ERROR;
                        } else if (vett.isEmpty() == false && vett.get(0).containsKey("errmex")) {
                            mex = vett.get(0).getString("errmex");
                            ret = (mex.equalsIgnoreCase("Nessun dato!") ? Globs.RET_NODATA : Globs.RET_ERROR);
                        }
                        vett = new ArrayList<>();
                    }
                }
            } catch (Exception e) {
                Log.e(getLocalClassName(), "Errore lettura elenco documenti", e);
                mex = "Errore lettura elenco documenti!";
                return Globs.RET_ERROR;
            }

            // Restituisco il risultato
            return ret;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only "POPMEX" updates change the dialog text; SyncList itself never calls
            // publishProgress.
            if (values[0].equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(values[1]);
            }
        }

        @Override
        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (dlg != null) dlg.dismiss();

            // Visualizzazione sotto toolbar
            if (tabdoc != null) lbl_docdesc.setText(tabdoc.getString("tabdoc_code") + " - " + tabdoc.getString("tabdoc_descript"));

            if (!success.equalsIgnoreCase(Globs.RET_OK)) {
                // A plain "no data" result stays silent unless a search text is present; every
                // other failure shows mex in a toast.
                if (!success.equalsIgnoreCase(Globs.RET_NODATA) || !txt_doclistric.getText().toString().isEmpty()) {
                    Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
                }
            }

            // **** Impostazione adapter della lista
            listview_adapter = new MyHashMapAdapter(context, R.layout.mag0100_lista_rows, vett) ;
            if (listview_adapter != null) listview_doclista.setAdapter(listview_adapter);

            // Aggiornamento riepilogo
            aggiornaRiepil();
        }
    }

    /** Metodo di aggiornamento del riepilogo */
    private void aggiornaRiepil() {
        // Starts from the empty message and replaces it with "Documenti: n" when the adapter has
        // rows, so 7 rows show "Documenti: 7". It runs after each refresh and after each deletion.
        lbl_doclist_numdoc.setText("Nessun documento");
        if (listview_doclista.getAdapter() != null && listview_doclista.getAdapter().getCount() > 0) {
            lbl_doclist_numdoc.setText("Documenti: " + listview_doclista.getAdapter().getCount());
        }
    }

    /** Metodo di lancio del task di aggiornamento lista documenti */
    private void aggiornaLista() {
        // A fresh task is needed each time because an AsyncTask instance can execute only once;
        // the current search text is its argument.
        SyncList synclist = new SyncList();
        synclist.execute(txt_doclistric.getText().toString());
    }

    /** Metodo di raddoppio degli apici per i valori stringa nei comandi SQL */
    private static String sqlStr(String value) {
        // Doubles single quotes so a value such as d'arte becomes d''arte inside a quoted SQL
        // literal; null is returned unchanged.
        return (value == null ? null : value.replace("'", "''"));
    }

    /** Metodo di inserimento, modifica elemento */
    private void newmodDoc(final MyHashMap rec) {
        // Validates opening a document before DocumentoActivity starts. A null or empty rec means
        // a new document; otherwise rec is the tapped list row.
        class MyTask extends AsyncTask<String, String, String> {
            private ProgressDialog dlg = null;

            private String err = null;
            private String mex = null;
            /**
             * Resolved document code: the current tabdoc code for a new document, the row's own
             * code for an edit.
             */
            private String tesdoc_code = null;
            /**
             * tabprot, pardoc, causmag and clifor are read in doInBackground and forwarded as
             * extras to DocumentoActivity; clifor stays null when the document has no subject.
             */
            private MyHashMap tabprot = null;
            private MyHashMap pardoc = null;
            private MyHashMap causmag = null;
            private MyHashMap clifor = null;

            public MyTask() {
                dlg = new ProgressDialog(context);
                dlg.setTitle("Attendere...");
                dlg.setMessage("Controllo documento...");
                dlg.setIndeterminate(true);
                dlg.setCancelable(false);
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling skips onPostExecute, so DocumentoActivity is not started and
                        // no reload happens.
                        cancel(true); // annullo l'operazione
                        dialog.dismiss();
                    }
                });
                dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dlg.show(); // mostro il popup modale
            }

            @Override
            protected String doInBackground(final String... lanciatoDa) {
                // The checks below run in order, and the first failure returns with mex set.
                String ret = Globs.RET_OK;

                // Controllo abilitazioni utente
                if (Gest_Lancio.checkTimeAccess() == false) {
                    err = "KO";
                    mex = "L'utente non è abilitato ad eseguire l'operazione a causa delle restrizioni di orario.";
                    return Globs.RET_ERROR;
                }

                // Controllo abilitazioni utente
                if (rec == null || rec.isEmpty()) { // Inserimento nuovo Documento
                    if (gl.accessi != null && gl.accessi.getBoolean("accessi_inserimento") == false) {
                        mex = "Accesso Negato, l'utente non è autorizzato ad eseguire questa operazione.";
                        return Globs.RET_ERROR;
                    }
                    // Codice documento di default
                    if (tabdoc != null) tesdoc_code = tabdoc.getString("tabdoc_code");
                } else { // Modifica Documento
                    tesdoc_code = rec.getString("tesdoc_code");
                    if (gl.accessi != null && gl.accessi.getBoolean("accessi_modifica") == false) {
                        mex = "Accesso Negato, l'utente non è autorizzato ad eseguire questa operazione.";
                        return Globs.RET_ERROR;
                    }
                }
                // A new document with tabdoc still null has no code and stops here with the
                // invalid-code message.
                if (Globs.checkNullEmpty(tesdoc_code)) {
                    err = null;
                    mex = "Errore codice documento non valido!";
                    return Globs.RET_ERROR;
                }

                // The row is read again by its four key fields, so the edit starts from the
                // current database state and not from the copy held in the list.
                if (rec != null && !rec.isEmpty()) {
                    // Impostazione filtro di ricerca
                    String filter = Globs.DEF_STRING;
                    filter += " @AND tesdoc_code = '" + sqlStr(rec.getString("tesdoc_code")) + "'";
                    filter += " @AND tesdoc_date = '" + sqlStr(rec.getString("tesdoc_date")) + "'";
                    // tesdoc_num is numeric, so it is not quoted, unlike the other key fields.
                    filter += " @AND tesdoc_num = " + rec.getInt("tesdoc_num");
                    filter += " @AND tesdoc_group = '" + sqlStr(rec.getString("tesdoc_group")) + "'";

                    // Controllo esistenza documento
                    if (!filter.isEmpty()) filter = filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
                    MyHashMap recdoc = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tesdoc" + filter);
                    // A document removed since the list was loaded stops the edit, and
                    // onPostExecute then reloads the list.
                    if (recdoc == null || recdoc.isEmpty() || recdoc.containsKey("errmex")) {
                        err = "KO";
                        mex = "Errore, il documento selezionato non esiste!";
                        return Globs.RET_ERROR;
                    }

                    // Impostazione per modifica elemento
                    for (Map.Entry<String, Object> entry : recdoc.entrySet()) {
                        rec.put(entry.getKey(), entry.getValue());
                    }
                }

                // Lettura elenco gestione documentale
                if (tabdoc == null) {
                    // Read only while tabdoc is null, and kept in the activity field that later
                    // refreshes use as the list filter.
                    tabdoc = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabdoc WHERE tabdoc_code = '" + sqlStr(tesdoc_code) + "'");
                    if (tabdoc == null || tabdoc.isEmpty() || tabdoc.containsKey("errmex")) {
                        err = null;
                        mex = "Errore lettura tabella documenti!";
                        return Globs.RET_ERROR;
                    }
                }

                // Controllo che il documento non sia già stato confermato o stampato
                if (rec != null && !rec.isEmpty()) {
                    // Only type 1 documents are blocked by a confirmation date, while any document
                    // with the receipt flag set is blocked. Both return RET_CANCEL, which shows
                    // the message without reloading the list.
                    if (tabdoc.getInt("tabdoc_typedoc").equals(1) && Globs.checkNullEmptyDate(rec.getString("tesdoc_dtconford")) == false) {
                        err = "KO";
                        mex = "Il documento non è modificabile perchè è già stato confermato!";
                        return Globs.RET_CANCEL;
                    }
                    if (rec.getBoolean("tesdoc_checkscontrino") == true) {
                        err = "KO";
                        mex = "Il documento non è modificabile perchè è già stato stampato!";
                        return Globs.RET_CANCEL;
                    }
                }

                // Lettura elenco protocolli di numerazione
                tabprot = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabprot WHERE tabprot_code = '" + sqlStr(tabdoc.getString("tabdoc_codeprot")) + "'");
                if (tabprot == null || tabprot.isEmpty() || tabprot.containsKey("errmex")) {
                    err = null;
                    mex = "Errore lettura tabella protocollo documento!";
                    return Globs.RET_ERROR;
                }

                // Lettura elenco causali magazzino
                causmag = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM causmag WHERE causmag_code = '" + sqlStr(tabdoc.getString("tabdoc_codecausmag")) + "'");
                // The warehouse cause gives the subject type used for pardoc and for the clifor
                // lookup.
                if (causmag == null || causmag.isEmpty()|| causmag.containsKey("errmex")) {
                    err = null;
                    mex = "Errore lettura causali di magazzino!";
                    return Globs.RET_ERROR;
                }

                // Lettura parametri gestione documenti
                pardoc = Gest_Mag.getPardoc(causmag.getInt("causmag_typesogg"), tabdoc.getInt("tabdoc_typedoc"), tabdoc.getString("tabdoc_code"));
                if (pardoc == null || pardoc.isEmpty()) {
                    err = null;
                    mex = "Errore lettura parametri documento!";
                    return Globs.RET_ERROR;
                }

                // Reperimento soggetto
                Integer intestdoccode = Globs.DEF_INT;
                if (rec != null && !rec.isEmpty()) { // Documento esistente, intestatario indicato nel documento
                    if (!rec.getInt("tesdoc_cliforcode").equals(Globs.DEF_INT) ) {
                        intestdoccode = rec.getInt("tesdoc_cliforcode");
                    }
                } else {
                    if (!causmag.getInt("causmag_typesogg").equals(2) && !pardoc.getInt("pardoc_intestdoccode").equals(Globs.DEF_INT)) {
                        intestdoccode = pardoc.getInt("pardoc_intestdoccode");
                    }
                }
                if (!intestdoccode.equals(Globs.DEF_INT)) {
                    // Reperimento da tabella anagrafica clienti - fornitori
                    String filter = Globs.DEF_STRING;
                    // The subject is looked up by type and code; a failed lookup stops the edit.
                    filter += " @AND clifor_codetype = " + causmag.getInt("causmag_typesogg");
                    filter += " @AND clifor_code = " + intestdoccode;
                    // Comando di select
                    if (!filter.isEmpty()) filter = filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
                    clifor = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM clifor" + filter);
                    if (clifor == null || clifor.isEmpty() || clifor.containsKey("errmex")) {
                        err = "KO";
                        mex = "Errore lettura tabella clienti / fornitori!";
                        return Globs.RET_ERROR;
                    }
                }

                // Controllo LOCK documento
                if (rec != null && !rec.isEmpty()) {
                    // The lock key joins "tesdoc" with code, date, number, group, subject type and
                    // subject code, with no separator; DeleteTesdoc builds the same key, so both
                    // see the same lock.
                    String codedoc = "tesdoc" + rec.getString("tesdoc_code") + rec.getString("tesdoc_date") + rec.getString("tesdoc_num")
                            + rec.getString("tesdoc_group") + rec.getString("tesdoc_typesogg") + rec.getString("tesdoc_cliforcode");
                    MyHashMap lockrec = Lockrec.isLockRecord(codedoc); // Controllo se il documento è occupato da qualcuno
                    // A lock held by the current user (names compared ignoring case) does not
                    // block; a null lookup or an errmex row counts as unlocked.
                    if (lockrec != null && !lockrec.containsKey("errmex") && !lockrec.getString("lockrec_utente").equalsIgnoreCase(Globs.UTENTE.getString("utenti_name"))) {
                        err = "KO";
                        mex = "Il documento è occupato da un altro operatore (" + lockrec.getString("lockrec_utente") + ")!";
                        return Globs.RET_ERROR;
                    }
                    // The lock is set only for edits, and only after every other check has passed;
                    // new documents take no lock here.
                    Lockrec.setLockRecord(context, codedoc); // Imposto il LOCK del documento
                }

                // Restituisco il risultato
                return ret;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values[0].equalsIgnoreCase("POPMEX")) {
                    dlg.setMessage(values[1]);
                }
            }

            @Override
            protected void onCancelled() {
                if (dlg != null) dlg.dismiss();
                Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(final String success) {
                if (dlg != null) dlg.dismiss();

                // Failures show mex and reload the list, except RET_CANCEL for a confirmed or
                // printed document, which only shows the message.
                if (!success.equalsIgnoreCase(Globs.RET_OK)) {
                    Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
                    if (!success.equals(Globs.RET_CANCEL)) aggiornaLista();
                } else {
                    // Lancio pagina del documento
                    Intent intent = new Intent(context, DocumentoActivity.class);
                    intent.putExtra(".lanciatoDa", "DocListaActivity");
                    // A non-null rec means an existing row: its keys go as separate extras and the
                    // whole refreshed map as .tesdoc.
                    if (rec != null) { // Modifica elemento singolo
                        intent.putExtra(".tesdoc_code", rec.getString("tesdoc_code"));
                        intent.putExtra(".tesdoc_date", rec.getString("tesdoc_date"));
                        intent.putExtra(".tesdoc_num", rec.getInt("tesdoc_num"));
                        intent.putExtra(".tesdoc_group", rec.getString("tesdoc_group"));
                        intent.putExtra(".tesdoc_cliforcode", rec.getString("tesdoc_cliforcode"));
                        intent.putExtra(".tesdoc_clifordesc", rec.getString("tesdoc_clifordesc"));

                        // Modifica elemento precedentemente selezionato
                        intent.putExtra(".tesdoc", rec);
                    } else { // Inserimento nuovo elemento
                        intent.putExtra(".tesdoc_code", tesdoc_code);
                        // A new document gets the end date of the filter range, converted to
                        // database format.
                        intent.putExtra(".tesdoc_date", Globs.convdate(Globs.DATE_DBS, Globs.TYPE_DATE, lbl_filter_datefine.getText().toString()) );
                    }
                    intent.putExtra(".tabdoc", tabdoc);
                    intent.putExtra(".tabprot", tabprot);
                    intent.putExtra(".pardoc", pardoc);
                    intent.putExtra(".causmag", causmag);
                    intent.putExtra(".clifor", clifor);

                    // Request code 0; a reply whose .lanciatoDa is "DocumentoActivity" makes
                    // onActivityResult reload the list.
                    startActivityForResult(intent, 0);

                    Log.i(getLocalClassName(), "Lancio DocumentoActivity");
                }
            }
        }

        // The task is created on each call because an AsyncTask instance can run only once.
        MyTask mt = new MyTask();
        mt.execute();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Replies without a data intent are ignored, so nothing is reloaded.
        if (data != null) {
            final String lanciatoDa = data.getStringExtra(".lanciatoDa");

            if (lanciatoDa.equalsIgnoreCase("DocumentoActivity")) {
                aggiornaLista();
            } else if (lanciatoDa.equalsIgnoreCase("PopMenuActivity")) {
                // selItem defaults to -1 and id to 2, so a reply without .id behaves like the edit
                // entry.
                int selItem = data.getIntExtra(".selItem", -1);
                int id = data.getIntExtra(".id", 2);
                final MyHashMap rec = (MyHashMap) listview_doclista.getItemAtPosition(selItem);
                // Stops when no position came back or the position holds no row.
                if (selItem == -1 || rec == null) return;
                // The ids match the menu indices built in the long-press handler; id 4 falls
                // through every branch and does nothing.
                if (id == 0) { // Visualizzazione PDF
                    TaskStampa taskStampa = new TaskStampa(rec, StampaDOC.ACTION_OPEN);
                    taskStampa.execute();
                } else if (id == 1) { // Allegato email
                    TaskStampa taskStampa = new TaskStampa(rec, StampaDOC.ACTION_EMAIL);
                    taskStampa.execute();
                } else if (id == 2) { // Modifica
                    newmodDoc(rec);
                } else if (id == 3) { // Cancellazione
                    // Deletion needs confirmation; only "Si" starts DeleteTesdoc with the row and
                    // its position.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Attenzione");
                    builder.setMessage("Confermi la cancellazione del documento?");
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.i(getLocalClassName(), "TASTO SI");
                            DeleteTesdoc deltesdoc = new DeleteTesdoc(selItem, rec);
                            deltesdoc.execute();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Log.i(getLocalClassName(), "TASTO NO");
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else if (lanciatoDa.equalsIgnoreCase("ges2260")) {
                // Recupero parametri da ges2260
                tabdoc = Globs.getMyHashMapCast(data.getSerializableExtra(".selrow"));
                // The list is reloaded for the newly selected type, which also updates the header
                // label.
                aggiornaLista();
            }
        }
    }

    /**
     * Deletes one document and its related data in this order: checks, movement lines, stock and
     * lot totals, subject risk, archived PDF, header row, protocol counter and notifications. A
     * failure returns at that step, and the steps already done stay done.
     */
    private class DeleteTesdoc extends AsyncTask<String, String, String> {
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        /**
         * Position in the adapter; on success that row is dropped without a reload.
         */
        private int selItem;
        private MyHashMap rec;

        public DeleteTesdoc(final int selItem, final MyHashMap rec) {
            this.selItem = selItem;
            this.rec = rec;
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Eliminazione documento...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true); // annullo l'operazione
                    dialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show(); // mostro il popup modale
        }

        @Override
        protected String doInBackground(final String... data) {
            ArrayList<MyHashMap> vett_movmag = null;

            String ret = Globs.RET_OK;
            // err and mex start with a generic server message, so steps that return RET_ERROR
            // without setting mex (null rec, deleteMovmag, scriviGiacen, scriviGialot) show
            // "Errore invio comandi al server.".
            err = "KO";
            mex = "Errore invio comandi al server.";

            // Controllo esistenza elemento oggetto di cancellazione
            if (rec == null) return Globs.RET_ERROR;

            // Controllo abilitazioni utente
            if (gl.accessi != null && gl.accessi.getBoolean("accessi_cancellazione") == false) {
                // Needs accessi_cancellazione; a null gl.accessi skips the check.
                mex = "Accesso Negato, l'utente non è autorizzato ad eseguire questa operazione.";
                return Globs.RET_ERROR;
            }

            // Controllo abilitazioni utente
            if (Gest_Lancio.checkTimeAccess() == false) {
                err = "KO";
                mex = "L'utente non è abilitato ad eseguire l'operazione a causa delle restrizioni di orario.";
                return Globs.RET_ERROR;
            }

            // Controllo LOCK documento
            String codedoc = "tesdoc" + rec.getString("tesdoc_code") + rec.getString("tesdoc_date") + rec.getString("tesdoc_num")
                    + rec.getString("tesdoc_group") + rec.getString("tesdoc_typesogg") + rec.getString("tesdoc_cliforcode");
            // Only checks the lock, with the same key format as newmodDoc; unlike newmodDoc it
            // does not set one.
            MyHashMap lockrec = Lockrec.isLockRecord(codedoc);
            if (lockrec != null && !lockrec.containsKey("errmex") && !lockrec.getString("lockrec_utente").equalsIgnoreCase(Globs.UTENTE.getString("utenti_name"))) {
                mex = "Il documento è occupato da un altro operatore (" + lockrec.getString("lockrec_utente") + ")!";
                return Globs.RET_ERROR;
            }

            // Lettura elenco gestione documentale
            MyHashMap tabdoc = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabdoc WHERE tabdoc_code = '" + sqlStr(rec.getString("tesdoc_code")) + "'");
            // An empty tabdoc row passes here; only null or an errmex row stops the deletion.
            if (tabdoc == null || tabdoc.containsKey("errmex")) {
                mex = "Errore ricerca in tabella codici documento!";
                return Globs.RET_ERROR;
            }

            // Lettura elenco causali di magazzino
            MyHashMap causmag = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM causmag WHERE causmag_code = '" + sqlStr(tabdoc.getString("tabdoc_codecausmag")) + "'");
            if (causmag == null || causmag.containsKey("errmex")) {
                mex = "Errore ricerca in tabella causali di magazzino!";
                return Globs.RET_ERROR;
            }

            // Lettura parametri gestione documenti
            MyHashMap pardoc = Gest_Mag.getPardoc(causmag.getInt("causmag_typesogg"), tabdoc.getInt("tabdoc_typedoc"), tabdoc.getString("tabdoc_code"));
            // Document parameters are needed later for the subject risk and the notifications.
            if (pardoc == null || pardoc.isEmpty()) {
                err = null;
                mex = "Errore lettura parametri documento!";
                return Globs.RET_ERROR;
            }

            // Controllo che non sia già stato stampato lo scontrino
            if (tabdoc.getInt("tabdoc_typedoc").equals(5)) {
                if (rec.getBoolean("tesdoc_checkscontrino") == true) {
                    mex = "Scontrino non annullabile perchè risulta stampato!";
                    return Globs.RET_CANCEL;
                }
            }

            // Lettura movimenti del documento
            String filter = Globs.DEF_STRING;
            filter += " @AND movmag_code = '" + sqlStr(rec.getString("tesdoc_code")) + "'";
            filter += " @AND movmag_date = '" + sqlStr(rec.getString("tesdoc_date")) + "'";
            filter += " @AND movmag_num = " + rec.getInt("tesdoc_num");
            filter += " @AND movmag_group = '" + sqlStr(rec.getString("tesdoc_group")) + "'";

            // Comando di select
            if (!filter.isEmpty()) filter = filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            filter += " ORDER BY movmag_riga";
            // The lines are read before they are deleted because scriviGiacen and scriviGialot
            // receive this list after deleteMovmag has removed the rows.
            vett_movmag = MySQL.selectQueryVett(Database.DBAZI_NAME, "SELECT * FROM movmag" + filter);
            // A null or empty result, or an error other than "Nessun dato!", aborts; a "Nessun
            // dato!" row is accepted.
            if (vett_movmag == null || vett_movmag.isEmpty() || (vett_movmag.get(0).containsKey("errmex") && !vett_movmag.get(0).getString("errmex").equals("Nessun dato!"))) {
                err = "KO";
                mex = "Errore lettura movimenti di magazzino!";
                return Globs.RET_ERROR;
            }
            // Clearing the placeholder row lets a document without lines be deleted with no stock
            // update.
            if (vett_movmag.get(0).containsKey("errmex")) vett_movmag.clear();      // a document with no movement lines

            // Cancellazione movimenti di magazzino
            boolean res = Gest_Mag.deleteMovmag(rec);
            if (!res) return Globs.RET_ERROR;

            // Aggiorno giacenze per i vari articoli
            if (!Gest_Mag.scriviGiacen(causmag, tabdoc, vett_movmag, true)) return Globs.RET_ERROR;

            // Aggiorno Gialot per i riferimenti al lotto
            if (!Gest_Mag.scriviGialot(causmag, vett_movmag, true)) return Globs.RET_ERROR;

            // Aggiornamento rischio finanziario anagrafico soggetto
            res = Gest_Mag.scriviRischioClifor(rec, pardoc, true);
            // runOnUiThread is needed because doInBackground runs off the UI thread and the Toast
            // must be shown from it.
            if (!res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Errore nel ripristino del rischio finanziario del soggetto!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Cancellazione documento in archiviazione documentale
            filter = Globs.DEF_STRING;
            filter += " @AND arcdocs_doccode = '" + sqlStr(rec.getString("tesdoc_code")) + "'";
            // The archive key uses getDateDB for the date; the subject fields are added only when
            // tesdoc_typesogg is not 2, and recarcdoc holds the same fields as the filter.
            filter += " @AND arcdocs_docdate = '" + sqlStr(rec.getDateDB("tesdoc_date")) + "'";
            filter += " @AND arcdocs_docnum = " + rec.getInt("tesdoc_num");
            filter += " @AND arcdocs_docgroup = '" + sqlStr(rec.getString("tesdoc_group")) + "'";
            if (!rec.getInt("tesdoc_typesogg").equals(2)) {
                filter += " @AND arcdocs_clifortype = " + rec.getInt("tesdoc_typesogg");
                filter += " @AND arcdocs_cliforcode = " + rec.getInt("tesdoc_cliforcode");
            }
            if (!filter.isEmpty()) filter = filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            String condwhe = filter;
            MyHashMap recarcdoc = new MyHashMap();
            recarcdoc.put("arcdocs_doccode", rec.getString("tesdoc_code"));
            recarcdoc.put("arcdocs_docdate", rec.getString("tesdoc_date"));
            recarcdoc.put("arcdocs_docnum", rec.getInt("tesdoc_num"));
            recarcdoc.put("arcdocs_docgroup", rec.getString("tesdoc_group"));
            if (!rec.getInt("tesdoc_typesogg").equals(2)) {
                recarcdoc.put("arcdocs_clifortype", rec.getInt("tesdoc_typesogg"));
                recarcdoc.put("arcdocs_cliforcode", rec.getInt("tesdoc_cliforcode"));
            }
            // A failed archive delete is reported but does not stop the deletion of the header.
            if (!MySQL.deleteQuery(getClass().getSimpleName(), Database.DBAZI_NAME, "arcdocs", condwhe, recarcdoc,true) ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Errore cancellazione del file PDF del documento in archiviazione documentale!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Cancellazione testata documento
            filter = Globs.DEF_STRING;
            filter += " @AND tesdoc_code = '" + sqlStr(rec.getString("tesdoc_code")) + "'";
            filter += " @AND tesdoc_date = '" + sqlStr(rec.getString("tesdoc_date")) + "'";
            filter += " @AND tesdoc_num = " + rec.getInt("tesdoc_num");
            filter += " @AND tesdoc_group = '" + sqlStr(rec.getString("tesdoc_group")) + "'";
            // The header delete matches all six key fields, including subject type and subject
            // code.
            filter += " @AND tesdoc_typesogg = " + rec.getInt("tesdoc_typesogg");
            filter += " @AND tesdoc_cliforcode = " + rec.getInt("tesdoc_cliforcode");

            // Comando di select
            if (!filter.isEmpty()) filter = filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            condwhe = filter;
            MyHashMap rectesdoc = new MyHashMap();
            rectesdoc.put("tesdoc_code", rec.getString("tesdoc_code"));
            rectesdoc.put("tesdoc_date", rec.getString("tesdoc_date"));
            rectesdoc.put("tesdoc_num", rec.getInt("tesdoc_num"));
            rectesdoc.put("tesdoc_group", rec.getString("tesdoc_group"));
            rectesdoc.put("tesdoc_typesogg", rec.getInt("tesdoc_typesogg"));
            rectesdoc.put("tesdoc_cliforcode", rec.getInt("tesdoc_cliforcode"));
            // Failure here stops before the protocol counter, so the counter is unchanged.
            if (!MySQL.deleteQuery(getClass().getSimpleName(), Database.DBAZI_NAME, "tesdoc", condwhe, rectesdoc,true) ) {
                mex = "Errore cancellazione testata documento!";
                return Globs.RET_ERROR;
            }

            // Controllo se va aggiornato l'ultimo protocollo
            filter = Globs.DEF_STRING;
            filter += " @AND tabprot_code = '" + sqlStr(tabdoc.getString("tabdoc_codeprot")) + "'";
            // The protocol row is matched by its code and by field 1 of the document date.
            filter += " @AND tabprot_anno = '" + sqlStr(Globs.getCampoData(1, rec.getString("tesdoc_date"))) + "'";

            // Comando di select
            if (!filter.isEmpty()) filter = filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
            // An empty or null protocol row stops the task even though the header is already
            // deleted.
            MyHashMap tabprot = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabprot" + filter);
            if (tabprot == null || tabprot.isEmpty()) {
                err = "KO";
                mex = "Errore lettura tabella dei protocolli!";
                return Globs.RET_ERROR;
            }
            // The counter steps back only when the deleted document was the last one issued:
            // number 42 with tabprot_lastprot 42 sets it to 41, while lastprot 45 is left alone.
            // The same filter string is the WHERE clause of the update.
            if (rec.getInt("tesdoc_num").equals(tabprot.getInt("tabprot_lastprot"))) { // Sovrascrivo l'ultimo numero di protocollo
                tabprot.put("tabprot_lastprot", Integer.valueOf(rec.getInt("tesdoc_num").intValue() - 1));
                if (!MySQL.updateQuery(getClass().getSimpleName(), Database.DBAZI_NAME, "tabprot", tabprot, filter, true)) {
                    mex = "Errore aggiornamento protocollo di numerazione documenti!";
                    return Globs.RET_ERROR;
                }
            }

            // Invio notifiche preimpostate
            publishProgress("POPMEX", "Invio notifiche...");
            Gest_Mag.sendNotification(context, 2, tabdoc, pardoc, rec);

            // Restituisco il risultato
            return ret;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values[0].equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(values[1]);
            }
        }

        @Override
        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (dlg != null) dlg.dismiss();

            if (!success.equalsIgnoreCase(Globs.RET_OK)) {
                Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
            } else {
                // Rimozione della riga dalla lista
                listview_adapter.deleteRow(selItem);
            }
            // The count is refreshed after success and failure alike.
            aggiornaRiepil();
        }
    }

    /**
     * Adapter della lista documenti
     **/
    public class MyHashMapAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayInf = null;

        private int mLayout = 0;
        /**
         * Backing list, the same object as SyncList's vett; it may be null, and getCount then
         * returns 0.
         */
        private ArrayList<MyHashMap> mData = null;
        private String[] mKeys = null;

        public MyHashMapAdapter(Context context, int layout, ArrayList<MyHashMap> data) {
            mContext = context;
            mLayInf = LayoutInflater.from(mContext);
            mLayout = layout;
            mData = data;
        }

        @Override
        public int getCount() {
            return (mData == null ? 0 : mData.size());
        }

        @Override
        public MyHashMap getItem(int position) {
            // Returns null for a null or empty list; an out-of-range position on a non-empty list
            // throws from ArrayList.get.
            if (mData == null || mData.size() == 0) return null;
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when rows are removed.
            return position;
        }

        /**
         * @param position: posizione elemento
         * @param convertView: view di riferimento
         * @param parent: ViewGroup chiamante, in genere la classe ListView
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            MyHashMap rec = getItem(position);
            // A missing row returns convertView as given, which may be null.
            if (rec == null) return convertView;

            // Views are inflated once per recycled row; the holder stored as the tag saves the
            // findViewById calls while scrolling.
            if (convertView == null) {
                convertView = mLayInf.inflate(mLayout, null);

                holder = new MyViewHolder();
                holder.img.put("listdocsend", (ImageView) convertView.findViewById(R.id.img_listdoc_send));
                holder.txt.put("listdockeys", (TextView) convertView.findViewById(R.id.lbl_listdoc_keys));
                holder.txt.put("listdocsogg", (TextView) convertView.findViewById(R.id.lbl_listdoc_sogg));
                holder.txt.put("listdoctotal", (TextView) convertView.findViewById(R.id.lbl_listdoc_total));

                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            // **** Immagine indicante il documento confermato - inviato
            if (Globs.checkNullEmptyDate(rec.getString("tesdoc_dtconford")) && rec.getBoolean("tesdoc_checkscontrino") == false) {
                holder.img.get("listdocsend").setImageDrawable(getResources().getDrawable(R.drawable.bubble_green));
            } else {
                holder.img.get("listdocsend").setImageDrawable(getResources().getDrawable(R.drawable.bubble_red));
            }

            // Impostazione chiavi
            holder.txt.get("listdockeys").setText("Doc. " + rec.getString("tesdoc_code") + " del " + Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, rec.getString("tesdoc_date")) + " num. " + rec.getString("tesdoc_num"));

            // Impostazione soggetto
            if (rec.getInt("tesdoc_cliforcode").equals(Globs.DEF_INT)) {
                holder.txt.get("listdocsogg").setText("Nessuno");
            } else {
                holder.txt.get("listdocsogg").setText(rec.getString("tesdoc_cliforcode") + " - " + rec.getString("tesdoc_clifordesc"));
            }

            // Totale documento
            holder.txt.get("listdoctotal").setText("Totale: " + Globs.setdec(rec.getDouble("tesdoc_impdoc"), "###,##0.00", ',') + " €");

            // Torno la view aggiornata
            return convertView;
        }

        /**
         * Returns the backing list itself, so changes through it bypass notifyDataSetChanged.
         */
        public ArrayList<MyHashMap> getVettData() {
            return mData;
        }

        /** Metodo di inserimento di una riga della lista */
        public void insertRow(int posizione, MyHashMap rec) {
            if (rec == null || rec.isEmpty()) return;
            // Out-of-range positions append at the end, so position -1 or the list size adds the
            // row last; null or empty rows are ignored.
            if (posizione >= 0 && posizione < mData.size()) {
                mData.add(posizione, rec);
            } else {
                mData.add(rec);
            }
            this.notifyDataSetChanged();
        }

        /** Metodo di aggiornamento di una riga della lista */
        public void updateRow(int posizione, MyHashMap rec) {
            if (rec == null || rec.isEmpty()) return;
            // Out-of-range positions are ignored and nothing is redrawn.
            if (posizione >= 0 && posizione < mData.size()) {
                mData.set(posizione, rec);
                this.notifyDataSetChanged();
            }
        }

        /** Metodo di cancellazione di una riga della lista */
        public void deleteRow(int posizione) {
            // Called by DeleteTesdoc with the position from the popup; invalid positions leave the
            // list untouched.
            if (posizione >= 0 && posizione < mData.size()) {
                mData.remove(posizione);
                this.notifyDataSetChanged();
            }
        }

        /** Metodo di cancellazione di tutte le righe della lista */
        public void delAllRow() {
            // Empties the shared list and redraws.
            mData.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Builds the document PDF in the background, then opens it in a viewer or prepares an email
     * with it attached, depending on action.
     */
    private class TaskStampa extends AsyncTask<String, String, String> {
        private ProgressDialog dlg = null;
        private MyHashMap tesdoc = null;
        private int action = StampaDOC.ACTION_NULL;
        private StampaDOC stampadoc = null;
        private File filepdf = null;
        private MyHashMap mailvalues = null;

        public TaskStampa(final MyHashMap tesdoc, final int action) {
            this.tesdoc = tesdoc;
            this.action = action;
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Stampa documento in corso...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true); // annullo l'operazione
                    dialog.dismiss();
                }
            });
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // StampaDOC is created on the UI thread with the activity's database handle; its
            // getErrMex text is shown when generation fails.
            stampadoc = new StampaDOC(context, db, action, tesdoc, false, true);
            dlg.show(); // mostro il popup modale
        }

        @Override
        protected String doInBackground(final String... data) {
            String ret = Globs.RET_OK;

            // Creo il file PDF
            filepdf = stampadoc.creaPDF(null);

            // File inesistente, problema generazione PDF
            if (filepdf == null || !filepdf.exists()) {
                return Globs.RET_ERROR;
            }

            // Preparo eventuale invio msg email
            if (action == StampaDOC.ACTION_EMAIL) {
                // Impostazione parametri email
                String subj = "Invio documento " + tesdoc.getString("tesdoc_code") + " del " + Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, tesdoc.getDateDB("tesdoc_date")) + " n. " + Globs.getDocNum(tesdoc.getInt("tesdoc_num"), tesdoc.getString("tesdoc_group"), tesdoc.getInt("tesdoc_cliforcode"));
                String txt = "Spett.le ditta,\n\nLa presente per inviarLe il documento in allegato.\n\nDistinti saluti.\n";

                // Controllo se esiste l'impostazione di commento tipo = 5
                String filter = Globs.DEF_STRING;
                filter += " @AND commen_type = 5";
                filter += " @AND commen_codetype = '" + sqlStr(tesdoc.getString("tesdoc_code")) + "'";
                if (!filter.isEmpty()) filter = filter.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
                MyHashMap commen = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM commen" + filter);
                if (commen != null && !commen.isEmpty() && !commen.containsKey("errmex")) {
                    if (!commen.getString("commen_descript").isEmpty()) subj = commen.getString("commen_descript");
                    if (!commen.getString("commen_testo").isEmpty()) txt = commen.getString("commen_testo");
                }

                mailvalues = new MyHashMap();
                mailvalues.put(SendEmail.OGGETTO, subj);
                mailvalues.put(SendEmail.TESTO, txt);
                // Recipients start as an empty array and are filled only when the document has a
                // subject that is found.
                mailvalues.put(SendEmail.DESTIN_A, new String[0]);
                mailvalues.put(SendEmail.ALLEGNAME, filepdf.getName());
                mailvalues.put(SendEmail.ALLEGFILE, filepdf);

                // Impostazione per archiviazione email in caso di invio
                mailvalues.put(SendEmail.DOCCODE, tesdoc.getString("tesdoc_code"));
                mailvalues.put(SendEmail.DOCDATE, tesdoc.getDateDB("tesdoc_date"));
                mailvalues.put(SendEmail.DOCNUM, tesdoc.getInt("tesdoc_num"));
                mailvalues.put(SendEmail.DOCGROUP, tesdoc.getString("tesdoc_group"));
                mailvalues.put(SendEmail.CLIFORTYPE, tesdoc.getInt("tesdoc_typesogg"));
                mailvalues.put(SendEmail.CLIFORCODE, tesdoc.getInt("tesdoc_cliforcode"));

                // Imposto l'email del destinatario dall'anagrafica del soggetto
                if (!tesdoc.getInt("tesdoc_typesogg").equals(2)) {
                    // Subject type 2 skips this lookup, leaving the recipient list empty.
                    MyHashMap rec = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM clifor WHERE clifor_codetype = " + tesdoc.getInt("tesdoc_typesogg") + " AND clifor_code = " + tesdoc.getInt("tesdoc_cliforcode"));
                    if (rec != null && !rec.containsKey("errmex")) {
                        String destinA = Globs.DEF_STRING;

                        // Impostazione email secondo tipo documento, ci sono email specifiche per tipo documento
                        MyHashMap tabdoc = MySQL.selectQuery(Database.DBAZI_NAME, "SELECT * FROM tabdoc WHERE tabdoc_code = '" + sqlStr(tesdoc.getString("tesdoc_code")) + "'");
                        if (tabdoc != null && !tabdoc.containsKey("errmex")) {
                            // Address by document type: 4, 7 and 8 use clifor_email_fat; 1, 2 and
                            // 3 use clifor_email_ord; 0 uses clifor_email_prv. Any other type, a
                            // failed tabdoc read or an empty chosen address falls back to
                            // clifor_email_gen.
                            if (tabdoc.getInt("tabdoc_typedoc").equals(4) || tabdoc.getInt("tabdoc_typedoc").equals(7) || tabdoc.getInt("tabdoc_typedoc").equals(8)) {
                                destinA = rec.getString("clifor_email_fat");
                            } else if (tabdoc.getInt("tabdoc_typedoc").equals(1) || tabdoc.getInt("tabdoc_typedoc").equals(3) || tabdoc.getInt("tabdoc_typedoc").equals(2)) {
                                destinA = rec.getString("clifor_email_ord");
                            } else if (tabdoc.getInt("tabdoc_typedoc").equals(0)) {
                                destinA = rec.getString("clifor_email_prv");
                            }
                        }
                        if (Globs.checkNullEmpty(destinA)) destinA = rec.getString("clifor_email_gen");
                        mailvalues.put(SendEmail.DESTIN_A, new String[]{destinA});
                    }
                }

            }

            // Restituisco il risultato
            return ret;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values[0].equalsIgnoreCase("POPMEX")) {
                dlg.setMessage(values[1]);
            }
        }

        @Override
        protected void onCancelled() {
            if (dlg != null) dlg.dismiss();
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (dlg != null) dlg.dismiss();

            // Failures show the StampaDOC message, not a message of this task.
            if (!success.equalsIgnoreCase(Globs.RET_OK)) {
                Toast.makeText(context, stampadoc.getErrMex(), Toast.LENGTH_LONG).show();
            } else {
                if (action == StampaDOC.ACTION_OPEN) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The PDF is shared through a FileProvider whose authority is the package name
                    // plus ".provider"; the read-permission flag lets the viewer open the content
                    // URI, and NO_HISTORY keeps the viewer out of the back stack.
                    Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", filepdf);
                    intent.setDataAndType(contentUri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                } else if (action == StampaDOC.ACTION_EMAIL) {
                    // Verifico se ho impostato un'utenza interna, altrimenti uso un'utenza esterna
                    if (Globs.UTENTE == null || Globs.UTENTE.getString("utenti_email").isEmpty()) {
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, (String[]) mailvalues.get(SendEmail.DESTIN_A));
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailvalues.getString(SendEmail.OGGETTO));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailvalues.getString(SendEmail.TESTO));
                        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", (File) mailvalues.get(SendEmail.ALLEGFILE));
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(emailIntent, "Invio email..."));
                    } else {
                        Intent intent = new Intent(context, Popup_Email.class);
                        intent.putExtra(".lanciatoDa", Popup_Email.class.getSimpleName());
                        intent.putExtra(".mailvalues", mailvalues);

                        startActivity(intent);

                        Log.i(getLocalClassName(), "Lancio Popup_Email");
                    }
                }
            }
        }
    }

    /* ***************************************************************************************************************
     * Gestione selezione date
     * ***************************************************************************************************************
     */
    DatePickerDialog.OnDateSetListener dateDlg_iniz = new DatePickerDialog.OnDateSetListener(){
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Picker months are zero-based, so 1 is added; day and month are padded to two digits
            // and the year to four, giving the dd/MM/yyyy text the filter reads back. Each change
            // reloads the list.
            lbl_filter_dateiniz.setText(String.format ("%02d" , dayOfMonth) + "/" + String.format ("%02d" , (monthOfYear +1)) + "/" + String.format ("%04d", year));
            aggiornaLista();
        }
    };

    DatePickerDialog.OnDateSetListener dateDlg_fine = new DatePickerDialog.OnDateSetListener(){
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Same formatting for the end of the range, which is also the date given to new
            // documents.
            lbl_filter_datefine.setText(String.format ("%02d" , dayOfMonth) + "/" + String.format ("%02d" , (monthOfYear +1)) + "/" + String.format ("%04d", year));
            aggiornaLista();
        }
    };

    @Override
    protected void onDestroy() {
        // The database is closed after the base class teardown; tasks still running after this
        // point find it closed.
        super.onDestroy();
        // Chiudo la connessione al DB
        if (db != null) db.closeDatabase();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus == true) Log.d(getLocalClassName(), "Entrata");
        else Log.d(getLocalClassName(), "Uscita");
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
        getMenuInflater().inflate(R.menu.menu_doclista, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar home arrow behaves as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            // The add action starts a new document through newmodDoc with no row.
            case R.id.action_docadd:
                newmodDoc(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Classe statica privata che realizza il viewholder per velocizzare le prestazioni sulla lista */
    private static class MyViewHolder {
        /**
         * Views are kept by the string keys that getView uses to fill them.
         */
        HashMap<String, ImageView> img = new HashMap<String, ImageView>();
        HashMap<String, TextView> txt = new HashMap<String, TextView>();
    }
}
