/*
 * Checks an update server for a newer build of the app and, if one is enabled and available,
 * downloads the APK and starts the system installer. update() opens a new log file and checks
 * connectivity. It then starts CheckUpdates, or DownloadApk directly when force is set.
 * CheckUpdates fills the shared aggvalues map from the server reply and, if the user answers Yes
 * in an alert, starts DownloadApk. Both tasks reuse the single ProgressDialog dlg and the shared
 * log writers, so update() must run first, and the terminal paths call endLog to close the log.
 */
package delta.it.jcometapp.utility.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.HTTP;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import static delta.it.jcometapp.utility.updates.Versionapp.ABILAGG;
import static delta.it.jcometapp.utility.updates.Versionapp.ABILAGG_NO;
import static delta.it.jcometapp.utility.updates.Versionapp.DATEAGG;
import static delta.it.jcometapp.utility.updates.Versionapp.DATEDISP;
import static delta.it.jcometapp.utility.updates.Versionapp.TABLE;
import static delta.it.jcometapp.utility.updates.Versionapp.VERSION;

@SuppressWarnings("ALL")
public class UpdateApp {

    private Context context;
    private Activity activity;
    /**
     * Created in update() and reconfigured by each task's constructor, which use it without a null
     * check, so a task may only be built after update() has run.
     */
    private ProgressDialog dlg = null;
    /**
     * When true, the version check is skipped and the APK is downloaded straight away.
     */
    private boolean force;
    /**
     * Controls the toasts for the offline, no-update and check-error outcomes; download errors are
     * toasted regardless.
     */
    private boolean mexnoagg;

    /**
     * Stay null when logabil is false or the file cannot be opened, in which case scriviLog drops
     * every message.
     */
    private FileWriter logfw = null;
    private BufferedWriter logbw = null;
    private boolean logabil = true;

    /**
     * Used both as the last segment of the remote URL and as the local file name under
     * Globs.PATH_SYNCFILE.
     */
    private String filename = "jCometApp.apk";
    /**
     * Null until CheckUpdates parses a non-empty reply; onPostExecute later reads VERSION and
     * DATEAGG from it for the alert text.
     */
    private MyHashMap aggvalues = null;


    public UpdateApp(Context context, Activity activity, boolean force, boolean mexnoagg) {
        this.context = context;
        this.activity = activity;
        this.force = force;
        this.mexnoagg = mexnoagg;
    }

    public void update() {

        // The dialog is created once here and shared by both tasks; the window is kept on so the
        // screen stays awake while it is shown.
        dlg = new ProgressDialog(context);
        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (logabil) {
            // Any previous log is deleted and the writer opens with append false, so each run
            // leaves only its own log.
            File filelog = new File(Globs.PATH_SYNCLOGS + "aggapplog.txt");
            if (filelog.exists())
                filelog.delete();
            try {
                logfw = new FileWriter(filelog, false);
                logbw = new BufferedWriter(logfw);
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Errore scrittura log IOException: " + e.getMessage());
            }
        }

        // When offline the log is closed at once and no task starts.
        if (!Globs.checkConnection(context)) {
            scriviLog("*********************************************\n Errore ricerca nuovi aggiornamenti - nessuna connessione a internet \n*********************************************\n");
            endLog();
            if (mexnoagg)
                Toast.makeText(context, "Errore ricerca aggiornamenti, nessuna connessione a internet!", Toast.LENGTH_LONG).show();
            return;
        }

        if (force)
            new DownloadApk().execute();
        else
            new CheckUpdates().execute();

    }

