/*
 * Shows a form for writing and sending an email, with three recipient lists (To, CC, BCC), a
 * sender account chooser, subject, body and a read-only attachment field. onCreate reads the
 * prefilled values from the ".mailvalues" extra and wires the list buttons. It then starts
 * TaskSettaCampi, which fills the sender spinner from the current user's accounts and builds one
 * MyAdapter per recipient list from the prefilled arrays. Addresses picked in RubricaActivity come
 * back through onActivityResult and are appended to the list that matches the request code. The
 * save action runs TaskSendMail, which reads the three adapters and the form, looks up the chosen
 * account in the tabmail table and hands everything to SendEmail. Sending fails until the loading
 * task has attached the adapters.
 */
package delta.it.jcometapp.utility.email;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.R;
import delta.it.jcometapp.base.RubricaActivity;
import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MexBox;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Popup_Email  extends AppCompatActivity {
    private static String[] typerow_items = {"Articolo", "Commento", "Estemporaneo"};
    /**
     * Request codes for RubricaActivity. onActivityResult sends code 2 to the CC list, code 3 to
     * the BCC list, and the remaining accepted code (1) to the To list.
     */
    private static int REQUEST_INDSEL_A = 1, REQUEST_INDSEL_CC = 2, REQUEST_INDSEL_CCN = 3;
    /**
     * The activity serves as Context for every dialog, toast and adapter built here, including
     * those created inside the inner tasks and listeners.
     */
    private Context context = this;
    /**
     * Opened in onCreate and closed in onDestroy. The account lookup at send time goes through
     * MySQL rather than this handle.
     */
    private Database db = null;
    /**
     * Prefilled values from the launching intent. The loading task reads them, every
     * RubricaActivity launch forwards them, and TaskSendMail reads them again for the attachment
     * and the document data. If the cast helper yields null, the loading task attaches no
     * recipient adapters.
     */
    private MyHashMap mailvalues = null;
    //============================================================================================
    //======	Gestione cambiamento di configurazione	======
    //============================================================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d(getLocalClassName(), "onConfigurationChanged");
    }
    //============================================================================================
    //======	Gestione apertura Activity	======
    //============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below. The loading task is started
        // only at the end, after every view it touches has been configured.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popmailactivity);
        //------
        Database.initializeInstance(this);
        // initializeInstance has to run before getInstance. The handle opened here is released in
        // onDestroy.
        db = Database.getInstance();
        db.openDatabase(this);
        //------
        Toolbar mytoolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(mytoolbar);
        // The home/up arrow shown here is handled in onOptionsItemSelected as a cancel without
        // sending.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //------
        mailvalues = Globs.getMyHashMapCast(getIntent().getSerializableExtra(".mailvalues"));
        //------
        (findViewById(R.id.btn_popmail_dest_a_sez)).setBackgroundResource(R.drawable.expand_circle_down_48dp);
        (findViewById(R.id.tab_popmail_dest_a)).setVisibility(View.GONE);

        (findViewById(R.id.btn_popmail_dest_cc_sez)).setBackgroundResource(R.drawable.expand_circle_down_48dp);
        (findViewById(R.id.tab_popmail_dest_cc)).setVisibility(View.GONE);

        (findViewById(R.id.btn_popmail_dest_ccn_sez)).setBackgroundResource(R.drawable.expand_circle_down_48dp);
        (findViewById(R.id.tab_popmail_dest_ccn)).setVisibility(View.GONE);
        //------
        (findViewById(R.id.btn_popmail_dest_a)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the address book for the To list, passing the current mailvalues and
                // naming this activity in ".lanciatoDa". The chosen addresses come back in
                // onActivityResult under REQUEST_INDSEL_A.
                Intent curintent = new Intent(context, RubricaActivity.class);
                curintent.putExtra(".lanciatoDa", getLocalClassName());
                curintent.putExtra(".mailvalues", mailvalues);
                startActivityForResult(curintent, REQUEST_INDSEL_A);
                Log.i(getLocalClassName(), "Lancio RubricaActivity");
            }
        });
        //------
        (findViewById(R.id.btn_popmail_dest_a_clr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Attenzione");
                builder.setMessage("Confermi la cancellazione di tutti i contatti dalla lista?");
                builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The adapter is null when the loading task attached none, and then the
                        // clear is skipped. delAllRow also refreshes the To count label.
                        MyAdapter myadap = (MyAdapter) ((ListView) findViewById(R.id.tab_popmail_dest_a)).getAdapter();
                        if(myadap != null) myadap.delAllRow();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(getLocalClassName(), "TASTO NO");
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        //------
        (findViewById(R.id.btn_popmail_dest_a_sez)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the To list between GONE and VISIBLE and swaps the arrow icon to match.
                // onCreate starts every list collapsed with the down arrow.
                if((findViewById(R.id.tab_popmail_dest_a)).getVisibility() == View.GONE) {
                    (findViewById(R.id.btn_popmail_dest_a_sez)).setBackgroundResource(R.drawable.expand_circle_up_48dp);
                    (findViewById(R.id.tab_popmail_dest_a)).setVisibility(View.VISIBLE);
                }
                else {
                    (findViewById(R.id.btn_popmail_dest_a_sez)).setBackgroundResource(R.drawable.expand_circle_down_48dp);
                    (findViewById(R.id.tab_popmail_dest_a)).setVisibility(View.GONE);
                }
            }
        });
        //------
        (findViewById(R.id.btn_popmail_dest_cc)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the To picker, but tagged REQUEST_INDSEL_CC so the results land in the
                // CC list.
                Intent curintent = new Intent(context, RubricaActivity.class);
                curintent.putExtra(".lanciatoDa", getLocalClassName());
                curintent.putExtra(".mailvalues", mailvalues);
                startActivityForResult(curintent, REQUEST_INDSEL_CC);
                Log.i(getLocalClassName(), "Lancio RubricaActivity");
            }
        });
        //------
        (findViewById(R.id.btn_popmail_dest_cc_clr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Attenzione");
                builder.setMessage("Confermi la cancellazione di tutti i contatti dalla lista?");
                builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clears only the CC list, with the same null-adapter guard as the To
                        // list.
                        MyAdapter myadap = (MyAdapter) ((ListView) findViewById(R.id.tab_popmail_dest_cc)).getAdapter();
                        if(myadap != null) myadap.delAllRow();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(getLocalClassName(), "TASTO NO");
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        //------
        (findViewById(R.id.btn_popmail_dest_cc_sez)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same expand/collapse toggle as the To section, applied to the CC list and its
                // arrow button.
                if((findViewById(R.id.tab_popmail_dest_cc)).getVisibility() == View.GONE) {
                    (findViewById(R.id.btn_popmail_dest_cc_sez)).setBackgroundResource(R.drawable.expand_circle_up_48dp);
                    (findViewById(R.id.tab_popmail_dest_cc)).setVisibility(View.VISIBLE);
                }
                else {
                    (findViewById(R.id.btn_popmail_dest_cc_sez)).setBackgroundResource(R.drawable.expand_circle_down_48dp);
                    (findViewById(R.id.tab_popmail_dest_cc)).setVisibility(View.GONE);
                }
            }
        });
        //------
        (findViewById(R.id.btn_popmail_dest_ccn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BCC picker, tagged REQUEST_INDSEL_CCN so onActivityResult appends to the BCC
                // list.
                Intent curintent = new Intent(context, RubricaActivity.class);
                curintent.putExtra(".lanciatoDa", getLocalClassName());
                curintent.putExtra(".mailvalues", mailvalues);
                startActivityForResult(curintent, REQUEST_INDSEL_CCN);
                Log.i(getLocalClassName(), "Lancio RubricaActivity");
            }
        });
        //------
        (findViewById(R.id.btn_popmail_dest_ccn_clr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Attenzione");
                builder.setMessage("Confermi la cancellazione di tutti i contatti dalla lista?");
                builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clears only the BCC list after confirmation. It is skipped when no
                        // adapter is attached.
                        MyAdapter myadap = (MyAdapter) ((ListView) findViewById(R.id.tab_popmail_dest_ccn)).getAdapter();
                        if(myadap != null) myadap.delAllRow();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(getLocalClassName(), "TASTO NO");
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        //------
        (findViewById(R.id.btn_popmail_dest_ccn_sez)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expand/collapse toggle for the BCC list, mirroring the To and CC sections.
                if((findViewById(R.id.tab_popmail_dest_ccn)).getVisibility() == View.GONE) {
                    (findViewById(R.id.btn_popmail_dest_ccn_sez)).setBackgroundResource(R.drawable.expand_circle_up_48dp);
                    (findViewById(R.id.tab_popmail_dest_ccn)).setVisibility(View.VISIBLE);
                }
                else {
                    (findViewById(R.id.btn_popmail_dest_ccn_sez)).setBackgroundResource(R.drawable.expand_circle_down_48dp);
                    (findViewById(R.id.tab_popmail_dest_ccn)).setVisibility(View.GONE);
                }
            }
        });
        //------
        TaskSettaCampi task = new TaskSettaCampi();
        // Loading runs as an AsyncTask. Its non-cancellable progress dialog covers the form until
        // the spinner and lists are filled.
        task.execute();
    }
    //============================================================================================
    private void settaStato() {
        //----------
        //Disabilito il campo Allegati
        ((EditText) findViewById(R.id.txt_popmail_alleg)).setEnabled(false);
        //----------
    }
    //============================================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the three picker requests that come back with RESULT_OK and a data
        // intent are handled. A cancelled picker leaves the lists untouched.
        if ((data != null) && (requestCode == REQUEST_INDSEL_A || requestCode == REQUEST_INDSEL_CC || requestCode == REQUEST_INDSEL_CCN) && (resultCode == RESULT_OK)) {
            // ".vett_indsel" carries a list of maps, each holding one chosen address under
            // "destval".
            ArrayList<MyHashMap> vett = Globs.getMyHashMapArrayListCast(data.getSerializableExtra (".vett_indsel"));
            //------
            if(vett != null) {
                // Picks the target list from the request code: CC for 2, BCC for 3, otherwise To.
                // For example, a result with requestCode 3 and two maps appends both addresses to
                // the BCC list; if it already held three, its label then reads (5).
                MyAdapter myadapt = (MyAdapter) ((ListView)findViewById(requestCode == REQUEST_INDSEL_CC ? R.id.tab_popmail_dest_cc : (requestCode == REQUEST_INDSEL_CCN ? R.id.tab_popmail_dest_ccn : R.id.tab_popmail_dest_a))).getAdapter();
                if(myadapt != null) {
                    // Rows are added with fullupdate false so the list is redrawn once after the
                    // loop instead of once per address. addRow drops null or empty addresses but
                    // keeps duplicates.
                    for(int i=0; i<vett.size(); i++) {
                        //------
                        myadapt.addRow(vett.get(i).getString("destval"), false);
                        //------
                    }
                    //------
                    myadapt.notifyDataSetChanged();
                    // Refreshes the "(n)" count label of the list that received the new addresses.
                    myadapt.aggiorna_riep();
                    //------
                }
            }
        }
    }
    //============================================================================================
    //======	Gestione distruzione Activity	======
    //============================================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard before the activity goes away, then releases the database opened
        // in onCreate.
        Globs.setKeyboard(this, null, Globs.KEYB_HIDE);
        if(db != null) db.closeDatabase();
    }
    //============================================================================================
    //======	Gestione variazione di focus dell'applicazione	======
    //============================================================================================
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only logs the focus change; no state here depends on it.
        super.onWindowFocusChanged(hasFocus);
        //------
        if(hasFocus) { // App rientrata in primo piano
            Log.d(getLocalClassName(), "Entrata");
        }
        else { // App uscita dal primo piano
            Log.d(getLocalClassName(), "Uscita");
        }
    }
    //============================================================================================
    //======	Gestione pressione BackButton	======
    //============================================================================================
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //============================================================================================
    //======	Gestione riattivazione activity	======
    //============================================================================================
    @Override
    protected void onResume() {
        super.onResume();
    }
    //============================================================================================
    //======	Gestione messa in stop (in background) dell'activity	======
    //============================================================================================
    @Override
    protected void onPause() {
        super.onPause();
    }
    //============================================================================================
    //======	Gestione ToolBar	======
    //============================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //------
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true shows the menu_settings menu, which supplies the action_save item handled
        // below.
        return true;
    }
    //============================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home cancels without sending: the keyboard is hidden, RESULT_CANCELED is set and the
        // activity finishes. action_save starts TaskSendMail, which finishes the activity only
        // after a successful send. Both cases still fall through to the superclass call.
        int id = item.getItemId();
        //------
        if(id == android.R.id.home) {
            Globs.setKeyboard(this, null, Globs.KEYB_HIDE);
            //------
            setResult(RESULT_CANCELED);
            //------
            finish();
        }
        else if(id == R.id.action_save) {
            Globs.setKeyboard(this, null, Globs.KEYB_HIDE);
            //------
            TaskSendMail task = new TaskSendMail();
            task.execute();
        }
        //------
        return super.onOptionsItemSelected(item);
    }
    //============================================================================================
    //######################################
    //#TASK INIZIALE CARICAMENTO DATI
    //######################################
    class TaskSettaCampi extends AsyncTask<String, String, String> {
        /**
         * Loading task. The background part only splits the user's account string. Filling the
         * spinner, lists and text fields happens in onPostExecute on the UI thread, which then
         * calls settaStato to lock the attachment field.
         */
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String[] vett_accounts = null;
        //============================================================================================
        public TaskSettaCampi() {
            //------
            dlg = new ProgressDialog(context);
            dlg.setTitle("Attendere...");
            dlg.setMessage("Caricamento dati...");
            dlg.setIndeterminate(true);
            // Back presses and outside touches do not close the dialog; the negative button is the
            // only way to stop the task.
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // cancel(true) interrupts the background thread and makes AsyncTask call
                    // onCancelled instead of onPostExecute. onCancelled dismisses the dialog and
                    // shows the cancelled toast.
                    TaskSettaCampi.this.cancel(true);
                    dialog.dismiss();
                }
            });
            // Keeps the screen on while the dialog is up, so the display does not time out during
            // the operation.
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //------
        }
        //============================================================================================
        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before doInBackground starts, and it stays up
            // until onPostExecute or onCancelled.
            super.onPreExecute();
            //------
            dlg.show();
            //------
        }
        //============================================================================================
        @Override
        protected String doInBackground(String... params) {
            //++++++++++
            String ris = Globs.RET_OK;
            //----------
            vett_accounts = Globs.UTENTE.getString("utenti_email").split("~", -1);
            //----------
            return ris;
        }
        //============================================================================================
        @Override
        protected void onProgressUpdate(String... values) {
            //++++++++++
            String arg = values[0], par = values[1];
            //----------
            if(arg.equalsIgnoreCase("POPMEX")) dlg.setMessage(par);
        }
        //============================================================================================
        @Override
        protected void onCancelled() {
            //------
            if(dlg != null) dlg.dismiss();
            //------
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
            //------
        }
        //============================================================================================
        @Override
        protected void onPostExecute(String result) {
            //------
            if(dlg != null) dlg.dismiss();
            //------
            if(!result.equalsIgnoreCase(Globs.RET_OK))
                MexBox.showMex(context, "Attenzione", mex);
            else {
                //------
                if(vett_accounts != null && vett_accounts.length > 0) {
                    //------
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, vett_accounts);
                    //------
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    //------
                    // Apply the adapter to the spinner
                    ((Spinner) findViewById(R.id.cmb_popmail_mittente)).setAdapter(adapter);
                    //------
                    if(mailvalues != null && mailvalues.containsKey(SendEmail.ACCOUNT) && !Globs.checkNullEmpty(mailvalues.getString(SendEmail.ACCOUNT))) {
                        //------
                        int indsel = -1;
                        // Searches the spinner for the prefilled ACCOUNT, ignoring case, and stops
                        // at the first match. If nothing matches, the spinner keeps its default
                        // first item.
                        for(int i=0; i<((Spinner) findViewById(R.id.cmb_popmail_mittente)).getCount(); i++) {
                            //------
                            if(((Spinner) findViewById(R.id.cmb_popmail_mittente)).getItemAtPosition(i).toString().equalsIgnoreCase(mailvalues.getString(SendEmail.ACCOUNT))) {
                                //------
                                indsel = i;
                                break;
                                //------
                            }
                        }
                        //------
                        if(indsel != -1) ((Spinner) findViewById(R.id.cmb_popmail_mittente)).setSelection(indsel);
                        //------
                    }
                    //------
                }
                //------
                if(mailvalues != null) {
                    //------
                    //DESTINATARI
                    ArrayList<String> vetu_a = new ArrayList<String>();
                    // Each recipient list starts empty. It is replaced by a copy of the prefilled
                    // String[] only when that array is present and non-empty. The copy into a new
                    // ArrayList matters: Arrays.asList alone is fixed-size, so addRow and delRow
                    // would throw on it.
                    if(mailvalues.containsKey(SendEmail.DESTIN_A)) {
                        //------
                        String[] mail = (String[]) mailvalues.get(SendEmail.DESTIN_A);
                        if(mail != null && mail.length > 0) {
                            //------
                            vetu_a = new ArrayList<String>(Arrays.asList(mail));
                            //------
                        }
                    }
                    // Type 0 ties this adapter to the To count label. The aggiorna_riep call right
                    // after shows the initial size, such as (2) for two prefilled addresses.
                    final MyAdapter adap_a = new MyAdapter(context, R.layout.popmailactivity_rows, 0, vetu_a);
                    ((ListView) findViewById(R.id.tab_popmail_dest_a)).setAdapter(adap_a);
                    adap_a.aggiorna_riep();
                    //------
                    //DESTINATARI CC
                    ArrayList<String> vetu_cc = new ArrayList<String>();
                    if(mailvalues.containsKey(SendEmail.DESTIN_CC)) {
                        //------
                        String[] mail = (String[]) mailvalues.get(SendEmail.DESTIN_CC);
                        if(mail != null && mail.length > 0) {
                            //------
                            vetu_cc = new ArrayList<String>(Arrays.asList(mail));
                            //------
                        }
                    }
                    // Type 1 makes this adapter update the CC count label.
                    final MyAdapter adap_cc = new MyAdapter(context, R.layout.popmailactivity_rows, 1, vetu_cc);
                    ((ListView) findViewById(R.id.tab_popmail_dest_cc)).setAdapter(adap_cc);
                    adap_cc.aggiorna_riep();
                    //------
                    //DESTINATARI CCN
                    ArrayList<String> vetu_ccn = new ArrayList<String>();
                    if(mailvalues.containsKey(SendEmail.DESTIN_CCN)) {
                        //------
                        String[] mail = (String[]) mailvalues.get(SendEmail.DESTIN_CCN);
                        if(mail != null && mail.length > 0) {
                            //------
                            vetu_ccn = new ArrayList<String>(Arrays.asList(mail));
                            //------
                        }
                    }
                    // Type 2 makes this adapter update the BCC count label.
                    final MyAdapter adap_ccn = new MyAdapter(context, R.layout.popmailactivity_rows, 2, vetu_ccn);
                    ((ListView) findViewById(R.id.tab_popmail_dest_ccn)).setAdapter(adap_ccn);
                    adap_ccn.aggiorna_riep();
                    //------
                    //OGGETTO
                    if(!Globs.checkNullEmpty(mailvalues.getString(SendEmail.OGGETTO))) {
                        //------
                        ((EditText) findViewById(R.id.txt_popmail_oggetto)).setText(mailvalues.getString(SendEmail.OGGETTO));
                        //------
                    }
                    //------
                    //TESTO
                    if(!Globs.checkNullEmpty(mailvalues.getString(SendEmail.TESTO))) {
                        //------
                        ((EditText) findViewById(R.id.txt_popmail_message)).setText(mailvalues.getString(SendEmail.TESTO));
                        //------
                    }
                    //------
                    //ALLEGATI
                    if(mailvalues.containsKey(SendEmail.ALLEGFILE) && mailvalues.get(SendEmail.ALLEGFILE) != null) {
                        // The attachment field shows ALLEGNAME when given, otherwise the File's
                        // own name. The File object stays in mailvalues and is read again when
                        // sending.
                        if(mailvalues.containsKey(SendEmail.ALLEGNAME) && !Globs.checkNullEmpty(mailvalues.getString(SendEmail.ALLEGNAME))) {
                            //------
                            ((EditText) findViewById(R.id.txt_popmail_alleg)).setText(mailvalues.getString(SendEmail.ALLEGNAME));
                        }
                        else {
                            //------
                            ((EditText) findViewById(R.id.txt_popmail_alleg)).setText(((File) mailvalues.get(SendEmail.ALLEGFILE)).getName());
                        }
                        //------
                    }
                    //------
                }
                //------
            }
            //------
            settaStato();
        }
        //============================================================================================
    }
    //######################################
    //#TASK SEMBISSION MAIL
    //######################################
    class TaskSendMail extends AsyncTask<String, String, String> {
        /**
         * Sending task. It validates the recipient lists, resolves the selected sender against
         * tabmail, fills a SendEmail instance and returns its sendMessage result. onPostExecute
         * turns that result into a toast and, on success, closes the activity. The dialog is set
         * up the same way as in the loading task.
         */
        private ProgressDialog dlg = null;
        private String err = null;
        private String mex = null;
        private String where = Globs.DEF_STRING;
        private ArrayList<MyHashMap> vett = null;
        //============================================================================================
        public TaskSendMail() {
            //------
            this.dlg = new ProgressDialog(context);
            this.dlg.setTitle("Attendere...");
            this.dlg.setMessage("Invio email in corso...");
            this.dlg.setIndeterminate(true);
            this.dlg.setCancelable(false);
            this.dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling stops the send attempt and routes to onCancelled, which dismisses
                    // the dialog and shows the cancelled toast.
                    TaskSendMail.this.cancel(true);
                    dialog.dismiss();
                }
            });
            this.dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //------
        }
        //============================================================================================
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //------
            this.dlg.show();
            //------
        }
        //============================================================================================
        @Override
        protected String doInBackground(String... params) {
            //++++++++++
            String ris = Globs.RET_OK;
            //------
            MyAdapter adap_a = (MyAdapter) ((ListView) findViewById(R.id.tab_popmail_dest_a)).getAdapter();
            // The three adapters are fetched together because both the checks below and the array
            // conversion later need all of them.
            MyAdapter adap_cc = (MyAdapter) ((ListView) findViewById(R.id.tab_popmail_dest_cc)).getAdapter();
            MyAdapter adap_ccn = (MyAdapter) ((ListView) findViewById(R.id.tab_popmail_dest_ccn)).getAdapter();
            //------
            if(adap_a == null || adap_cc == null || adap_ccn == null) {
                //------
                err = "1";
                // Reached when any list has no adapter, which happens when mailvalues was null
                // while the form was loading.
                mex = "Errore gestione liste contatti!";
                ris = Globs.RET_ERROR;
                //------
            }
            else if(adap_a.getCount() <= 0 && adap_cc.getCount() <= 0 && adap_ccn.getCount() <= 0) {
                //------
                err = "1";
                // At least one address in To, CC or BCC is required, so a send with only CC or
                // only BCC recipients passes this check.
                mex = "Errore, nessun contatto selezionato!";
                ris = Globs.RET_ERROR;
                //------
            }
            else {
                //------
                String account = ((Spinner) findViewById(R.id.cmb_popmail_mittente)).getSelectedItem().toString();
                // The spinner's selected text is the sender address and serves as the key into
                // tabmail.
                MyHashMap curmail = null;
                if(!Globs.checkNullEmpty(account)) {
                    //------
                    ArrayList<MyHashMap> vett = MySQL.selectQueryVett(Database.DBGEN_NAME, "SELECT * FROM tabmail WHERE tabmail_address = '" + account.replace("'", "''") + "'");
                    // Single quotes in the address are doubled before it goes into the query
                    // string. The first row is used only when it has no "errmex" key; otherwise
                    // curmail stays null and the account is reported invalid.
                    if(vett != null && !vett.isEmpty() && !vett.get(0).containsKey("errmex")) curmail = vett.get(0);
                    //------
                }
                //------
                if(curmail == null || curmail.isEmpty()) {
                    //------
                    err = "1";
                    // An empty selection, no matching row or a row carrying "errmex" all end here
                    // with the invalid account message.
                    mex = "Account Email non valido!";
                    ris = Globs.RET_ERROR;
                    //------
                }
                else {
                    //------
                    SendEmail mailsender = new SendEmail(curmail);
                    //------
                    if(mailsender.mailvalues != null) {
                        //------
                        if(adap_a.getData() != null) mailsender.mailvalues.put(SendEmail.DESTIN_A, adap_a.getData().toArray(new String[0]));
                        // Each list becomes a String[] sized by toArray(new String[0]), so an
                        // empty CC list is sent as an empty array rather than being left out.
                        if(adap_cc.getData() != null) mailsender.mailvalues.put(SendEmail.DESTIN_CC, adap_cc.getData().toArray(new String[0]));
                        if(adap_ccn.getData() != null) mailsender.mailvalues.put(SendEmail.DESTIN_CCN, adap_ccn.getData().toArray(new String[0]));
                        //------
                        mailsender.mailvalues.put(SendEmail.OGGETTO, ((EditText) findViewById(R.id.txt_popmail_oggetto)).getText().toString());
                        // Subject and body are taken as currently typed, so edits on screen
                        // replace the prefilled values.
                        mailsender.mailvalues.put(SendEmail.TESTO, ((EditText) findViewById(R.id.txt_popmail_message)).getText().toString());
                        //------
                        if(mailvalues.containsKey(SendEmail.ALLEGFILE)) mailsender.mailvalues.put(SendEmail.ALLEGFILE, mailvalues.get(SendEmail.ALLEGFILE));
                        // The attachment file and display name are copied from the original
                        // mailvalues, not from the read-only attachment field.
                        if(mailvalues.containsKey(SendEmail.ALLEGNAME)) mailsender.mailvalues.put(SendEmail.ALLEGNAME, mailvalues.getString(SendEmail.ALLEGNAME));
                        //------
                        //Dati extra del documento
                        if(!mailvalues.getString(SendEmail.DOCCODE).isEmpty()) {
                            //------
                            mailsender.mailvalues.put(SendEmail.DOCCODE, mailvalues.getString(SendEmail.DOCCODE));
                            // Document data is forwarded only when DOCCODE is non-empty. The
                            // remaining document fields go through MyHashMap's typed getters
                            // (date, int, string) before being stored.
                            mailsender.mailvalues.put(SendEmail.DOCDATE, mailvalues.getDateDB(SendEmail.DOCDATE));
                            mailsender.mailvalues.put(SendEmail.DOCNUM, mailvalues.getInt(SendEmail.DOCNUM));
                            mailsender.mailvalues.put(SendEmail.DOCGROUP, mailvalues.getString(SendEmail.DOCGROUP));
                            mailsender.mailvalues.put(SendEmail.CLIFORTYPE, mailvalues.getInt(SendEmail.CLIFORTYPE));
                            mailsender.mailvalues.put(SendEmail.CLIFORCODE, mailvalues.getInt(SendEmail.CLIFORCODE));
                            //------
                        }
                        //------
                        ris = mailsender.sendMessage();
                        //------
                    }
                    //------
                }
                //------
            }
            //------
            return ris;
        }
        //============================================================================================
        @Override
        protected void onProgressUpdate(String... values) {
            //++++++++++
            String arg = values[0], par = values[1];
            //----------
            if(arg.equalsIgnoreCase("POPMEX")) dlg.setMessage(par);
        }
        //============================================================================================
        @Override
        protected void onCancelled() {
            //------
            if(dlg != null) dlg.dismiss();
            //------
            Toast.makeText(context, "Operazione annullata.", Toast.LENGTH_LONG).show();
            //------
        }
        //============================================================================================
        @Override
        protected void onPostExecute(String result) {
            //------
            if(dlg != null) dlg.dismiss();
            //------
            if(!result.equalsIgnoreCase(Globs.RET_OK)) {
                //------
                if(!Globs.checkNullEmpty(mex)) Toast.makeText(context, mex, Toast.LENGTH_LONG).show();
                else Toast.makeText(context, "Si sono verificati errori durante l'invio dell'Email!", Toast.LENGTH_LONG).show();
                //------
            }
            else {
                //------
                Toast.makeText(context, "Messaggio inviato correttamente!", Toast.LENGTH_LONG).show();
                // finish is called only on success, so after an error the form stays open with
                // everything the user entered.
                Log.i(getLocalClassName(), "Uscita da Popup_Email");
                //------
                finish();
                //------
            }
        }
        //============================================================================================
    }
    //------
    public class MyAdapter extends BaseAdapter {
        /**
         * One adapter per recipient list, holding the addresses as plain strings. mTypedest (0 To,
         * 1 CC, 2 BCC) only selects which count label aggiorna_riep writes. The adapter reads the
         * activity's views through the enclosing instance, so it depends on the activity's layout
         * being set.
         */
        private LayoutInflater mLayInf = null;
        private ArrayList<String> mData = null;
        private int mLayout = 0;
        private int mTypedest = 0;
        private Context mContext;
        //============================================================================================
        public MyAdapter(Context con, int miolay, int miotype, ArrayList<String> vett) {
            // The list passed in is kept as is, not copied, so later adds and removes change it
            // until delAllRow swaps in a new list.
            mContext = con;
            mLayInf = LayoutInflater.from(con);
            mLayout = miolay;
            mTypedest = miotype;
            mData = vett;
        }
        //============================================================================================
        @Override
        public int getCount() {
            return mData.size();
        }
        //============================================================================================
        @Override
        public String getItem(int position) {
            return mData.get(position);
        }
        //============================================================================================
        @Override
        public long getItemId(int position) {
            // Positions double as ids, so a row's id changes when a row above it is removed.
            return position;
        }
        //============================================================================================
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles row views. A new row is inflated and its holder stored as the tag only when
            // convertView is null; recycled rows reuse the holder, and only the text and the
            // button tag are rebound below.
            MyViewHolder holder;
            //---------------
            if (convertView == null) {
                convertView = mLayInf.inflate(mLayout, null);
                //---------------
                holder = new MyViewHolder();
                // Holder keys are the view id names, and the lookups further down must use the
                // same strings.
                holder.txt.put("lbl_listpopmail_destin", (TextView) convertView.findViewById(R.id.lbl_listpopmail_destin));
                holder.btn.put("btn_listpopmail_del", (Button) convertView.findViewById(R.id.btn_listpopmail_del));
                //---------------
                convertView.setTag(holder);
                //---------------
                (holder.btn.get("btn_listpopmail_del")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The delete button's tag holds the address of the row it currently shows
                        // and is refreshed at each bind, so a recycled row always deletes its
                        // current address. A button without a tag does nothing.
                        if(v.getTag() == null) {}
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Attenzione");
                            builder.setMessage("Confermi la cancellazione dell'indirizzo \"" + (String) v.getTag() + "\"?");
                            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Log.i(getLocalClassName(), "TASTO SI");
                                    // delRow removes the first string equal to the tagged address,
                                    // so when an address appears twice only one copy goes per
                                    // confirmation.
                                    delRow((String) v.getTag());
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(getLocalClassName(), "TASTO NO");
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
                //---------------
            }
            else {
                holder = (MyViewHolder) convertView.getTag();
            }
            //---------------
            ((TextView) holder.txt.get("lbl_listpopmail_destin")).setText(getItem(position));
            //---------------
            (holder.btn.get("btn_listpopmail_del")).setTag(getItem(position));
            //---------------
            return convertView;
            //---------------
        }
        //============================================================================================
        public ArrayList<String> getVettData() {
            // Returns the adapter's own list rather than a copy, the same object that getData
            // returns.
            return mData;
        }
        //============================================================================================
        //############################################
        //Aggiorna visualizzazione dati
        //############################################
        public void addRow(String par, boolean fullupdate) {
            // Creates a list if none exists and ignores null or empty addresses. With fullupdate
            // false the caller must call notifyDataSetChanged and aggiorna_riep itself, as
            // onActivityResult does after its loop.
            if(mData == null) mData = new ArrayList<String>();
            if(!Globs.checkNullEmpty(par)) mData.add(par);
            //------
            if(fullupdate) {
                notifyDataSetChanged();
                aggiorna_riep();
            }
        }
        //------
        public void delRow(String par) {
            if(mData == null) mData = new ArrayList<String>();
            // Removes the first equal string, if any, then redraws and refreshes the count even
            // when nothing matched.
            if(!Globs.checkNullEmpty(par)) mData.remove(par);
            //------
            notifyDataSetChanged();
            aggiorna_riep();
        }
        //------
        public void delAllRow() {
            // Replaces the list instead of clearing it, so a list received by the constructor or
            // returned earlier by getData keeps its old contents.
            mData = new ArrayList<>();
            notifyDataSetChanged();
            aggiorna_riep();
        }
        //------
        public ArrayList<String> getData() {
            // TaskSendMail converts this list to an array when building the message.
            return mData;
        }
        //------
        private void aggiorna_riep() {
            //------
            if(mTypedest == 0) {
                //------
                ((TextView) findViewById(R.id.lbl_popmail_dest_a_count)).setText("(" + mData.size() + ")");
                //------
            }
            else if(mTypedest == 1) {
                //------
                ((TextView) findViewById(R.id.lbl_popmail_dest_cc_count)).setText("(" + mData.size() + ")");
                //------
            }
            else if(mTypedest == 2) {
                //------
                ((TextView) findViewById(R.id.lbl_popmail_dest_ccn_count)).setText("(" + mData.size() + ")");
                //------
            }
            //------
        }
        //============================================================================================
    }
    //============================================================================================
    // Classe root per costruzione View
    private static class MyViewHolder {
        //++++++++++
        public HashMap<String, TextView> txt = new HashMap<String, TextView>();
        /**
         * Holder stored as each row view's tag. The text label and the delete button are kept in
         * maps keyed by view id names so getView can skip repeated findViewById calls on recycled
         * rows.
         */
        public HashMap<String, Button> btn = new HashMap<String, Button>();
        //++++++++++
    }
    //============================================================================================
}
