/*
 * Shows the login form, fills it from the single local settings row, and on a successful remote
 * login saves the credentials back and starts MainActivity. onCreate opens the shared local
 * database and prepares the storage folders. When a user and password are already saved, it
 * submits the form itself. The login button runs checkDati and then LoginProc, which works on a
 * background thread. LoginProc queries the remote MySQL tables for the user, group, company and
 * company configuration, and stores the results in static fields of Globs and Database. Each
 * attempt rewrites log.txt in the logs folder, and the file is closed in onPostExecute or
 * onCancelled.
 */
package delta.it.jcometapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Gest_Lancio;
import delta.it.jcometapp.globs.Gest_Lic;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class LoginActivity extends AppCompatActivity {

    /**
     * Kept as a field so the inner listeners and LoginProc can build dialogs and toasts, since
     * their own this is not an activity.
     */
    private Context context = this;
    /**
     * Shared Database instance, opened in onCreate and closed in onDestroy; LoginProc also updates
     * the settings row through it.
     */
    private Database db = null;
    /**
     * Cursor on the settings row with _id 1, left open until onDestroy.
     */
    private Cursor settings = null;
    /**
     * Taps on the login label counted inside the 10-second timer window; reaching 10 shows the
     * server URL field.
     */
    private int tapcount = 0;

    //Grafici
    private TextView lbl_logindesc = null;
    /**
     * LoginProc reads these three fields once, when it is constructed.
     */
    private EditText txt_weburl = null;
    private EditText txt_logmail = null;
    private EditText txt_logpass = null;

    /**
     * Chooses the app base folder from the first external media dir, then the external files dir,
     * then the internal files dir, and derives the apk, logs, images and stampe subfolders,
     * creating any that are missing. If every choice yields null, PATH_APP stays null and the
     * subfolder paths are left unchanged.
     */
    private void initGlobs() {

        // Reset first, so each fallback below runs only when the earlier choice produced nothing.
        Globs.PATH_APP = null;

        if (this.getExternalMediaDirs() != null && this.getExternalMediaDirs().length > 0) {
            Globs.PATH_APP = this.getExternalMediaDirs()[0].getAbsolutePath() + File.separator;
        }

        if (Globs.PATH_APP == null) {
            if (this.getExternalFilesDir(null) != null) {
                Globs.PATH_APP = this.getExternalFilesDir(null).getAbsolutePath() + File.separator;
            }
        }

        if (Globs.PATH_APP == null) {
            if (this.getFilesDir() != null) {
                Globs.PATH_APP = this.getFilesDir().getAbsolutePath() + File.separator;
            }
        }

        Log.d(this.getLocalClassName(), "App Path = " + Globs.PATH_APP);

        if (Globs.PATH_APP != null) {
            // Every derived path ends with the separator, so callers can append a file name
            // directly, as LoginProc does with log.txt.
            Globs.PATH_SYNCFILE = Globs.PATH_APP + "apk" + File.separator;
            Globs.PATH_SYNCLOGS = Globs.PATH_APP + "logs" + File.separator;
            Globs.PATH_IMAGES = Globs.PATH_APP + "images" + File.separator;
            Globs.PATH_STAMPE = Globs.PATH_APP + "stampe" + File.separator;

            // mkdirs also creates missing parents; its return value is ignored, so a failure shows
            // up only when a file is later written there.
            File apppath = new File(Globs.PATH_APP);
            if (!apppath.exists()) {
                apppath.mkdirs();
            }

            File file = new File(Globs.PATH_SYNCFILE);
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(Globs.PATH_SYNCLOGS);
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(Globs.PATH_IMAGES);
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(Globs.PATH_STAMPE);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(this.getLocalClassName(), "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginactivity);

        // The singleton must be initialized before getInstance; the database opened here is closed
        // in onDestroy.
        Database.initializeInstance(this);
        db = Database.getInstance();
        db.openDatabase(this);

        // Must run before any login, because LoginProc writes its log under PATH_SYNCLOGS.
        this.initGlobs();

        //Oggetti grafici
        this.lbl_logindesc = findViewById(R.id.lbl_logindesc);
        this.txt_weburl = findViewById(R.id.txt_weburl);
        this.txt_logmail = findViewById(R.id.txt_logmail);
        this.txt_logpass = findViewById(R.id.txt_logpass);

        // Timer per abilitare campo URL
        final CountDownTimer timertap = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                tapcount = 0;
            }
        };

        // Label Login
        lbl_logindesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: tap 1 starts the timer, and tap 10 within the window shows the URL
                // field and resets the count to 0 through onFinish.
                tapcount += 1;
                if (tapcount == 1) {
                    timertap.start();
                } else if (tapcount == 10) {
                    timertap.onFinish();
                    txt_weburl.setVisibility(View.VISIBLE);
                }
            }
        });

        Button btn_login = this.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globs.setKeyboard(LoginActivity.this, null, Globs.KEYB_HIDE);

                // checkDati stops at the first empty field and shows a toast, so LoginProc only
                // starts when all three fields are filled.
                if (!checkDati()) return;

                // A new task is created on each click, because an AsyncTask instance can be
                // executed only once.
                new LoginProc().execute();
            }
        });

        Button btn_esci = this.findViewById(R.id.btn_esci);
        btn_esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The local settings table is used as a single row, _id 1, holding the saved URL, user and
        // password.
        String sqlselsql = "SELECT * FROM settings WHERE _id = 1";
        settings = db.getDb().rawQuery(sqlselsql, null);

        if (settings != null && settings.moveToFirst()) {

            // A saved URL fills the field and hides it; only the ten-tap gesture makes it visible
            // again.
            if (!Globs.checkNullEmpty(settings.getString(settings.getColumnIndex("settings_weburl")))) {
                this.txt_weburl.setText(settings.getString(settings.getColumnIndex("settings_weburl")));
                this.txt_weburl.setVisibility(View.GONE);
            }

            // When both credentials are saved, the login is submitted at once through the button's
            // own handler, so the keyboard hide, checkDati and LoginProc run as they do on a
            // manual tap.
            if (!settings.getString(settings.getColumnIndex("settings_user")).isEmpty()
                    && !settings.getString(settings.getColumnIndex("settings_pass")).isEmpty()) {

                this.txt_logmail.setText(settings.getString(settings.getColumnIndex("settings_user")));
                this.txt_logpass.setText(settings.getString(settings.getColumnIndex("settings_pass")));

                btn_login.callOnClick();
            }
        } else {

            // If the row is missing, a row with only _id 1 is inserted, so the update in LoginProc
            // has a row to change.
            ContentValues cv = new ContentValues();
            cv.put("_id", 1);
            db.getDb().insert("settings", null, cv);
        }
    }

    /**
     * Checks the URL, the user and the password in that order and returns false at the first empty
     * one, after a toast naming that field. Text made only of spaces counts as filled.
     */
    private boolean checkDati() {
        if (this.txt_weburl.getText().toString().isEmpty()) {
            Toast.makeText(context, "Il campo \"Server Web\" non può essere lasciato vuoto.", Toast.LENGTH_LONG).show();
            return false;
        }

        if (this.txt_logmail.getText().toString().isEmpty()) {
            Toast.makeText(context, "Il campo \"Utente\" non può essere lasciato vuoto.", Toast.LENGTH_LONG).show();
            return false;
        }

        if (this.txt_logpass.getText().toString().isEmpty()) {
            Toast.makeText(context, "Il campo \"Password\" non può essere lasciato vuoto.", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The cursor is closed before the database that produced it.
        if (this.settings != null) {
            this.settings.close();
        }

        if (this.db != null) {
            this.db.closeDatabase();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
            Log.d(this.getLocalClassName(), "Entrata");
        else
            Log.d(this.getLocalClassName(), "Uscita");
    }

    @Override
    public void onBackPressed() {

        // While Globs.checkUserLogged reports no logged user, back asks for confirmation. On Si it
        // broadcasts a close request and finishes; when a user is logged in, the default back
        // handling runs instead.
        if (!Globs.checkUserLogged(db)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);

            adb.setTitle("Uscita");
            adb.setMessage("Vuoi chiudere l'applicazione?");

            adb.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(getLocalClassName(), "TASTO NO");
                }
            });

            adb.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(getLocalClassName(), "TASTO SI");

                    // Local broadcast with action "MainActivity" and the extra action=close; only
                    // receivers registered in this process for that action receive it.
                    Intent i = new Intent("MainActivity");
                    i.putExtra("action", "close");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                    finish();
                }
            });

            adb.create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_backonly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The home (up) item finishes the activity, and super is still called for every item.
            case android.R.id.home:

                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    // --------------------------------------------------------------------------------------------------------------
    private class LoginProc extends AsyncTask<String, String, String> {

        /**
         * Indeterminate, non-cancelable dialog shown by the constructor and dismissed in
         * onPostExecute or onCancelled.
         */
        private ProgressDialog dlg = null;

        private FileWriter logfw = null;
        private BufferedWriter logbw = null;
        /**
         * When true, each run recreates log.txt; otherwise logbw stays null and scriviLog writes
         * nothing.
         */
        private boolean logabil = true;
        /**
         * These initializers read the form on the UI thread when the task is created, so editing
         * the fields during the run does not affect this login.
         */
        private String url = txt_weburl.getText().toString();
        private String user = txt_logmail.getText().toString();
        private String pass = txt_logpass.getText().toString();

        /**
         * err holds "OK" or "KO" and alone decides the outcome in onPostExecute; mex is the text
         * shown when it is "KO".
         */
        private String err = null;
        private String mex = null;

        /**
         * Must be constructed on the UI thread because it shows the dialog; the login button
         * handler creates it there.
         */
        public LoginProc() {

            this.dlg = new ProgressDialog(context);
            this.dlg.setTitle("Attendere...");
            this.dlg.setMessage("Login in corso...");
            this.dlg.setIndeterminate(true);
            this.dlg.setCancelable(false);
            this.dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.dlg.show();

            Log.d(getLocalClassName(), "Inizio procedura di login");
        }

        // Raddoppia barre e apici per l'uso dentro una stringa SQL
        private String escSql(String s) {
            // Doubles backslashes and single quotes for use inside a quoted SQL literal. Example:
            // O'Brien becomes O''Brien, and a\b becomes a\\b.
            return s.replace("\\", "\\\\").replace("'", "''");
        }

        @Override
        protected String doInBackground(String... params) {

            // Early returns give RET_ERROR (or "KO" for the connection check), and any exception
            // ends in the catch. In every case onPostExecute judges by err, not by this value.
            String result = Globs.RET_OK;

            this.err = "OK";
            this.mex = "Elaborazione eseguita correttamente!";

            try {
                Calendar.getInstance();

                if (this.logabil) {
                    // The old log is deleted and the file is reopened with append false, so each
                    // attempt leaves only its own log.
                    File logfile = new File(Globs.PATH_SYNCLOGS + "log.txt");
                    if (logfile.exists()) {
                        logfile.delete();
                    }

                    try {
                        this.logfw = new FileWriter(logfile, false);
                        this.logbw = new BufferedWriter(logfw);
                    } catch (IOException e) {
                        Log.e(getClass().getSimpleName(), "Errore scrittura log IOException: " + e.getMessage());
                    }
                }

                this.scriviLog("*********************************************\nProcedura di Login \n*********************************************\n");

                if (!this.url.endsWith("/")) {
                    this.url = this.url.concat("/");
                }

                // Set as the global remote host before any query below runs.
                Globs.MYSQLAPI_HOST = this.url;

                // Verifico connessione
                if (!Globs.checkConnection(context)) {

                    this.err = "KO";
                    this.mex = "Sembra che sia impossibile riuscire a connettersi al server. Verifica che il tuo dispositivo sia connesso a internet e riprova.";
                    this.scriviLog("*********************************************\nErrore: nessuna connessione a internet. \n*********************************************\n");
                    // Returns "KO" rather than RET_ERROR; both lead to the error dialog, because
                    // onPostExecute checks err.
                    return this.err;
                }

                // Login-------------------------------------------------
                String sql = "";
                MyHashMap rec = null;

                // The user is matched on name and password equality in the general database
                // DBGEN_NAME, with both values passed through escSql.
                sql = "SELECT * FROM " + "utenti" + " WHERE utenti_name = '" + escSql(this.user) + "' AND utenti_password = '" + escSql(this.pass) + "'";
                rec = MySQL.selectQuery(Database.DBGEN_NAME, sql);

                // Three outcomes of selectQuery are handled. A null or empty map gives a generic
                // error. A map with the key errmex carries the server error, and "Nessun dato!"
                // (no matching row) is shown as invalid credentials. Any other map is the user
                // record.
                if (rec == null || rec.isEmpty()) {
                    this.err = "KO";
                    this.mex = "Errore ricerca dati di accesso!";

                    this.scriviLog("Errore Login: " + this.mex);
                    return Globs.RET_ERROR;
                } else if (rec.containsKey("errmex")) {
                    this.err = "KO";
                    if (rec.getString("errmex").equalsIgnoreCase("Nessun dato!")) {
                        this.mex = "Utente e/o password non validi!";
                    } else {
                        this.mex = rec.getString("errmex");
                    }

                    this.scriviLog("Errore Login: " + this.mex);
                    return Globs.RET_ERROR;
                }

                // Checked in order: the enabled flag, then a non-empty company database name;
                // either failure stops the login with its own message.
                if (!rec.getBoolean("utenti_abil")) {
                    this.err = "KO";
                    this.mex = "Utente non abilitato!";

                    this.scriviLog("Errore Login: " + this.mex);
                    return Globs.RET_ERROR;
                }

                if (rec.getString("utenti_dbazienda").isEmpty()) {
                    this.err = "KO";
                    this.mex = "Nome del database azienda non valido nella tabella utente!";

                    this.scriviLog("Errore Login: " + this.mex);
                    return Globs.RET_ERROR;
                }

                // The company database name becomes DBAZI_NAME, which the azienda and aziconf
                // queries below use. Cloning keeps Globs.UTENTE separate from rec, which is reused
                // for the charset query.
                Database.DBAZI_NAME = rec.getString("utenti_dbazienda");
                Globs.UTENTE = (MyHashMap) rec.clone();

                // The credentials are saved before the time and licence checks, so they stay
                // stored even when those checks fail, and the next onCreate submits them again
                // automatically.
                ContentValues cv = new ContentValues();
                cv.put("settings_user", this.user);
                cv.put("settings_pass", this.pass);
                cv.put("settings_weburl", this.url);

                // updating row
                int result_update =
                        db.getDb().update("settings", //table
                                cv, // column/value
                                "_id = 1",
                                null);

                if (result_update == -1) {

                    Toast.makeText(context, "Errore aggiornamento tabella impostazioni!", Toast.LENGTH_LONG).show();
                }

                // Controllo se si può anche entrare in base all'orario
                if (!Gest_Lancio.checkTimeAccess()) {

                    // A time-restriction failure sets the message but writes no log entry.
                    this.err = "KO";
                    this.mex = "L'utente non è abilitato ad accedere all'applicazione a causa delle restrizioni di orario.";

                    return Globs.RET_ERROR;
                }

                if (!Globs.UTENTE.getString("utenti_gruppo").isEmpty()) {
                    // Conditions are appended with an @AND marker; the first marker becomes WHERE
                    // and any others AND. Example: " @AND utigroup_name = 'x'" ends as " WHERE
                    // utigroup_name = 'x'", placed after SELECT * FROM utigroup.
                    sql = Globs.DEF_STRING;
                    sql = sql.concat(" @AND utigroup_name = '" + escSql(Globs.UTENTE.getString("utenti_gruppo")) + "'");
                    if (!sql.isEmpty()) sql = sql.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
                    sql = "SELECT * FROM utigroup" + sql;

                    // The group is looked up only when the user has one. An empty or errmex result
                    // is stored as null, so a non-null UTIGRP is a real group row.
                    Globs.UTIGRP = MySQL.selectQuery(Database.DBGEN_NAME, sql);
                    if (Globs.UTIGRP != null && (Globs.UTIGRP.isEmpty() || Globs.UTIGRP.containsKey("errmex"))) {
                        Globs.UTIGRP = null;
                    }
                }

                if (!Globs.UTENTE.getString("utenti_dbazienda").isEmpty()) {
                    sql = Globs.DEF_STRING;
                    sql = sql.concat(" @AND azienda_code = '0'");
                    if (!sql.isEmpty()) sql = sql.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
                    sql = "SELECT * FROM azienda" + sql;

                    // The company row with azienda_code '0' is read from the company database; an
                    // empty or errmex result leaves AZIENDA null.
                    Globs.AZIENDA = MySQL.selectQuery(Database.DBAZI_NAME, sql);
                    if (Globs.AZIENDA != null && (Globs.AZIENDA.isEmpty() || Globs.AZIENDA.containsKey("errmex"))) {
                        Globs.AZIENDA = null;
                    }
                }

                if (!Globs.UTENTE.getString("utenti_dbazienda").isEmpty()) {
                    sql = Globs.DEF_STRING;
                    sql = sql.concat(" @AND aziconf_code = '0'");
                    if (!sql.isEmpty()) sql = sql.replaceFirst("@AND", "WHERE").replaceAll("@AND", "AND");
                    sql = "SELECT * FROM aziconf" + sql;

                    // The configuration row with aziconf_code '0' is read from the company
                    // database and handled the same way as AZIENDA.
                    Globs.AZICONF = MySQL.selectQuery(Database.DBAZI_NAME, sql);
                    if (Globs.AZICONF != null && (Globs.AZICONF.isEmpty() || Globs.AZICONF.containsKey("errmex"))) {
                        Globs.AZICONF = null;
                    }
                }

                // The licence is checked only when LIC_CHECK is on and a company row was loaded,
                // using that row's azienda_ragpiva value.
                if (Globs.LIC_CHECK && Globs.AZIENDA != null) {
                    if (!Gest_Lic.checkLic(Globs.AZIENDA.getString("azienda_ragpiva"), null)) {
                        this.err = "KO";
                        this.mex = "Licenza applicativo non valida!";

                        return Globs.RET_ERROR;
                    }
                }


                // Reads the server's connection charset. If its Value starts with "utf" in any
                // case (for example utf8mb4), MySQL.charset becomes UTF-8; otherwise the charset
                // is left unchanged.
                sql = "SHOW VARIABLES LIKE 'character_set_connection';";
                rec = MySQL.selectQuery(Database.DBGEN_NAME, sql);

                if (rec != null && !rec.isEmpty() && !rec.containsKey("errmex")) {
                    if (rec.getString("Value") != null) {
                        if (rec.getString("Value").toLowerCase().startsWith("utf")) {
                            MySQL.charset = "UTF-8";
                        }
                    }
                }

            } catch (Exception ex) {
                // Any exception becomes a failure whose dialog shows the exception message.
                this.err = "KO";
                this.mex = ex.getMessage();

                Log.e(getClass().getSimpleName(), "Exception: " + ex.getMessage());
                this.scriviLog("Exception: " + ex.getMessage());

            }

            return result;
        }

        /**
         * Does nothing while the log is not open; write errors are only sent to logcat.
         */
        private void scriviLog(String txt) {
            try {
                if (this.logbw != null)
                    this.logbw.write(txt + "\n");
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Errore scrittura log IOException: " + e.getMessage());
            }
        }

        /**
         * Flushes and closes the buffered writer, then the file writer; called once at the end of
         * the task from both onPostExecute and onCancelled.
         */
        private void endLog() {
            try {
                if (this.logbw != null) {
                    this.logbw.flush();
                    this.logbw.close();
                }
                if (this.logfw != null) {
                    this.logfw.close();
                }
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "IOException: " + e.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {

            // Expects a pair [key, value]; only the key POPMEX, in any case, replaces the dialog
            // message.
            String key = values[0];
            String value = values[1];

            if (key.equalsIgnoreCase("POPMEX")) {
                this.dlg.setMessage(value);
            }
        }

        @Override
        protected void onCancelled() {

            // Runs instead of onPostExecute when the task is cancelled; it still closes the log
            // and dismisses the dialog.
            Log.d(getLocalClassName(), "Elaborazione annullata dall'utente.");
            this.scriviLog("\n\n*********************************************\nElaborazione annullata dall'utente. \n*********************************************\n");
            this.endLog();

            if (this.dlg != null) this.dlg.dismiss();

            Toast.makeText(context, "Elaborazione annullata.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String result) {

            if (this.dlg != null) this.dlg.dismiss();

            this.scriviLog("\n\n*********************************************\nElaborazione terminata.\n*********************************************\n");
            this.endLog();

            // On failure, mex is shown in a dialog and the form stays open for another try. On
            // success, this activity finishes and MainActivity starts with .lanciatoDa set to this
            // activity's local class name.
            if (!this.err.equalsIgnoreCase("OK")) {

                AlertDialog.Builder adb = new AlertDialog.Builder(context);

                adb.setTitle("Attenzione");
                adb.setMessage(this.mex);

                adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(getLocalClassName(), "TASTO SI");
                    }
                });

                adb.create().show();
            } else {

                finish();
                Log.d(getLocalClassName(), "Lancio MainActivity");
                Intent mainactivity = new Intent(context, MainActivity.class);
                mainactivity.putExtra(".lanciatoDa", getLocalClassName());
                startActivity(mainactivity);
            }
        }
    }
}
