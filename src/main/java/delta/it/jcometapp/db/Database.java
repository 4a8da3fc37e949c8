/*
 * Wraps the app's single SQLite file. A process-wide instance, created once by initializeInstance
 * and fetched with getInstance, hands out one writable connection whose lifetime is counted by
 * openDatabase and closeDatabase calls that must come in pairs. The inner SQLiteOpenHelper creates
 * the settings and movmag tables on create and on every open, and moves the schema one version at
 * a time on upgrade or downgrade. export_table and import_table copy a whole table to and from a
 * text file in the public Downloads folder, while smaller helpers drop or count tables and escape
 * text for SQL literals.
 */
package delta.it.jcometapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import delta.it.jcometapp.db.locale.Movmagtmp;
import delta.it.jcometapp.db.locale.Settings;
import delta.it.jcometapp.globs.Globs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

public class Database {

    public static String DBGEN_NAME = "azienda";
    public static String DBAZI_NAME;
    public static int DBAZI = 1;
    public static int DBGEN = 0;
    /**
     * File format shared by export_table and import_table: the header line joins column names with
     * ";" and each data line joins values with a tab; values are written as they are, and import
     * skips any line whose field count differs from the header's, which includes a value that
     * itself holds a tab.
     */
    public static final String SEP_COLSNAME = ";";
    public static final String SEP_COLSDATA = "\t";
    private static final String LOG_TAG = "DATABASE";
    private static final String DB_NAME = "jCometAppDB";
    /**
     * Raising this runs DbHelper.onUpgrade once with the old and new numbers, and upgTabelle then
     * needs a case for each version in between.
     */
    private static final int DB_VERSION = 2;
    private static Database instance;
    /**
     * Static, so constructing a second Database replaces the helper used by the existing instance
     * as well.
     */
    private static SQLiteOpenHelper mDbHelper;
    private SQLiteDatabase mDB = null;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; mDB is opened when it goes
     * from 0 to 1 and closed when it falls back to 0.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private Context mContext = null;

    public Database(Context context) {
        mDbHelper = new DbHelper(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new Database(context);
        }
    }

