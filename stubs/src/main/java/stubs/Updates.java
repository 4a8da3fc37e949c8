package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.StringJoiner;

/**
 * Stand-in for the update server, jcomet/.updates/updates.php (utility/updates/UpdateApp): POST
 * tabell=version_app&codlic=...&appname=<Globs.APP_NAME>. It answers the version_app rows of that
 * app (stubs/server.sql), one per line, as "column = value" fields joined by '|'; line breaks in a
 * value are sent as the two characters \n. Download, below, serves the APK the app then fetches.
 */
final class Updates implements HttpHandler
{
    @Override
    public void handle(HttpExchange ex) throws IOException
    {
        Form form = Form.read(ex);
        StringJoiner rows = new StringJoiner("\n");
        String reply;
        try (Connection conn = Main.connect(Main.DBSERVER_NAME);
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM version_app WHERE appname = ?"))
        {
            ps.setString(1, String.valueOf(form.get("appname")));
            try (ResultSet rs = ps.executeQuery())
            {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next())
                {
                    StringJoiner row = new StringJoiner("|");
                    for (int i = 1; i <= md.getColumnCount(); i++)
                    {
                        String value = rs.getString(i);
                        row.add(md.getColumnLabel(i) + " = " + (value == null ? "" : value.replace("\r\n", "\\n").replace("\n", "\\n")));
                    }
                    rows.add(row.toString());
                }
            }
            reply = rows.length() > 0 ? rows.toString() : "KO|Nessun aggiornamento disponibile";
        }
        catch (SQLException e) { reply = "KO|" + DbQuery.clean(e.getMessage()); }
        Form.reply(ex, 200, reply, form.charset);
    }

    /** Stand-in for the APK download, android/.jcometapp/jCometApp.apk: files of a folder, with their Content-Length. */
    static final class Download implements HttpHandler
    {
        private final Path root;

        Download(Path root) { this.root = root; }

        @Override
        public void handle(HttpExchange ex) throws IOException
        {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file))
            {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, Files.size(file));
            try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) { in.transferTo(out); }
        }
    }
}
