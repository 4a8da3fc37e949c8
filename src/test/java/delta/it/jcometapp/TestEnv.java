package delta.it.jcometapp;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import delta.it.jcometapp.db.Database;
import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MexBox;
import delta.it.jcometapp.globs.MyHashMap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the session that LoginActivity.LoginProc sets after a login, for the jobs
 * behind the login (the licence check stays in force, so the tests begin behind it), and a wait for
 * the AsyncTasks. Needs the stand-ins of stubs/start (server URL: -Djcomet.server, default below).
 */
public final class TestEnv {

    public static final String SERVER = System.getProperty("jcomet.server", "http://127.0.0.1:8090/");
    public static final String USER = "demo";
    public static final String PASS = "demo";

    private TestEnv() {}

    /** A fresh local database for the test's new application (Database keeps one instance per process). */
    public static void resetLocalDb() {
        try {
            Field f = Database.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app folders, as LoginActivity.initGlobs makes them. */
    public static void initPaths() {
        Context ctx = RuntimeEnvironment.getApplication();
        Globs.PATH_APP = ctx.getExternalFilesDir(null).getAbsolutePath() + File.separator;
        Globs.PATH_SYNCFILE = Globs.PATH_APP + "apk" + File.separator;
        Globs.PATH_SYNCLOGS = Globs.PATH_APP + "logs" + File.separator;
        Globs.PATH_IMAGES = Globs.PATH_APP + "images" + File.separator;
        Globs.PATH_STAMPE = Globs.PATH_APP + "stampe" + File.separator;
        for (String p : new String[]{Globs.PATH_SYNCFILE, Globs.PATH_SYNCLOGS, Globs.PATH_IMAGES, Globs.PATH_STAMPE})
            new File(p).mkdirs();
    }

    /** The session of a logged-in user, set as LoginProc sets it, with the saved credentials row. */
    public static void login(String user) {
        resetLocalDb();
        initPaths();
        Globs.MYSQLAPI_HOST = SERVER;
        MySQL.charset = "UTF-8";
        Globs.UTENTE = one(Database.DBGEN_NAME, "SELECT * FROM utenti WHERE utenti_name = '" + user + "'");
        Database.DBAZI_NAME = Globs.UTENTE.getString("utenti_dbazienda");
        Globs.UTIGRP = MySQL.selectQuery(Database.DBGEN_NAME,
                "SELECT * FROM utigroup WHERE utigroup_name = '" + Globs.UTENTE.getString("utenti_gruppo") + "'");
        if (Globs.UTIGRP != null && Globs.UTIGRP.containsKey("errmex")) Globs.UTIGRP = null;
        Globs.AZIENDA = one(Database.DBAZI_NAME, "SELECT * FROM azienda WHERE azienda_code = '0'");
        Globs.AZICONF = one(Database.DBAZI_NAME, "SELECT * FROM aziconf WHERE aziconf_code = '0'");

        Context ctx = RuntimeEnvironment.getApplication();
        Database.initializeInstance(ctx);
        Database db = Database.getInstance();
        db.openDatabase(ctx);
        ContentValues cv = new ContentValues();
        cv.put("_id", 1);
        cv.put("settings_user", user);
        cv.put("settings_pass", PASS);
        cv.put("settings_weburl", SERVER);
        db.getDb().insertWithOnConflict("settings", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        db.closeDatabase();
        resetFileProvider();
    }

    /** FileProvider keeps its roots in a static cache, and each test has new folders. */
    public static void resetFileProvider() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * MexBox.showMex waits for Ok in a nested Looper.loop() that Ok ends with an exception, which
     * Robolectric takes for a crash of its paused main looper (it hangs); with this shadow the same
     * dialog shows on the main thread and the call returns as after Ok. Use with
     * {@code @Config(shadows = TestEnv.ShadowMexBox.class, instrumentedPackages = "delta.it.jcometapp.globs.MexBox")}.
     */
    @Implements(MexBox.class)
    public static class ShadowMexBox {
        @Implementation
        protected static boolean showMex(Context context, String title, String mex) {
            new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(context).setTitle(title).setMessage(mex).setPositiveButton("Ok", null).show());
            return true;
        }
    }

    public static void login() {
        login(USER);
    }

    /** One row through the app's own MySQL class; fails the test on an error reply. */
    public static MyHashMap one(String db, String sql) {
        MyHashMap r = MySQL.selectQuery(db, sql);
        if (r == null || r.containsKey("errmex")) fail(sql + " -> " + (r == null ? "null" : r.getString("errmex")));
        return r;
    }

    /** All rows; an empty list when the server answers "Nessun dato!". */
    public static ArrayList<MyHashMap> rows(String db, String sql) {
        ArrayList<MyHashMap> r = MySQL.selectQueryVett(db, sql);
        if (r.size() == 1 && r.get(0).containsKey("errmex")) {
            if (r.get(0).getString("errmex").equals("Nessun dato!")) return new ArrayList<>();
            fail(sql + " -> " + r.get(0).getString("errmex"));
        }
        return r;
    }

    /** Runs the main looper (and so the AsyncTasks' onPostExecute) until cond holds, 30 s at most. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("condizione non raggiunta entro 30 s");
    }
}
