/*
 * Shows a form for printing a customer or supplier account statement as a PDF, with choices of
 * subject, reference-date range, sort order, bank account and print layout. Picker activities
 * return their rows through onActivityResult into the fields clifor, banchecc and coordi_gg, and
 * TaskInit preloads coordi_gg from the user's saved parameters. The print menu checks that a
 * subject is chosen and opens PopMenuActivity. Its answer starts TaskStampa, whose creaPDF reads
 * the layout rows and the movcon entries, fills the report variables and writes the PDF through
 * ScriviPDF. The task then opens that file in a viewer or attaches it to an email. A layout header
 * must be in coordi_gg before printing, or creaPDF stops with an error message.
 */
package delta.it.jcometapp.base;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.CliforListaActivity;
import delta.it.jcometapp.PopMenuActivity;
import delta.it.jcometapp.R;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.effetti.ges2100;
import delta.it.jcometapp.globs.Gest_Lancio;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.globs.ScriviPDF;
import delta.it.jcometapp.stampa.StampaDOC;
import delta.it.jcometapp.utility.email.SendEmail;
import delta.it.jcometapp.utility.uti0580;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class con1800 extends AppCompatActivity {
    /**
     * Spinner captions. Later code uses the selected position, not the text, and this position is
     * passed to the subject picker as .clifor_codetype.
     */
    public static String[] clifortype_items = {
            "Cliente",
            "Fornitore"
    };
    /**
     * Position 1 sorts the statement query by registration date; any other position sorts it by
     * reference document date.
     */
    public static String[] printorder_items = {
            "Data documento",
            "Data registrazione"
    };

    /**
     * Request codes passed to startActivityForResult. onActivityResult routes on the returned
     * .lanciatoDa name and does not read these codes back.
     */
    private static int REQUEST_LAYOUT = 0;
    private static int REQUEST_CLFSEL = 1;
    private static int REQUEST_BCCSEL = 2;
    private static int REQUEST_SELOPER = 3;

    /**
     * Activity context stored when the object is built, so the listeners and inner tasks can use
     * it for intents, dialogs and toasts.
     */
    private Context context = this;
    private Database db = null;

    /**
     * Launch descriptor read from the .gl extra. Its progra row supplies the toolbar title and the
     * program code progra_applic, which serves as picker caller name and as query filter. It must
     * be supplied for the pickers and TaskInit, which read it directly.
     */
    private Gest_Lancio gl = null;

    /**
     * Parameter row for the current user and program, filled by TaskInit. Its parapps_layout gives
     * the default print layout code.
     */
    private MyHashMap parapps = null;
    /**
     * Header row of the chosen print layout, with type 0 and object 0. TaskInit or the layout
     * picker sets it, and creaPDF stops with an error message while it is null.
     */
    private MyHashMap coordi_gg = null;
    /**
     * Selected customer or supplier row. It is null until one is picked and is cleared whenever
     * the type spinner changes; checkDati blocks printing while it is null, and creaPDF reads its
     * code, type and email fields.
     */
    private MyHashMap clifor = null;
    /**
     * Optional bank account row. When set, its description and IBAN are put into the CF_ report
     * variables; a long press on its button clears it.
     */
    private MyHashMap banchecc = null;

    private EditText txt_layoutsel = null;
    private Spinner cmb_ec_clifortype = null;
    private Spinner cmb_ec_printorder = null;
    private EditText txt_ec_clifor = null;
    private TextView lbl_ec_dateiniz = null;
    private TextView lbl_ec_datefine = null;
    private EditText txt_ec_banchecc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.con1800);

        // Shared Database instance opened here and closed in onDestroy, so every open has a
        // matching close over the activity's life.
        db = Database.getInstance();
        db.openDatabase(this);

        gl = (Gest_Lancio) getIntent().getSerializableExtra(".gl");

        Toolbar myToolbar = findViewById(R.id.toolbar_print);
        setSupportActionBar(myToolbar);
        if ( gl!=null ) {
            getSupportActionBar().setTitle(gl.progra.getString("progra_descript"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        txt_layoutsel = findViewById(R.id.txt_layoutsel);
        Button btn_layoutsel = findViewById(R.id.btn_layoutsel);
        btn_layoutsel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, uti0580.class);
                intent.putExtra(".lanciatoDa", gl.progra.getString("progra_applic"));
                intent.putExtra(".typeoper", uti0580.TYPEOPER_SEL);
                intent.putExtra(".dbname", Database.DBGEN_NAME);
                // Filter in the @AND clause form used throughout this code, limiting the layout
                // list to layouts of this program. The value is passed through sqlText because it
                // sits inside single quotes.
                String fixkeys = " @AND coordi_progr = '"+ sqlText(gl.progra.getString("progra_applic")) +"'";
                intent.putExtra(".fixkeys", fixkeys);
                startActivityForResult(intent, REQUEST_LAYOUT);
            }
        });

        txt_ec_clifor = findViewById(R.id.txt_ec_clifor);
        cmb_ec_clifortype = findViewById(R.id.cmb_ec_clifortype);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, clifortype_items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmb_ec_clifortype.setAdapter(adapter);
        // Any change of type drops the chosen subject, because a code picked from the customer
        // list does not belong to the supplier list. This includes the first selection a Spinner
        // reports after its adapter is set.
        cmb_ec_clifortype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                txt_ec_clifor.setText(Globs.DEF_STRING);
                clifor = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        cmb_ec_printorder = findViewById(R.id.cmb_ec_printorder);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, printorder_items);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmb_ec_printorder.setAdapter(adapter1);

        Button btn_ec_clifor = findViewById(R.id.btn_ec_clifor);
        btn_ec_clifor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CliforListaActivity.class);
                intent.putExtra(".lanciatoDa", gl.progra.getString("progra_applic"));
                intent.putExtra(".typeoper", CliforListaActivity.TYPEOPER_SEL);

                // The picker gets the spinner position, 0 for customer and 1 for supplier, so it
                // lists only subjects of that kind.
                intent.putExtra(".clifor_codetype", cmb_ec_clifortype.getSelectedItemPosition());

                startActivityForResult(intent, REQUEST_CLFSEL);
            }
        });
        lbl_ec_dateiniz = findViewById(R.id.lbl_ec_dateiniz);
        lbl_ec_datefine = findViewById(R.id.lbl_ec_datefine);
        lbl_ec_dateiniz.setText(Globs.DEF_STRING);
        // The start date begins empty, meaning from the beginning. The end date defaults to today
        // in display format.
        lbl_ec_datefine.setText(Globs.getCurrDateTime(Globs.DATE_VIS, Globs.TYPE_DATE));
        Button btn_ec_dateiniz = findViewById(R.id.btn_ec_dateiniz);
        btn_ec_dateiniz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the label's current date; an empty label falls back to the
                // fixed default on the next line.
                String data = lbl_ec_dateiniz.getText().toString();
                if ( Globs.checkNullEmptyDate(data) )
                    data = "01/01/1970";
                // Fields 1, 2 and 5 taken from the label text feed the dialog's year, month and
                // day arguments in that order. The month is lowered by one because
                // DatePickerDialog counts months from zero.
                DatePickerDialog calendar = new DatePickerDialog(context, dateDlg_iniz,
                        Globs.chartoint(Globs.getCampoData(1, data)),
                        Globs.chartoint(Globs.getCampoData(2, data)) -1,
                        Globs.chartoint(Globs.getCampoData(5, data)));
                calendar.show();
            }
        });
        Button btn_ec_datefine = findViewById(R.id.btn_ec_datefine);
        btn_ec_datefine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = lbl_ec_datefine.getText().toString();
                if ( Globs.checkNullEmptyDate(data) )
                    data = "01/01/1970";
                DatePickerDialog calendar = new DatePickerDialog(context, dateDlg_fine,
                        Globs.chartoint(Globs.getCampoData(1, data)),
                        Globs.chartoint(Globs.getCampoData(2, data)) -1,
                        Globs.chartoint(Globs.getCampoData(5, data)));
                calendar.show();
            }
        });

        txt_ec_banchecc = (EditText) findViewById(R.id.txt_ec_banchecc);
        Button btn_ec_banchecc = (Button) findViewById(R.id.btn_ec_banchecc);
        btn_ec_banchecc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ges2100.class);
                intent.putExtra(".lanciatoDa", gl.progra.getString("progra_applic"));
                intent.putExtra(".typeoper", ges2100.TYPEOPER_SEL);
                // Only bank accounts with banchecc_stato 0 are offered.
                String fixkeys = " @AND banchecc_stato = 0";

                intent.putExtra(".fixkeys", fixkeys);
                startActivityForResult(intent, REQUEST_BCCSEL);
            }
        });
        btn_ec_banchecc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the ordinary click handler does not
                // also open the picker.
                banchecc = null;
                txt_ec_banchecc.setText(Globs.DEF_STRING);
                return true;
            }
        });

        // Loads the saved layout in the background behind a non-cancelable progress dialog.
        new TaskInit().execute();
    }

    /**
     * Escapes a value for a single-quoted SQL literal by doubling backslashes and single quotes:
     * a'b becomes a''b and a\b becomes a\\b. A null value returns null.
     */
    private static String sqlText(String value) {
        if ( value==null )
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The only precondition for printing is a selected subject. The dates and the bank account are
     * optional, and the layout is checked later in creaPDF.
     */
    private boolean checkDati() {
        if ( clifor==null ) {
            Toast.makeText(context, "Selezionare un soggetto!", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }
    /**
     * Writes the picked date as dd/mm/yyyy with zero padding. monthOfYear is zero-based, so index
     * 0 prints as 01, and day 5 prints as 05.
     */
    DatePickerDialog.OnDateSetListener dateDlg_iniz = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            lbl_ec_dateiniz.setText(String.format("%02d",dayOfMonth) +"/"+ String.format("%02d",monthOfYear+1) +"/"+ String.format("%04d",year));
        }
    };
    DatePickerDialog.OnDateSetListener dateDlg_fine = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            lbl_ec_datefine.setText(String.format("%02d",dayOfMonth) +"/"+ String.format("%02d",monthOfYear+1) +"/"+ String.format("%04d",year));
        }
    };

    /**
     * Results are routed by the .lanciatoDa name the launched activity sends back, not by
     * requestCode. A null data intent, such as when a picker closes without returning one, changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( data!=null ) {
            String appname = data.getStringExtra(".lanciatoDa");
            if ( appname.equalsIgnoreCase("CliforListaActivity") ) {
                if (resultCode != RESULT_OK)
                    return;
                // The returned row replaces the current subject; a null row clears both the field
                // and the text box.
                clifor = Globs.getMyHashMapCast(data.getSerializableExtra(".clifor"));
                if ( clifor==null ) {
                    txt_ec_clifor.setText(Globs.DEF_STRING);
                } else {
                    txt_ec_clifor.setText(clifor.getString("clifor_ragsoc"));
                }
            }
            else if ( appname.equalsIgnoreCase("ges2100") ) {    // ges2100
                if ( resultCode!=RESULT_OK )
                    return;
                banchecc = Globs.getMyHashMapCast(data.getSerializableExtra(".selrow"));
                if ( banchecc==null ) {
                    txt_ec_banchecc.setText(Globs.DEF_STRING);
                } else {
                    txt_ec_banchecc.setText(banchecc.getString("banchecc_descript"));
                }
            }
            else if ( appname.equalsIgnoreCase("uti0580") ) {    // uti0580
                if ( resultCode!=RESULT_OK )
                    return;

                // A layout picked here overrides the one loaded by TaskInit.
                coordi_gg = Globs.getMyHashMapCast(data.getSerializableExtra(".selrow"));
                if ( coordi_gg==null ) {
                    txt_layoutsel.setText(Globs.DEF_STRING);
                } else {
                    txt_layoutsel.setText(coordi_gg.getString("coordi_descript"));
                }
            }
            else if ( appname.equalsIgnoreCase("PopMenuActivity") ) {
                // The popup returns the index of the chosen entry: 0 opens the PDF and 1 attaches
                // it to an email. Index 2, which is also the default when .id is missing, does
                // nothing.
                int level = data.getIntExtra(".id", 2);
                if ( level==0  ) {
                    TaskStampa tst = new TaskStampa(StampaDOC.ACTION_OPEN);
                    tst.execute();
                }
                if ( level==1  ) {
                    TaskStampa tst = new TaskStampa(StampaDOC.ACTION_EMAIL);
                    tst.execute();
                }
            }
        }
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( db!=null )
            db.closeDatabase();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if ( hasFocus )
            Log.d(getLocalClassName(), "Entrata");
        else
            Log.d(getLocalClassName(), "Uscita");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_print, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.action_print) {
        // Without a subject, checkDati shows its toast and the menu event is reported as not
        // handled.
        if ( !checkDati() )
            return false;

        // Parallel arrays describing up to five popup entries; the last two have no image and no
        // text. Their index order must match the .id values handled in onActivityResult.
        int[] act_lock = {0, 0, 0, 0, 0};
        int[] act_image = {R.drawable.baseline_print_black_24, R.drawable.baseline_mail_black_24, R.drawable.ic_undo_black_24dp, 0, 0};
        String[] act_desc = {"Apri documento","Allega email", "Nessuna operazione", null, null};
        int[] act_dimimage = {450, 650};
        Intent intent = new Intent(context, PopMenuActivity.class);
        intent.putExtra(".lanciatoDa", "ArticoliListaActivity");
        intent.putExtra(".tit", "Operazione da eseguire");
        intent.putExtra(".htit", 100);
        intent.putExtra(".hline", 100);
        intent.putExtra(".lock", act_lock);
        intent.putExtra(".dim", act_dimimage);
        intent.putExtra(".img", act_image);
        intent.putExtra(".desc", act_desc);
        startActivityForResult(intent, REQUEST_SELOPER);
        Log.i(getLocalClassName(), "Lancio PopMenuActivity");
        }

        // Home and a successful print launch both fall through to the superclass, which returns
        // its own handled flag.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the default layout. It reads the user's parapps row for this program, then that
     * layout's header row in coordi, both off the UI thread; onPostExecute shows the description
     * on the UI thread.
     */
    private class TaskInit extends AsyncTask<String, String, String> {
        private ProgressDialog dlg = null;
        private String mex = Globs.DEF_STRING;

        public TaskInit() {
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Caricamento in corso...");

            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            // The negative button cancels the task with interruption; AsyncTask then calls
            // onCancelled instead of onPostExecute.
            dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TaskInit.this.cancel(true);
                    dialog.dismiss();
                }
            });
            //This will enable "Keep screen on" flag
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Both lookups may fail and leave coordi_gg null; the method still returns RET_OK.
            String ret = Globs.RET_OK;
            String layout = Globs.DEF_STRING;
            String applic = gl.progra.getString("progra_applic");

            String wp = Globs.DEF_STRING;
            // Each clause starts with @AND. replaceFirst turns the first into WHERE and replaceAll
            // turns the rest into AND, so " @AND a = 'x' @AND b = 'y'" becomes " WHERE a = 'x' AND
            // b = 'y'".
            wp += " @AND parapps_utente = '"+ sqlText(Globs.UTENTE.getString("utenti_name")) +"'";
            wp += " @AND parapps_applic = '"+ sqlText(applic) +"'";
            if ( !wp.isEmpty() )
                wp = wp.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

            String sql = "SELECT * FROM parapps" +wp;
            // selectQuery returns one row as a map. An errmex key marks a query error and is
            // treated like no row, which leaves layout empty.
            parapps = MySQL.selectQuery(Database.DBGEN_NAME, sql);
            if ( parapps==null || parapps.isEmpty() || parapps.containsKey("errmex") ) {

            } else {
                layout = parapps.getString("parapps_layout");
            }

            wp = Globs.DEF_STRING;
            // With no saved layout the task ends successfully and leaves coordi_gg as it was, so
            // the user must pick a layout before printing.
            if ( Globs.checkNullEmpty(layout) )
                return Globs.RET_OK;
            wp += " @AND coordi_code = '"+ sqlText(layout) +"'";
            wp += " @AND coordi_progr = '"+ sqlText(applic) +"'";
            // The header row is the one whose numprog equals DEF_INT, with type 0 and object 0.
            // creaPDF later reads the same layout's rows with numprog above DEF_INT.
            wp += " @AND coordi_numprog = "+ Globs.DEF_INT;
            wp += " @AND coordi_type = 0";
            wp += " @AND coordi_object = 0";
            if ( !wp.isEmpty() )
                wp = wp.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

            sql = "SELECT * FROM coordi" +wp;
            coordi_gg = MySQL.selectQuery(Database.DBGEN_NAME, sql);
            if ( coordi_gg==null || coordi_gg.isEmpty() || coordi_gg.containsKey("errmex") )
                coordi_gg = null;

            return ret;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Progress values arrive as tag and message pairs; only the POPMEX tag changes the
            // dialog text.
            String tag = values[0];
            String mex = values[1];
            if ( tag.equalsIgnoreCase("POPMEX") ) {
                dlg.setMessage(mex);
            }
        }

        @Override
        protected void onCancelled() {
            if ( dlg!=null )
                dlg.dismiss();
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String result) {
            if ( dlg!=null )
                dlg.dismiss();

            if ( !result.equalsIgnoreCase(Globs.RET_OK) ) {
                Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
                return;
            }

            // A null coordi_gg leaves the layout field showing whatever it already had.
            if ( coordi_gg != null ) {
                txt_layoutsel.setText(coordi_gg.getString("coordi_descript"));
            }
        }
    }

    /**
     * Builds the statement PDF through creaPDF, then either opens it in a viewer or prepares an
     * email with it attached, depending on action. The MyHashMap fields carry report variables by
     * prefix: FF_ for filter captions, CC_ for per-row values, CR_ and CF_ for running totals, and
     * CT_ for values copied into every row.
     */
    private class TaskStampa extends AsyncTask<String, String, String> {
        private ProgressDialog dlg = null;
        private String mex = Globs.DEF_STRING, err = Globs.DEF_STRING;
        private int action = StampaDOC.ACTION_NULL;

        private ScriviPDF genpdf = null;
        private File filepdf = null;

        private MyHashMap FF_VALUES=new MyHashMap(), CT_VALUES=new MyHashMap(), CC_VALUES=new MyHashMap(), CR_VALUES=new MyHashMap(), CF_VALUES=new MyHashMap();
        private MyHashMap mailvalues = null;

        public TaskStampa(int action) {
            this.action = action;

            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Stampa documento in corso...");

            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TaskStampa.this.cancel(true);
                    dialog.dismiss();
                }
            });
            //This will enable "Keep screen on" flag
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the filter captions are read from
            // the labels here. An empty start or end label prints as the fixed text for from the
            // beginning or to the end.
            FF_VALUES.put("REGDATEINIZ", "Dall'inizio");
            if ( !lbl_ec_dateiniz.getText().toString().isEmpty() )
                FF_VALUES.put("REGDATEINIZ", lbl_ec_dateiniz.getText().toString());
            FF_VALUES.put("REGDATEFINE", "Alla fine");
            if ( !lbl_ec_datefine.getText().toString().isEmpty() )
                FF_VALUES.put("REGDATEFINE", lbl_ec_datefine.getText().toString());
            // This screen offers no agent, payment or zone filter, so those captions are fixed to
            // all.
            FF_VALUES.put("AGENTE_INIZ", "Tutti");
            FF_VALUES.put("PAGAM_INIZ", "Tutti");
            FF_VALUES.put("ZONA_1_INIZ", "Tutte");

            dlg.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String ret = Globs.RET_OK;

            // A null result or a missing file ends the task with RET_ERROR; the error text is in
            // mex, set by creaPDF.
            File doc = creaPDF(null);
            filepdf = doc;
            if ( doc==null || !doc.exists() )
                return Globs.RET_ERROR;

            if ( action==StampaDOC.ACTION_EMAIL ) {
                mailvalues = new MyHashMap();
                String mailtext = "Spett.le ditta,"+ "\n" +
                        "\n" +
                        "La presente per inviarLe copia conforme del documento in allegato." + "\n" +
                        "\n" +
                        "Distinti saluti." + "\n" +
                        "\n" +
                        Globs.AZIENDA.getString("azienda_ragsoc") +"\n";
                mailvalues.put(SendEmail.OGGETTO, "Invio Estratto Conto");
                mailvalues.put(SendEmail.TESTO, mailtext);
                mailvalues.put(SendEmail.DESTIN_A, Globs.DEF_STRING);
                mailvalues.put(SendEmail.ALLEGFILE, filepdf);
                // The recipient is the subject's clifor_email_sol, or clifor_email_gen when that
                // is empty. DESTIN_A stays empty when no subject is set.
                if ( clifor != null ) {
                    String mailto = Globs.DEF_STRING;
                    mailto = clifor.getString("clifor_email_sol");
                    if ( Globs.checkNullEmpty(mailto) ) {
                        mailto = clifor.getString("clifor_email_gen");
                    }
                    mailvalues.put(SendEmail.DESTIN_A, mailto);
                }
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String tag = values[0];
            String mex = values[1];
            if ( tag.equalsIgnoreCase("POPMEX") ) {
                dlg.setMessage(mex);
            }
        }

        @Override
        protected void onCancelled() {
            if ( dlg!=null )
                dlg.dismiss();
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String result) {
            if ( dlg!=null )
                dlg.dismiss();

            if ( !result.equalsIgnoreCase(Globs.RET_OK) ) {
                Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
                return;
            }

            // ACTION_OPEN hands the PDF to a viewer through a content URI. The authority, package
            // name plus .provider, must match the FileProvider declared for the app, and the read
            // grant lets the viewer open the file.
            if ( action==StampaDOC.ACTION_OPEN ) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri apkURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", filepdf);
                intent.setDataAndType(apkURI, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
            else if ( action==StampaDOC.ACTION_EMAIL ) {
                // ACTION_EMAIL opens a chooser with recipient, subject, body and the PDF as
                // EXTRA_STREAM, all taken from mailvalues filled in doInBackground.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailvalues.getString(SendEmail.DESTIN_A)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailvalues.getString(SendEmail.OGGETTO));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailvalues.getString(SendEmail.TESTO));
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", (File) mailvalues.get(SendEmail.ALLEGFILE)));
                context.startActivity(Intent.createChooser(emailIntent, "Invio email..."));
            }
        }

        /**
         * Builds the PDF from the layout in parts. The header row sets the general page settings
         * through settaGenerali, type 1 rows are fixed fields written once, and types 2 to 5 are
         * detail blocks. The data rows come from the statement query on DBAZI. Each failure
         * returns null with err and mex set, and a caught exception copies its message into mex.
         */
        public File creaPDF(String pdfname) {
            mex = "Elaborazione terminata correttamente!";
            if ( Globs.checkNullEmpty(pdfname) )
                pdfname = Globs.APP_NAME +"_doc.pdf";

            File doc = null;
            String wp = Globs.DEF_STRING;
            String sql = Globs.DEF_STRING;
            // Any earlier file at the same path is deleted before ScriviPDF writes.
            doc = new File(Globs.PATH_STAMPE + pdfname);
            if ( doc.exists() ) {
                doc.delete();
            }
            File filePDF;
            try {
                if ( coordi_gg == null || coordi_gg.isEmpty() || coordi_gg.containsKey("errmex") ) {
                    err = Globs.RET_ERROR;
                    mex = "Errore ricerca coordinate di stampa (GG)!";
                    return null;
                }

                genpdf = new ScriviPDF(context, db);
                // settaGenerali must succeed before anything is written; when it fails, its own
                // message is passed on.
                if ( !genpdf.settaGenerali(coordi_gg, pdfname) ) {
                    err = Globs.RET_ERROR;
                    mex = genpdf.getMex();
                    return null;
                }

                wp = Globs.DEF_STRING;
                wp += " @AND coordi_code = '"+ sqlText(coordi_gg.getString("coordi_code")) +"'";
                wp += " @AND coordi_progr = '"+ sqlText(coordi_gg.getString("coordi_progr")) +"'";
                // Fixed fields are the layout rows after the header: numprog above DEF_INT, type
                // 1, objects 1 to 8. They are ordered by level, then by object descending, then by
                // numprog.
                wp += " @AND coordi_numprog > "+ Globs.DEF_INT;
                wp += " @AND coordi_type = 1";
                wp += " @AND coordi_object >= 1";
                wp += " @AND coordi_object <= 8";
                if ( !wp.isEmpty() )
                    wp = wp.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

                sql = "SELECT * FROM coordi";
                sql += wp;
                sql += " ORDER BY coordi_levelobj ASC, coordi_object DESC, coordi_numprog ASC";

                ArrayList<MyHashMap> flissi = MySQL.selectQueryVett(Database.DBGEN_NAME, sql);

                // A layout with no fixed fields is an error, unlike the detail blocks below, any
                // of which may be missing.
                if ( flissi == null || flissi.isEmpty() || flissi.get(0).containsKey("errmex") ) {
                    err = Globs.RET_ERROR;
                    mex = "Errore ricerca coordinate di stampa (FF)!";
                    return null;
                }
                //Tabelle di dettaglio
                ArrayList<MyHashMap> dett1 = null, dett2 = null, dett3 = null, dett4 = null;
                ArrayList<MyHashMap> dett = null;
                // Pass w reads coordi_type w+1. dett1 comes from type 2 and is written once before
                // the first row, and dett2 from type 3 for every row. dett3 and dett4 come from
                // types 4 and 5 and are written after the last row; a block with no rows or a
                // query error stays null.
                for (int w=1; w<=4; w++) {
                    wp = Globs.DEF_STRING;
                    wp += " @AND coordi_code = '"+ sqlText(coordi_gg.getString("coordi_code")) +"'";
                    wp += " @AND coordi_progr = '"+ sqlText(coordi_gg.getString("coordi_progr")) +"'";
                    wp += " @AND coordi_numprog > "+ Globs.DEF_INT;
                    if ( w==1 )
                        wp += " @AND coordi_type = 2";
                    else if ( w==2 )
                        wp += " @AND coordi_type = 3";
                    else if ( w==3 )
                        wp += " @AND coordi_type = 4";
                    else if ( w==4 )
                        wp += " @AND coordi_type = 5";
                    wp += " @AND coordi_object >= 1";
                    wp += " @AND coordi_object <= 8";
                    if ( !wp.isEmpty() )
                        wp = wp.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

                    sql = "SELECT * FROM coordi";
                    sql += wp;
                    sql += " ORDER BY coordi_levelobj ASC, coordi_object DESC, coordi_numprog ASC";

                    dett = MySQL.selectQueryVett(Database.DBGEN_NAME, sql);
                    if ( dett==null || dett.isEmpty() || dett.get(0).containsKey("errmex") )
                        dett = null;
                    if ( dett != null ) {
                        if ( w==1 )
                            dett1 = Globs.copy_arraylist(dett);
                        else if ( w==2 )
                            dett2 = Globs.copy_arraylist(dett);
                        else if ( w==3 )
                            dett3 = Globs.copy_arraylist(dett);
                        else if ( w==4 )
                            dett4 = Globs.copy_arraylist(dett);
                    }
                }

                String fields = "*";
                // Collects the coordi_param names of object-1 fixed fields as a comma list,
                // replacing the starting asterisk. The indexOf test on the name plus a comma and
                // space keeps each name once: params a, b, a give "a, b, ".
                for ( int i=0; i<flissi.size(); i++ ) {
                    if ( flissi.get(i).getInt("coordi_object").equals(1) && !flissi.get(i).getString("coordi_param").isEmpty() ) {
                        if ( fields.equalsIgnoreCase("*") )
                            fields = Globs.DEF_STRING;
                        if ( fields.indexOf(flissi.get(i).getString("coordi_param") +", ") == -1 )
                            fields += flissi.get(i).getString("coordi_param") +", ";
                    }
                }
                if ( fields.endsWith(", ") )
                    fields.substring(0, fields.lastIndexOf(","));

                String tablejoin = Globs.DEF_STRING;
                // When the layout defines joins, table names are checked against the list of
                // tables in the DBGEN database, so each joined table can be prefixed with the
                // right database name.
                if (!coordi_gg.getString("coordi_tablejoin").isEmpty()) {
                    // SHOW TABLES returns one row per table with a single column. The column key,
                    // read from the first row, is then used to read the table name in every row.
                    ArrayList<MyHashMap> tabhash = MySQL.selectQueryVett(Database.DBAZI_NAME, "SHOW TABLES FROM "+ Database.DBGEN_NAME);
                    if (tabhash!=null && !tabhash.isEmpty() && !tabhash.get(0).containsKey("errmex")) {
                        tablejoin = " " + coordi_gg.getString("coordi_tablejoin");
                        Map.Entry<String,Object> table = tabhash.get(0).entrySet().iterator().next();
                        if ( table!=null ) {
                            int dbopen = Database.DBAZI;
                            //verifico se la tabella principale è del DBGEN o del DBAZI
                            for ( int i=0; i<tabhash.size(); i++ ) {
                                // dbopen records the database the main table coordi_tablegen
                                // belongs to: DBGEN if it is listed, otherwise DBAZI.
                                if ( tabhash.get(i).getString(table.getKey()).equalsIgnoreCase(coordi_gg.getString("coordi_tablegen")) ) {
                                    dbopen = Database.DBGEN;
                                    break;
                                }
                            }
                            //gestione LEFT JOIN
                            String[] wordstable = tablejoin.split("LEFT JOIN ");
                            for ( int i=1; i<wordstable.length; i++ ) {
                                if ( wordstable[i].startsWith(" ") )
                                    wordstable[i] = wordstable[i].substring(1);
                                String wordtable = Globs.DEF_STRING;
                                if ( wordstable[i].indexOf(" AS ") != -1 ) {
                                    wordtable = wordstable[i].substring(0, wordstable[i].indexOf(" AS "));
                                }
                                else if ( wordstable[i].indexOf(" ON ") != -1 ) {
                                    wordtable = wordstable[i].substring(0, wordstable[i].indexOf(" ON "));
                                }
                                else
                                    continue;   //troppo pericoloso fare la replace
                                //verifico se la tabella in join è del DBGEN o del DBAZI
                                int apperturadb = Database.DBAZI;
                                for ( int j=0; j<tabhash.size(); j++ ) {
                                    if ( tabhash.get(j).getString(table.getKey()).equalsIgnoreCase(wordtable) ) {
                                        apperturadb = Database.DBGEN;
                                        break;
                                    }
                                }
                                //verifico se prima era stato tutto DBGEN oppure no
                                if ( dbopen==Database.DBAZI && apperturadb==Database.DBGEN )
                                    tablejoin = tablejoin.replaceFirst("LEFT JOIN "+ wordtable, "LEFT JOIN "+ Database.DBGEN_NAME +"."+ wordtable);
                                if ( dbopen==Database.DBGEN && apperturadb==Database.DBAZI )
                                    tablejoin = tablejoin.replaceFirst("LEFT JOIN "+ wordtable, "LEFT JOIN "+ Database.DBAZI_NAME +"."+ wordtable);
                            }
                        }
                    }
                }
                wp = Globs.DEF_STRING;
                // Statement filter: the subject's account and account type, entries with
                // movcon_typepartita 0, and reference documents with a non-default code and date.
                // Optional bounds apply to the reference date, converted from display format to
                // database format.
                wp += " @AND movcon_sottoconto = '"+ sqlText(clifor.getString("clifor_code")) +"'";
                if ( !Globs.checkNullEmptyDate(lbl_ec_dateiniz.getText().toString()) )
                    wp += " @AND movcon_rifdocdate >= '"+ Globs.convdate(Globs.DATE_DBS, Globs.TYPE_DATE, lbl_ec_dateiniz.getText().toString()) +"'";
                if ( !Globs.checkNullEmptyDate(lbl_ec_datefine.getText().toString()) )
                    wp += " @AND movcon_rifdocdate <= '"+ Globs.convdate(Globs.DATE_DBS, Globs.TYPE_DATE, lbl_ec_datefine.getText().toString()) +"'";
                wp += " @AND movcon_typepartita = 0";
                wp += " @AND movcon_tipoconto = '"+ sqlText(clifor.getString("clifor_codetype")) +"'";
                wp += " @AND movcon_rifdoccode <> '"+ Globs.DEF_STRING +"'";
                wp += " @AND movcon_rifdocdate <> '"+ Globs.DEF_DATE +"'";
                if ( !wp.isEmpty() )
                    wp = wp.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");

                sql = "SELECT * FROM "+ coordi_gg.getString("coordi_tablegen");
                sql += tablejoin+ wp;
                // Grouping by reference document and account gives one row per reference document.
                // calcolaTotaliRiga finds this GROUP BY text and strips it when it fetches each
                // document's separate movements.
                sql += " GROUP BY movcon_rifdoccode,movcon_rifdocdate,movcon_rifdocnum,movcon_rifdocgroup,movcon_mastro,movcon_conto,movcon_sottoconto";
                if ( cmb_ec_printorder.getSelectedItemPosition()==1 )
                    sql += " ORDER BY movcon_mastro,movcon_conto,movcon_sottoconto,movcon_date ASC,movcon_num ASC, movcon_rifdocdate ASC,movcon_rifdocnum ASC, movcon_rifdoccode ASC,movcon_rifdocgroup ASC";                   //ORDINE PER DATA REGISTRAZIONE
                else
                    sql += " ORDER BY movcon_mastro,movcon_conto,movcon_sottoconto,movcon_rifdocdate ASC,movcon_rifdocnum ASC, movcon_rifdoccode ASC,movcon_rifdocgroup ASC,movcon_date ASC,movcon_num ASC";          //ORDINE PER DOC DI RIFERIMENTO

                // Runs on the DBAZI connection; joined DBGEN tables are reached through the
                // prefixes added above.
                ArrayList<MyHashMap> documenti = MySQL.selectQueryVett(Database.DBAZI_NAME, sql);

                if ( documenti == null || documenti.isEmpty() || documenti.get(0).containsKey("errmex") ) {
                    err = Globs.RET_ERROR;
                    mex = "Errore ricerca dati da stampare!";
                    // The error row's errmex, when not empty, replaces the generic message. The
                    // message Nessun dato! marks an empty result and sets err to RET_NODATA
                    // instead of RET_ERROR.
                    if ( documenti!=null )
                        if ( documenti.size()>0 ) {
                        if ( !documenti.get(0).getString("errmex").isEmpty() )
                            mex = documenti.get(0).getString("errmex");
                        if ( mex.equalsIgnoreCase("Nessun dato!") )
                            err = Globs.RET_NODATA;
                    }
                    return null;
                } else {
                    // Fixed fields are filled from the first row plus the FF_ filter captions and
                    // written once.
                    genpdf.vettdf.clear();
                    genpdf.vettdf.putAll(documenti.get(0));
                    settaVar(0, documenti);
                    genpdf.scrivi_fissi(flissi, 0, Globs.DEF_INT, true);

                    // Bank details go into CF_VALUES before the row loop, so settaVar copies them
                    // into every row's variables.
                    if ( banchecc!=null ) {
                        CF_VALUES.put("CF_BANCADESC", banchecc.getString("banchecc_descript"));
                        CF_VALUES.put("CF_BANCAIBAN", banchecc.getString("banchecc_iban"));
                    }

                    // For each row, its data go into vettdc, and the first row also writes block
                    // dett1. Totals are then computed, copied in by settaVar, and dett2 is
                    // written; the last row also writes dett3 and dett4.
                    for ( int i=0; i<documenti.size(); i++ ) {
                            genpdf.vettdc.putAll(documenti.get(i));
                        if ( i==0 ) {
                            settaVar(1, documenti);
                            genpdf.scrivi_ciclici(dett1);
                        }
                        calcolaTotaliRiga(documenti.get(i), sql);
                        settaVar(1, documenti);
                        genpdf.scrivi_ciclici(dett2);

                        if ( i==documenti.size()-1 ) {
                            genpdf.scrivi_ciclici(dett3);

                            genpdf.scrivi_ciclici(dett4);
                        }
                    }
                }

                // closeFile completes the document. Only after that is getFilePDF checked for an
                // existing file.
                if ( !genpdf.closeFile() ) {
                    err = Globs.RET_ERROR;
                    mex = "Errore nella generazione del file PDF!";
                    return null;
                }

                filePDF = genpdf.getFilePDF();
            } catch ( Exception e ) {
                err = Globs.RET_ERROR;
                mex = e.getMessage();
                return null;
            }
            if ( filePDF!=null && filePDF.exists() )
                return filePDF;
            err = Globs.RET_ERROR;
            mex = "Si sono verificati degli errori nella generazione del file PDF!";
            return null;
        }

        /**
         * Type 0 copies the filter captions into the fixed-field map. Type 1 copies CT_ and CC_
         * values into the cyclic map and adds the row's CC_DARE and CC_AVERE to the CR_ and CF_
         * totals. For example, totals of 100 dare and 40 avere plus a row of 10 dare and 5 avere
         * give CR_TOTDARE 110, CR_TOTAVERE 45 and CR_TOTSALDO 65.
         */
        private void settaVar(int type, ArrayList<MyHashMap> documenti) {
            if ( type==0 ) {
                genpdf.vettdf.putAll(FF_VALUES);
            }
            if ( type==1 ) {
                genpdf.vettdc.putAll(CT_VALUES);
                genpdf.vettdc.putAll(CC_VALUES);
                // CR_VALUES is never reset in this task, so the plain and PROG totals grow the
                // same way across rows.
                CR_VALUES.put("CR_TOTDARE", CR_VALUES.getDouble("CR_TOTDARE") + CC_VALUES.getDouble("CC_DARE"));
                CR_VALUES.put("CR_TOTAVERE", CR_VALUES.getDouble("CR_TOTAVERE") + CC_VALUES.getDouble("CC_AVERE"));
                CR_VALUES.put("CR_TOTSALDO", CR_VALUES.getDouble("CR_TOTDARE") - CR_VALUES.getDouble("CR_TOTAVERE"));
                CR_VALUES.put("CR_TOTDAREPROG", CR_VALUES.getDouble("CR_TOTDAREPROG") + CC_VALUES.getDouble("CC_DARE"));
                CR_VALUES.put("CR_TOTAVEREPROG", CR_VALUES.getDouble("CR_TOTAVEREPROG") + CC_VALUES.getDouble("CC_AVERE"));
                CR_VALUES.put("CR_TOTSALDOPROG", CR_VALUES.getDouble("CR_TOTDAREPROG") - CR_VALUES.getDouble("CR_TOTAVEREPROG"));
                genpdf.vettdc.putAll(CR_VALUES);
                // CF_ totals accumulate only dare and avere; no CF_ balance is computed.
                CF_VALUES.put("CF_TOTDARE", CF_VALUES.getDouble("CF_TOTDARE") + CC_VALUES.getDouble("CC_DARE"));
                CF_VALUES.put("CF_TOTAVERE", CF_VALUES.getDouble("CF_TOTAVERE") + CC_VALUES.getDouble("CC_AVERE"));
                genpdf.vettdc.putAll(CF_VALUES);
            }
        }

        /**
         * Fills the CC_ values for one grouped row: descriptions of the document and the reference
         * document, dare and avere summed over that reference document's movements, its balance,
         * and a running balance.
         */
        public void calcolaTotaliRiga(MyHashMap documento, String querysql) {
            CC_VALUES.put("CC_CAUSCON", Globs.DEF_STRING);
            CC_VALUES.put("CC_DARE", Globs.DEF_DOUBLE);
            CC_VALUES.put("CC_AVERE", Globs.DEF_DOUBLE);
            CC_VALUES.put("CC_DOCNUM", Globs.getDocNum(documento.getInt("movcon_docnum"), documento.getString("movcon_docgroup"), null));
            CC_VALUES.put("CC_DOCDESC", Globs.getDocDesc(documento.getString("movcon_doccode"), documento.getString("movcon_docdate"), documento.getInt("movcon_docnum"), documento.getString("movcon_docgroup"), null));
            CC_VALUES.put("CC_RIFDOCNUM", Globs.getDocNum(documento.getInt("movcon_rifdocnum"), documento.getString("movcon_rifdocgroup"), null));
            CC_VALUES.put("CC_RIFDOCDESC", Globs.getDocDesc(documento.getString("movcon_rifdoccode"), documento.getString("movcon_rifdocdate"), documento.getInt("movcon_rifdocnum"), documento.getString("movcon_rifdocgroup"), null));
            if ( querysql.contains(" GROUP BY ")  ) {
                CC_VALUES.put("CC_SALDO_DOC", Globs.DEF_DOUBLE);
                String query = querysql;
                // Removes the text from " GROUP BY " up to " ORDER BY " and keeps the ordering, so
                // "SELECT ... WHERE x GROUP BY g ORDER BY o" becomes "SELECT ... WHERE x ORDER BY
                // o". The row's reference document and account keys are then put right after
                // WHERE, ahead of the original filter, so the query returns only that document's
                // movements.
                if ( query.indexOf(" GROUP BY ") != -1  &&  query.indexOf(" ORDER BY ") != -1 ) {
                    String primo_pezzo = query.substring(0, query.indexOf(" GROUP BY "));
                    String secondo_pezzo = query.substring(query.indexOf(" ORDER BY "));
                    query = primo_pezzo.concat(secondo_pezzo);
                }

                // movimenti del singolo documento di riferimento, senza raggruppamento
                query = query.replace(" WHERE ", " WHERE "+
                        "movcon_rifdoccode = '"+ sqlText(documento.getString("movcon_rifdoccode")) +"'"
                        +" AND movcon_rifdocdate = '"+ sqlText(documento.getString("movcon_rifdocdate")) +"'"
                        +" AND movcon_rifdocnum = '"+ sqlText(documento.getString("movcon_rifdocnum")) +"'"
                        +" AND movcon_rifdocgroup = '"+ sqlText(documento.getString("movcon_rifdocgroup")) +"'"
                        +" AND movcon_mastro = '"+ sqlText(documento.getString("movcon_mastro")) +"'"
                        +" AND movcon_conto = '"+ sqlText(documento.getString("movcon_conto")) +"'"
                        +" AND movcon_sottoconto = '"+ sqlText(documento.getString("movcon_sottoconto")) +"'"
                        +" AND ");
                ArrayList<MyHashMap> movcon = MySQL.selectQueryVett(Database.DBAZI_NAME, query);
                if ( movcon != null  &&  !movcon.isEmpty()  && !movcon.get(0).containsKey("errmex") ) {
                    for ( int i = 0; i < movcon.size(); i++ ) {
                        // movcon_sezione 0 adds the amount to dare, and any other value adds it to
                        // avere. Movements of 100 in section 0 and 30 in section 1 give CC_DARE
                        // 100 and CC_AVERE 30.
                        if ( movcon.get(i).getInt("movcon_sezione").equals(0) ) {
                            CC_VALUES.put("CC_DARE", CC_VALUES.getDouble("CC_DARE") + movcon.get(i).getDouble("movcon_importo"));
                        } else {
                            CC_VALUES.put("CC_AVERE", CC_VALUES.getDouble("CC_AVERE") + movcon.get(i).getDouble("movcon_importo"));
                        }
                    }
                }
                // CC_SALDO_DOC was reset to DEF_DOUBLE above, so it becomes the document's dare
                // minus avere rounded to two decimals: 70 in the example.
                CC_VALUES.put("CC_SALDO_DOC", Globs.DoubleRound(CC_VALUES.getDouble("CC_SALDO_DOC") + (CC_VALUES.getDouble("CC_DARE") - CC_VALUES.getDouble("CC_AVERE")), 2));
            }
            // CC_SALDO_PROGR is never reset, so it carries each row's dare minus avere forward:
            // rows of 70 and then -20 add 50 in total.
            CC_VALUES.put("CC_SALDO_PROGR", CC_VALUES.getDouble("CC_SALDO_PROGR") + (CC_VALUES.getDouble("CC_DARE") - CC_VALUES.getDouble("CC_AVERE")));
        }
    }
}
