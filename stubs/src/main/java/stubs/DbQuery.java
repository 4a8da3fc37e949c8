package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.mariadb.jdbc.client.Column;
import org.mariadb.jdbc.client.result.Result;

/**
 * Stand-in for the app's database web service, dbactions/db_query.php (Globs.MYSQLAPI_HOST +
 * Globs.MYSQLAPI_ENDPOINT), called by db/MySQL, db/generali/Lockrec, PrezziListaActivity, uti0580
 * and magazzino/Gest_Mag. POST fields: action (select, insert, insert_lastid, update, delete,
 * replace), dbname, query and/or query[] (run in order), query_log (run on the general database
 * after the rest succeeded). The SQL runs as it is on that MariaDB database.
 * Reply, one row per line: first "OK|message" or "KO|message"; for a select then one row per
 * record, "field~value" pairs joined by '|' ("KO|Nessun dato!" when there is none); for
 * insert_lastid "OK|message|<new id>". Columns of a table named under an alias in the query
 * (LEFT JOIN movmag AS magazzino) come as alias.column, others by their label; blobs as base64,
 * NULL as empty, line breaks inside a value as '\r'.
 */
final class DbQuery implements HttpHandler
{
    private static final Set<String> ACTIONS = Set.of("select", "insert", "insert_lastid", "update", "delete", "replace");

    @Override
    public void handle(HttpExchange ex) throws IOException
    {
        Form form = Form.read(ex);
        Form.reply(ex, 200, run(form), form.charset);
    }

    static String run(Form form)
    {
        String action = form.get("action");
        String dbname = form.get("dbname");
        List<String> queries = new ArrayList<>();
        if (form.get("query") != null) queries.add(form.get("query"));
        queries.addAll(form.all("query[]"));

        if (action == null || !ACTIONS.contains(action)) return "KO|Azione non valida: " + action;
        if (dbname == null || !dbname.matches("\\w+")) return "KO|Nome database non valido: " + dbname;
        if (queries.isEmpty()) return "KO|Nessuna query da eseguire!";

        String reply;
        try (Connection conn = Main.connect(dbname); Statement st = conn.createStatement())
        {
            reply = null;
            int count = 0;
            for (String sql : queries)
            {
                boolean hasRows = action.equals("insert_lastid") ? st.execute(sql, Statement.RETURN_GENERATED_KEYS) : st.execute(sql);
                if (hasRows)
                    try (ResultSet rs = st.getResultSet()) { reply = rows(rs); }
                else
                    count += Math.max(st.getUpdateCount(), 0);
            }
            if (reply == null)
            {
                reply = "OK|Operazione eseguita, righe interessate: " + count;
                if (action.equals("insert_lastid"))
                    try (ResultSet keys = st.getGeneratedKeys()) { reply += "|" + (keys.next() ? keys.getString(1) : ""); }
            }
        }
        catch (SQLException e)
        {
            return "KO|" + clean(e.getMessage());
        }

        String log = form.get("query_log");
        if (log != null && !log.isEmpty() && reply.startsWith("OK"))
        {
            try (Connection conn = Main.connect(Main.DBGEN_NAME); Statement st = conn.createStatement()) { st.execute(log); }
            catch (SQLException e) { System.err.println("query_log: " + e.getMessage()); }
        }
        return reply;
    }

    private static String rows(ResultSet rs) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Column[] cols = columns(rs);
        String[] keys = new String[n];
        boolean[] binary = new boolean[n];
        for (int i = 0; i < n; i++)
        {
            keys[i] = md.getColumnLabel(i + 1);
            String alias = cols[i].getTableAlias();
            if (alias != null && !alias.isEmpty() && !alias.equals(cols[i].getTable()))
                keys[i] = alias + "." + keys[i];
            int type = md.getColumnType(i + 1);
            binary[i] = type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
        }

        StringBuilder out = new StringBuilder();
        int records = 0;
        while (rs.next())
        {
            out.append('\n');
            for (int i = 0; i < n; i++)
            {
                String value;
                if (binary[i])
                {
                    byte[] bytes = rs.getBytes(i + 1);
                    value = bytes == null ? "" : Base64.getEncoder().encodeToString(bytes);
                }
                else
                {
                    value = rs.getString(i + 1);
                    value = value == null ? "" : value.replace("\r\n", "\r").replace('\n', '\r');
                }
                if (i > 0) out.append('|');
                out.append(keys[i]).append('~').append(value);
            }
            records++;
        }
        return records == 0 ? "KO|Nessun dato!" : "OK|Record estratti: " + records + out;
    }

    // The driver's column definitions carry the table alias and the real table name apart; the
    // JDBC metadata gives only the latter.
    private static Column[] columns(ResultSet rs) throws SQLException
    {
        try
        {
            Field f = Result.class.getDeclaredField("metadataList");
            f.setAccessible(true);
            return (Column[]) f.get(rs.unwrap(Result.class));
        }
        catch (ReflectiveOperationException e)
        {
            throw new SQLException("Metadati colonne non leggibili: " + e);
        }
    }

    // the server's message, fit for the first row: no line breaks, no column separator
    static String clean(String message)
    {
        return String.valueOf(message).replaceFirst("^\\(conn=\\d+\\) ", "").replaceAll("[\\r\\n]+", " ").replace('|', '/');
    }
}
