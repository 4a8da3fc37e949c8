package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's outside servers, in one program on this machine only (127.0.0.1:8090):
 * the database web service (DbQuery), the remote-barcode service (BarcodeScan), the licence server
 * (Licenze, always refuses), the update server and the APK download (Updates), the SMS gateways
 * (Sms, under /sms/); and the mail server (Mail: SMTP 127.0.0.1:3025, IMAP 127.0.0.1:3143). Each
 * handler runs on the MariaDB that stubs/start starts. Started by stubs/start; argument: the folder
 * of the files served under /android/.
 */
public class Main
{
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8090;
    public static final String DB_URL = "jdbc:mariadb://127.0.0.1:3307/";
    public static final String DB_USER = "root";
    /** Database.DBGEN_NAME of the app: where query_log rows go. */
    public static final String DBGEN_NAME = "azienda";
    /** The stand-ins' own tables (barcodescan, version_app, mail_account, sms_account, sms_message). */
    public static final String DBSERVER_NAME = "jcomet_server";

    /** The running mail server (kept for the life of the program). */
    static com.icegreen.greenmail.util.GreenMail mail;

    public static void main(String[] args) throws Exception
    {
        Path www = Path.of(args.length > 0 ? args[0] : ".run/www").toAbsolutePath().normalize();

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        // One context per outside URL the app calls (Globs.SERVER_*); other stand-ins add theirs here.
        http.createContext("/dbactions/db_query.php", new DbQuery());
        http.createContext("/wsapi/barcodescan.php", new BarcodeScan());
        http.createContext("/jcomet/.licenze/licenze.php", new Licenze());
        http.createContext("/jcomet/.updates/updates.php", new Updates());
        http.createContext("/android/", new Updates.Download(www));
        http.createContext(Sms.PATH, new Sms());
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Stand-in in ascolto su http://" + HOST + ":" + PORT + "/");
        mail = Mail.start();
        System.out.println("Posta: SMTP " + HOST + ":" + Mail.SMTP_PORT + ", IMAP " + HOST + ":" + Mail.IMAP_PORT);
    }

    /** A new connection to one database of the MariaDB instance; each request is independent. */
    public static Connection connect(String dbname) throws SQLException
    {
        Connection conn = DriverManager.getConnection(DB_URL + dbname, DB_USER, "");
        // the driver adds STRICT_TRANS_TABLES and IGNORE_SPACE to the session: keep the server's sql_mode
        try (Statement st = conn.createStatement()) { st.execute("SET SESSION sql_mode = @@GLOBAL.sql_mode"); }
        catch (SQLException e) { conn.close(); throw e; }
        return conn;
    }
}