    //Messaggi log
    private void scriviLog(String testo) {
        // Logging is best effort: with no writer nothing happens, and write errors only reach
        // logcat.
        try {
            if (logbw != null)
                logbw.write(testo + "\n");
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "Errore scrittura log IOException: " + e.getMessage());
        }
    }

    /**
     * Closes both writers; after this call the log must not be written again, because writes to a
     * closed writer end in the catch in scriviLog.
     */
    private void endLog() {
        try {
            if (logbw != null) {
                logbw.flush();
                logbw.close();
            }
            if (logfw != null)
                logfw.close();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "IOException: " + e.getMessage());
        }
    }


    /**
     * Compares dot-separated version strings segment by segment and returns a negative, zero or
     * positive value; a missing segment counts as "0". For example, "1.10" against "1.9" compares
     * 10 with 9 and is positive, and "1.2" against "1.2.0" is 0.
     */
    private int compareVersions(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String sa = i < a.length ? a[i].trim() : "0";
            String sb = i < b.length ? b[i].trim() : "0";
            int c;
            try {
                // Both segments are compared as integers when they parse; otherwise the whole
                // segment pair is compared as strings, so "10b" against "9" is negative because
                // '1' sorts before '9'.
                c = Integer.valueOf(sa).compareTo(Integer.valueOf(sb));
            } catch (NumberFormatException e) {
                c = sa.compareTo(sb);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }


    /***********************************************************
     * ASYNCTASK - UTILITIES
     ***********************************************************/
    private class CheckUpdates extends AsyncTask<String, String, String> {
        /**
         * Sets up the shared dialog for the check phase; the negative button is the only way to
         * stop it, since back-button cancellation is disabled.
         */
        public CheckUpdates() {
            dlg.setTitle("Attendere...");
            dlg.setMessage("Ricerca Aggiornamenti...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute.
                    cancel(true);
                    dialog.dismiss();
                }
            });
        }

        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays RET_OK unless one of the early returns below reports no update or an error.
            String mes = Globs.RET_OK;

            try {
                scriviLog("*********************************************\n Ricerca nuovi aggiornamenti \n*********************************************\n");

                //eseguo richiesta al server aggiornamenti
                StringBuffer postdata = new StringBuffer();
                // The request is a form-encoded body with the table name, license code and app
                // name.
                postdata.append("tabell=" + TABLE + "&");
                postdata.append("codlic=" + "xxx" + "&");
                postdata.append("appname=" + Globs.APP_NAME);

                String ret = HTTP.POST(Globs.SERVER_AGG + "updates.php", postdata.toString());

                if (!Globs.checkNullEmpty(ret)) {

                    // The reply is read line by line; the negative limit keeps trailing empty
                    // lines, which the empty check below skips.
                    String[] righe = ret.split("\n", -2);
                    for (int i = 0; i < righe.length; i++) {
                        if (!Globs.checkNullEmpty(righe[i])) {
                            // Each line holds pipe-separated "key = value" pairs; for example
                            // "version = 1.3|abilagg = 1" yields version "1.3" and abilagg "1".
                            String[] elements = righe[i].split("\\|", -1);
                            if (elements != null && elements.length > 0) {
                                // A new map is made for each non-empty line, so only the pairs of
                                // the last such line survive.
                                aggvalues = new MyHashMap();
                                for (int e = 0; e < elements.length; e++) {
                                    // Fields without " = " are ignored; the key ends at the first
                                    // " = ", so the value may itself contain " = ".
                                    if (elements[e].indexOf(" = ") != -1) {
                                        String key = elements[e].substring(0, elements[e].indexOf(" = "));
                                        String value = elements[e].substring(elements[e].indexOf(" = ") + 3, elements[e].length());
                                        if (!Globs.checkNullEmpty(value) && !value.contains(Globs.LF)) {
                                            // Literal backslash-n escapes become Globs.LF only
                                            // when the value has no real line feed yet; if both
                                            // escapes occur, only the backslash-n ones are
                                            // replaced.
                                            if (value.contains("\\n"))
                                                value = value.replaceAll("\\\\n", Globs.LF);
                                            else if (value.contains("\\r"))
                                                value = value.replaceAll("\\\\r", Globs.LF);
                                        }
                                        aggvalues.put(key, value);
                                    }
                                }
                            }
                        }
                    }

                } else
                    return Globs.RET_NODATA;

                if (aggvalues == null || aggvalues.isEmpty())
                    return Globs.RET_NODATA;
                else {
                    // A record flagged ABILAGG_NO is never offered, whatever its version.
                    if (aggvalues.getInt(ABILAGG).equals(ABILAGG_NO))
                        return Globs.RET_NODATA;
                }

                // An update is offered only when the server version is strictly greater than
                // Globs.APP_VERS.
                if (compareVersions(aggvalues.getString(VERSION), Globs.APP_VERS) <= 0)
                    return Globs.RET_NODATA;
                else {
                    // Nota: se non c'e' data disponibilita' propongo sempre
                    if (!Globs.checkNullEmptyDateTime(aggvalues.getDatetimeDB(DATEDISP))) {
                        // When an availability date-time is set, the update is withheld while the
                        // current date-time, in DATE_DBS form, still sorts before it.
                        if (Globs.getCurrDateTime(Globs.DATE_DBS, Globs.TYPE_DATETIME).compareTo(aggvalues.getDatetimeDB(DATEDISP)) < 0)
                            return Globs.RET_NODATA;
                    }
                }

            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Exception: " + e.getMessage());
                // Failures come back as a message string, which onPostExecute treats as an error
                // because it is neither RET_NODATA nor RET_OK.
                return "Errore Exception: " + e.getMessage();
            }
            return mes;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Only progress tagged "POPMEX" changes the dialog text; other tags are ignored.
            String status = (String) progress[0];
            String testo = (String) progress[1];
            if (status.equalsIgnoreCase("POPMEX"))
                dlg.setMessage(testo);
        }

        @Override
        protected void onCancelled() {
            // Cancellation closes the log and dialog and always shows a toast, independent of
            // mexnoagg.
            Log.d(this.getClass().getSimpleName(), "Procedura di aggiornamento annullata dall'utente.");
            scriviLog("\n*********************************************\n" +
                    "Procedura di aggiornamento annullata dall'utente. \n" +
                    "*********************************************\n");

            endLog();

            if (dlg != null)
                dlg.dismiss();

            Toast.makeText(context, "Procedura di aggiornamento annullata!", Toast.LENGTH_LONG).show();
        }


        @Override
        protected void onPostExecute(String result) {
            if (dlg != null)
                dlg.dismiss();

            // Three outcomes: no update, an error message, or RET_OK, which asks the user whether
            // to download.
            if (result.equalsIgnoreCase(Globs.RET_NODATA)) {
                scriviLog("\n*********************************************\nNon sono presenti nuovi aggiornamenti! \n*********************************************\n");
                endLog();
                if (mexnoagg)
                    Toast.makeText(context, "Non sono presenti nuovi aggiornamenti!", Toast.LENGTH_LONG).show();
            } else if (!result.equalsIgnoreCase(Globs.RET_OK)) {
                scriviLog("\n" + result);
                endLog();
                if (mexnoagg)
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            } else {
                // On this path the log stays open: Yes hands it to DownloadApk, while No and
                // dismissing the alert close it.
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setTitle("Aggiornamento");
                ad.setMessage("E' presente un nuovo aggiornamento di " + Globs.APP_NAME + ".\n\n" +
                        "Versione: " + aggvalues.getString(VERSION) + "\n" +
                        "Data rilascio: " + Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, aggvalues.getDateDB(DATEAGG)) + "\n\n" +
                        "Si vuole procedere con l'aggiornamento?");
                ad.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // The new task reconfigures and reshows the same dlg dismissed above.
                        new DownloadApk().execute();
                    }
                });
                ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        scriviLog("\n*********************************************\n" +
                                "Download del nuovo aggiornamento rifiutato dall'utente. \n" +
                                "*********************************************\n");
                        endLog();
                    }
                });
                ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        endLog();
                    }
                });
                ad.show();
            }
        }
    }


    private class DownloadApk extends AsyncTask<String, String, String> {
        /**
         * Reconfigures the shared dialog for the download phase, with the same cancel button
         * behaviour as the check phase.
         */
        public DownloadApk() {
            dlg.setTitle("Attendere...");
            dlg.setMessage("Installazione aggiornamento...");
            dlg.setIndeterminate(true);
            dlg.setCancelable(false);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrompi esecuzione", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                    dialog.dismiss();
                }
            });
        }

        protected void onPreExecute() {
            super.onPreExecute();
            dlg.show();

        }

        @Override
        protected String doInBackground(String... params) {
            String mes = Globs.RET_OK;
            BufferedInputStream in = null;
            BufferedOutputStream out = null;

            try {

                scriviLog("*********************************************\nInizio download aggiornamento APK \n*********************************************\n");

                publishProgress("POPMEX", "Ricezione del file...");

                scriviLog("\nRicezione file remoto.");

                byte data[] = new byte[1024];
                int progress = 0;
                int contlen = 0;
                int count = 0;

                // A stale copy is removed first so that the existence check after the download
                // reflects this run.
                File file = new File(Globs.PATH_SYNCFILE + filename);
                if (file.exists())
                    file.delete();

                URL url = new URL(Globs.SERVER_ROOT + "/android/.jcometapp/" + filename);
                // This connection is used only to read the content length, which is -1 when the
                // server does not send one; the data itself is read through url.openStream().
                URLConnection conexion = url.openConnection();
                conexion.connect();
                contlen = conexion.getContentLength();

                in = new BufferedInputStream(url.openStream());
                out = new BufferedOutputStream(
                        new FileOutputStream(Globs.PATH_SYNCFILE + filename));


                // Reads in 1024-byte chunks and checks for cancellation before writing each one,
                // closing both streams itself before returning.
                while ((count = in.read(data, 0, 1024)) != -1) {

                    if (isCancelled()) {
                        out.close();
                        in.close();
                        return "Operazione interrotta dall'utente.";
                    }

                    progress += count;
                    if (contlen > 0) {
                        // The multiplication is done in long so that large files cannot overflow
                        // int; for example 512000 bytes of 2048000 gives 51200000 / 2048000 = 25%.
                        int percent = (int) ((long) progress * 100 / contlen);
                        publishProgress("POPMEX", "Download aggiornamento dal server " + percent + "% completati...");
                    } else
                        publishProgress("POPMEX", "Download aggiornamento dal server " + progress + " byte ricevuti...");

                    out.write(data, 0, count);
                }

                // Confirms that the local file exists after the loop before reporting success.
                if (!new File(Globs.PATH_SYNCFILE + filename).exists()) {
                    return "Errore ricezione file remoto, File non trovato o non valido!";
                } else
                    scriviLog("\nFile remoto scaricato con successo.");

            } catch (IOException e) {
                Log.e(this.getClass().getSimpleName(), "IOException: " + e.getMessage());
                return "Errore IOException: " + e.getMessage();
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Exception: " + e.getMessage());
                return "Errore Exception: " + e.getMessage();
            } finally {
                // A return inside this finally replaces whatever the try or catch blocks returned.
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), "IOException: " + e.getMessage());
                    return e.getMessage();
                }
            }
            return mes;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            String status = progress[0];
            String testo = progress[1];
            // Download progress messages arrive here on the UI thread and replace the dialog text.
            if (status.equalsIgnoreCase("POPMEX"))
                dlg.setMessage(testo);
        }

        @Override
        protected void onCancelled() {
            Log.d(this.getClass().getSimpleName(), "Procedura di aggiornamento annullata dall'utente.");
            scriviLog("\n*********************************************\nProcedura di aggiornamento annullata dall'utente. \n*********************************************\n");

            endLog();

            if (dlg != null)
                dlg.dismiss();

            Toast.makeText(context, "Procedura di aggiornamento annullata!", Toast.LENGTH_LONG).show();
        }


        @Override
        protected void onPostExecute(String result) {
            if (dlg != null)
                dlg.dismiss();

            // Download errors are toasted whether or not mexnoagg is set, and the log is closed by
            // the endLog at the end of the method.
            if (!result.equalsIgnoreCase(Globs.RET_OK)) {
                scriviLog("\n" + result);
                scriviLog("\n*********************************************\n" +
                        "Procedura di aggiornamento terminata con errori.\n" +
                        "*********************************************\n");
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            } else {
                scriviLog("\n*********************************************\n" +
                        "Download dell'aggiornamento terminato con successo.\n" +
                        "*********************************************\n");

                Intent intent;
                File file = new File(Globs.PATH_SYNCFILE + filename);
                if (file.exists()) {

                    try {
                        // Below Android N a file URI is passed to ACTION_VIEW; from N on a
                        // FileProvider content URI is used instead, with the authority packageName
                        // + ".provider", which must match a provider declared in the manifest.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            //Installo/Aggiorno
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        } else {
                            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            Uri apkUri = FileProvider.getUriForFile(context,
                                    context.getApplicationContext().getPackageName() + ".provider",
                                    file); //this is our APK with .apk extension
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // Grants read and write access on the APK URI to every activity that
                            // can handle the install intent.
                            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }

                        // After the installer is started the log is closed and the process exits
                        // with status 0.
                        activity.startActivity(intent);
                        endLog();
                        System.exit(0);
                    } catch (Exception ex) {
                        // If starting the installer fails, the error is toasted and logged, and
                        // the log is closed below.
                        Toast.makeText(activity, "Errore: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        scriviLog("\n*********************************************\n" +
                                "Errore installazione apk: .\n" + ex.getMessage() + "\n" +
                                "*********************************************\n");
                    }
                }
            }

            // Reached on error results, when the downloaded file is missing, or after an installer
            // launch failure.
            endLog();
        }
    }


}