    public static synchronized Database getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Database is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Only the caller that takes the count to 1 opens the connection; later callers get the same
     * mDB. E.g. two activities open (count 2), one closes (count 1) and the database stays open
     * for the other.
     */
    public synchronized SQLiteDatabase openDatabase(Context context) {
        this.mContext = context;
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDB = mDbHelper.getWritableDatabase();
        }
        return mDB;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDB.close();
        }
    }

    /**
     * Returns null until openDatabase has run once, and a closed database after the count has
     * dropped back to zero.
     */
    public SQLiteDatabase getDb() {
        return mDB;
    }
    /**
     * Crea le tabelle necessarie all'App
     */
    public void creatable (String tabella) {
        // Same schema as DbHelper.creaTabelle, including the settings_jcometuser column that
        // upgTabelle adds, so the two statements have to stay identical.
        if (tabella.equalsIgnoreCase("settings")) {
            mDB.execSQL("CREATE TABLE IF NOT EXISTS settings (_id INTEGER NOT NULL DEFAULT 0, settings_user TEXT NOT NULL DEFAULT '', settings_pass TEXT NOT NULL DEFAULT '', settings_weburl TEXT NOT NULL DEFAULT '', settings_scanbctype INTEGER NOT NULL DEFAULT 0, settings_addrowtype INTEGER NOT NULL DEFAULT 0, settings_typeinsdat INTEGER NOT NULL DEFAULT 0, settings_jcometuser TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id));");
        }
        if (tabella.equalsIgnoreCase("movmag")) {
            mDB.execSQL(Movmagtmp.CREATE_TABLE);
        }
    }

    public void deltable(String tabella) {
        // The table name is concatenated into the statement, so it must be a plain identifier; SQL
        // errors, such as a malformed name, are only logged.
        String dbCreate = "DROP TABLE IF EXISTS " + tabella;
        try {
            mDB.execSQL(dbCreate);
        } catch (SQLiteException ex) {
            Log.d(LOG_TAG, "Errore SQL : " + ex.toString());
        }
    }

    /**
     * Reads Downloads/<tabella>.txt as written by export_table: the first line gives the column
     * names and each later non-empty line is one row. Each row goes through replace, so a row
     * whose _id already exists is deleted and inserted again, and columns absent from the file,
     * such as the password, take their table defaults. One toast is shown per row; read errors are
     * only logged.
     */
    public void import_table(Context context, String tabella) {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (download == null || !download.exists()) {
            Toast.makeText(context, "Cartella Downloads del dispositivo non presente, impossibile salvare le impostazioni!", Toast.LENGTH_LONG).show();
            return;
        }
        File sdcardFile = new File(download, tabella + ".txt");
        if (!sdcardFile.exists()) {
            Toast.makeText(context, "File di backup non presente, impossibile ripristinare le impostazioni!", Toast.LENGTH_LONG).show();
            return;
        }
        RandomAccessFile f = null;
        try {
            long ret = -1;
            String[] colsNames = null;
            String[] colsData = null;
            /* Backup settaggi da un file di backup (Download) */
            f = new RandomAccessFile(sdcardFile,"r");
            String line = null;
            int numLine = 0;
            while((line = f.readLine()) != null) {
                numLine++;
                // numLine also counts empty lines, so the header has to be the very first line of
                // the file.
                if (line.isEmpty()) continue;
                if (numLine == 1) {
                    colsNames = line.split(SEP_COLSNAME, -1);
                    continue;
                }
                // With limit -1 trailing empty fields are kept, so "1\tx\t" splits into three
                // values, not two, and a row whose last columns hold empty text still matches the
                // header's count.
                colsData = line.split(SEP_COLSDATA, -1);
                if (colsNames.length != colsData.length) continue;
                ContentValues setting = new ContentValues();
                for (int j=0; j<colsNames.length; j++) {
                    setting.put(colsNames[j], colsData[j]);
                }
                // replace returns the new row id, or -1 on failure, which the toast test below
                // tells apart.
                ret = mDB.replace(tabella, null, setting);
                if (ret > 0)
                    Toast.makeText(context, "Ripristino della tabella " + tabella + " eseguito correttamente.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, "Errore nel ripristino della tabella " + tabella + ".", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Errore : " + e.getMessage());
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "Errore : " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Writes every row of tabella to Downloads/<tabella>.txt, replacing any earlier file: one
     * header line of column names, then one tab-separated line per row, each ended by Globs.CRLF.
     * An empty table leaves an existing file untouched because the check comes before the delete.
     * Cursor and file are closed in finally on every path.
     */
    public void export_table(Context context, String tabella) {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (download == null || !download.exists()) {
            Toast.makeText(context, "Cartella Downloads del dispositivo non presente, impossibile salvare le impostazioni!", Toast.LENGTH_LONG).show();
            return;
        }
        Cursor cursor = null;
        RandomAccessFile f = null;
        try {
            cursor = mDB.rawQuery("SELECT * FROM " + tabella, null);
            if (cursor == null || !cursor.moveToFirst()) {
                Toast.makeText(context, "Nessun dato, impossibile salvare le impostazioni!", Toast.LENGTH_LONG).show();
                return;
            }
            /* Backup settaggi in un file di backup (Download) */
            File sdcardFile = new File(download, tabella + ".txt");
            if (sdcardFile.exists()) {
                sdcardFile.delete();
            }
            // writeBytes stores only the low eight bits of each char and import_table's readLine
            // reads each byte back as one char, so text survives the round trip when it is
            // Latin-1.
            f = new RandomAccessFile(sdcardFile,"rw");
            String line = Globs.DEF_STRING;
            for (String column: cursor.getColumnNames()) {
                if (column.equals(Settings.PASS)) continue;     // the password stays out of the public Downloads folder
                line += column + SEP_COLSNAME;
            }
            // Drops the separator left after the last name, e.g. "_id;settings_user;" becomes
            // "_id;settings_user".
            if (!line.isEmpty() && line.endsWith(SEP_COLSNAME)) line = line.substring(0, line.length() - 1);
            f.writeBytes(line + Globs.CRLF);
            while (!cursor.isAfterLast()) {
                line = Globs.DEF_STRING;
                for (String column : cursor.getColumnNames()) {
                    if (column.equals(Settings.PASS)) continue;
                    // Integer columns come back as their decimal text, which import_table stores
                    // again as strings that SQLite converts through the column's INTEGER affinity.
                    line += cursor.getString(cursor.getColumnIndex(column)) + SEP_COLSDATA;
                }
                if (!line.isEmpty() && line.endsWith(SEP_COLSDATA)) line = line.substring(0, line.length() - 1);

                f.writeBytes(line + Globs.CRLF);
                cursor.moveToNext();
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Errore : " + e.getMessage());
            Toast.makeText(context, "Errore nel salvataggio della tabella " + tabella + ", backup non completato!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Errore : " + e.getMessage());
            Toast.makeText(context, "Errore nel salvataggio della tabella " + tabella + ", backup non completato!", Toast.LENGTH_LONG).show();
        } catch (SQLiteException ex) {
            Log.e(LOG_TAG, "Errore : " + ex.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Errore : " + ex.getMessage());
                }
            }
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "Errore : " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Prepares text for a single-quoted SQL literal: null becomes "", each apostrophe is doubled
     * and each backslash turned into a slash, e.g. "l'a\b" gives "l''a/b". In the replacement
     * "\\'\\'" each backslash only escapes the quote after it, so the text inserted is two quotes.
     */
    public String checkapice(String testo) {
        String ret = "";
        if (testo != null)
            ret = testo;
        if (!ret.isEmpty()) {
            String s = ret.replaceAll("'","\\'\\'");
            ret = s.replaceAll("\\\\", "/");
        }
        return ret;
    }

    /**
     * Counts rows by selecting _id, so the table must have that column; any SQL error, such as a
     * missing table, yields 0.
     */
    public int countTab(String tabella) {
        int ret = 0;
        String sql = "SELECT _id FROM " + tabella;
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(sql, null);
            if (cursor != null) ret = cursor.getCount();
        } catch(SQLiteException ex) {
            Log.d(LOG_TAG, "Errore SQL : " + ex.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    /**
     * onCreate and onOpen both run creaTabelle; the settings statement uses IF NOT EXISTS, so
     * running it on every open leaves an existing table and its data alone.
     */
    private class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "Sono dentro all'onCreate");
            creaTabelle(db);
        }
        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.d(LOG_TAG, "Sono dentro all'onOpen");
            creaTabelle(db);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(LOG_TAG, "Sono dentro all'onUpgrade");
            // " ADD " makes upgTabelle add the columns each newer version brings; onDowngrade
            // passes " DROP " to remove them again.
            upgTabelle(db, " ADD ", oldVersion, newVersion);

        }
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(LOG_TAG, "Sono dentro all'onDowngrade");
            upgTabelle(db, " DROP ", oldVersion, newVersion);

        }
        private void creaTabelle(SQLiteDatabase db) {
            Log.d(LOG_TAG, "Creazione tabelle database...");
            db.execSQL(Movmagtmp.CREATE_TABLE);
            db.execSQL("CREATE TABLE IF NOT EXISTS settings (_id INTEGER NOT NULL DEFAULT 0, settings_user TEXT NOT NULL DEFAULT '', settings_pass TEXT NOT NULL DEFAULT '', settings_weburl TEXT NOT NULL DEFAULT '', settings_scanbctype INTEGER NOT NULL DEFAULT 0, settings_addrowtype INTEGER NOT NULL DEFAULT 0, settings_typeinsdat INTEGER NOT NULL DEFAULT 0, settings_jcometuser TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id));");
        }
        /**
         * Moves one version per pass until the two numbers meet and applies the change tied to the
         * version reached, building the statement from metodo. Upgrade 1 to 2: oldVersion becomes
         * 2 and case 2 runs "ALTER TABLE settings ADD COLUMN settings_jcometuser TEXT DEFAULT
         * '';". Downgrade 2 to 1: newVersion becomes 2 and the same case runs "ALTER TABLE
         * settings DROP COLUMN settings_jcometuser;". A failing step is logged and the loop goes
         * on to the next version.
         */
        private void upgTabelle(SQLiteDatabase db, String metodo, int oldVersion, int newVersion) {

            while (oldVersion != newVersion) {
                try {
                    Log.d("UPGRADE", metodo + " - newVersion = " + newVersion + " oldVersion = " + oldVersion);
                    // Version reached in this step: the old one going up, the new one going down
                    int version;
                    if (metodo.equalsIgnoreCase(" ADD ")) {
                        oldVersion++;
                        version = oldVersion;
                    } else {
                        newVersion++;
                        version = newVersion;
                    }
                    switch (version) {
                        case 2:
                            db.execSQL("ALTER TABLE settings" + metodo + "COLUMN settings_jcometuser" + (metodo.equalsIgnoreCase(" ADD ") ? " TEXT DEFAULT ''" : "") + ";");
                            break;
                    }

                } catch (SQLiteException ex) {
                    Log.e("UPGTABELLE", "Errore upgTabelle " + metodo + " COLUMN DB: " + ex.getMessage());
                }
            }
        }
    }
}
