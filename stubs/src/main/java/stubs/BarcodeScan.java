package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the remote-barcode service, wsapi/barcodescan.php (Globs.SERVER_WSAPI), called by
 * MySQL.sendRemoteBarcode with the single field query = "REPLACE INTO barcodescan (...) VALUES
 * (...);". It runs it on the stand-ins' own database (table barcodescan, stubs/server.sql) and
 * answers "OK|message" or "KO|message".
 */
final class BarcodeScan implements HttpHandler
{
    @Override
    public void handle(HttpExchange ex) throws IOException
    {
        Form form = Form.read(ex);
        String sql = form.get("query");
        String reply;
        if (sql == null || sql.isEmpty())
            reply = "KO|Nessuna query da eseguire!";
        else
            try (Connection conn = Main.connect(Main.DBSERVER_NAME); Statement st = conn.createStatement())
            {
                st.execute(sql);
                reply = "OK|Barcode registrato";
            }
            catch (SQLException e) { reply = "KO|" + DbQuery.clean(e.getMessage()); }
        Form.reply(ex, 200, reply, form.charset);
    }
}
