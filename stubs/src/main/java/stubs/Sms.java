package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SMS gateways of utility/sms/SmsAPI whose host is the setting aziconf_smshost,
 * all three under http://127.0.0.1:8090/sms (the host of the demo aziconf):
 * <ul>
 * <li>smsforn 0: API/v1.0/REST/login (Basic user:pass; "user_key;session_key"), checksession
 * (headers user_key and Session_key; "true" or "false"), status (JSON money and
 * sms:[{type N, quantity}]), sms (POST JSON message_type, message, recipient[], sender; 201
 * {result, order_id});</li>
 * <li>smsforn 1: rest/api/user (Basic; {credit, italysms}) and rest/api/sms/send (Basic, form from,
 * to, text; {transactionId, smsInserted, smsNotInserted});</li>
 * <li>smsforn 3: v2/sms/ (POST JSON origin, destination or destinations[], message; 202
 * {messages:[{id}]}), signed by the header Authorization: MAC id, ts, nonce, mac: Base64 of the
 * HMAC-SHA256, keyed with the account's password, of "ts\nnonce\nPOST\n/v2/sms/\nhost\n443\n\n",
 * where host is the gateway's address without scheme as the app signs it (the Host header and the
 * path before /v2/sms/).</li>
 * </ul>
 * Accounts and credit are the rows of sms_account (stubs/server.sql): each SMS costs
 * sms_account_price per recipient, and each accepted one is kept in sms_message as it arrived. A
 * wrong login gets 401, too little credit 402 (smsforn 1: smsNotInserted).
 */
final class Sms implements HttpHandler
{
    static final String PATH = "/sms/";

    /** smsforn 0 sessions: session_key -> user (the user_key) */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        String route = path.substring(PATH.length());
        try (Connection conn = Main.connect(Main.DBSERVER_NAME))
        {
            if (route.startsWith("API/v1.0/REST/"))
                fastweb(ex, conn, route.substring("API/v1.0/REST/".length()));
            else if (route.startsWith("rest/api/"))
                altavoce(ex, conn, route.substring("rest/api/".length()));
            else if (route.equals("v2/sms/"))
                piva(ex, conn, path.substring(0, path.length() - "/v2/sms/".length()));
            else
                reply(ex, 404, error("Risorsa inesistente: " + path));
        }
        catch (SQLException | JSONException e)
        {
            reply(ex, e instanceof JSONException ? 400 : 500, error(e.getMessage()));
        }
    }

    // ---- smsforn 0
    private void fastweb(HttpExchange ex, Connection conn, String route) throws IOException, SQLException
    {
        if (route.equals("login"))
        {
            Account acc = basic(ex, conn);
            if (acc == null) { reply(ex, 401, error("Credenziali non valide")); return; }
            String session = UUID.randomUUID().toString();
            sessions.put(session, acc.user);
            reply(ex, 200, acc.user + ";" + session);
            return;
        }
        String user = ex.getRequestHeaders().getFirst("user_key");
        String session = ex.getRequestHeaders().getFirst("Session_key");
        Account acc = user != null && session != null && user.equals(sessions.get(session)) ? Account.read(conn, user) : null;
        if (route.equals("checksession"))
            reply(ex, 200, String.valueOf(acc != null));
        else if (acc == null)
            reply(ex, 401, error("Sessione non valida"));
        else if (route.equals("status"))
            reply(ex, 200, new JSONObject().put("money", acc.money.doubleValue())
                    .put("sms", new JSONArray().put(new JSONObject().put("type", "N").put("quantity", acc.quantity()))).toString());
        else if (route.equals("sms") && ex.getRequestMethod().equals("POST"))
        {
            JSONObject req = new JSONObject(body(ex));
            List<String> to = new ArrayList<>();
            JSONArray rcpt = req.getJSONArray("recipient");
            for (int i = 0; i < rcpt.length(); i++) to.add(rcpt.getString(i));
            String order = acc.send(conn, 0, req.optString("sender"), to, req.getString("message"));
            if (order == null) reply(ex, 402, error("Credito insufficiente"));
            else reply(ex, 201, new JSONObject().put("result", "OK").put("order_id", order).toString());
        }
        else
            reply(ex, 404, error("Risorsa inesistente: " + route));
    }

    // ---- smsforn 1
    private void altavoce(HttpExchange ex, Connection conn, String route) throws IOException, SQLException
    {
        Account acc = basic(ex, conn);
        if (acc == null)
            reply(ex, 401, error("Credenziali non valide"));
        else if (route.equals("user"))
            reply(ex, 200, new JSONObject().put("credit", acc.money.doubleValue()).put("italysms", acc.quantity()).toString());
        else if (route.equals("sms/send") && ex.getRequestMethod().equals("POST"))
        {
            Form form = Form.read(ex);
            List<String> to = List.of(form.get("to") == null ? new String[0] : form.get("to").split(",", -1));
            String order = acc.send(conn, 1, form.get("from"), to, form.get("text"));
            reply(ex, 200, new JSONObject().put("transactionId", order == null ? "" : order)
                    .put("smsInserted", order == null ? 0 : to.size()).put("smsNotInserted", order == null ? to.size() : 0).toString());
        }
        else
            reply(ex, 404, error("Risorsa inesistente: " + route));
    }

    // ---- smsforn 3
    private void piva(HttpExchange ex, Connection conn, String base) throws IOException, SQLException
    {
        Map<String, String> auth = new HashMap<>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("MAC "))
        {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) auth.put(m.group(1), m.group(2));
        }
        Account acc = auth.containsKey("id") ? Account.read(conn, auth.get("id")) : null;
        long ts = auth.containsKey("ts") && auth.get("ts").matches("\\d{1,12}") ? Long.parseLong(auth.get("ts")) : 0;
        String host = ex.getRequestHeaders().getFirst("Host") + base;
        String signed = ts + "\n" + auth.get("nonce") + "\nPOST\n/v2/sms/\n" + host + "\n443\n\n";
        if (acc == null || Math.abs(System.currentTimeMillis() / 1000 - ts) > 300
                || !MessageDigest.isEqual(hmac(acc.pass, signed).getBytes(StandardCharsets.UTF_8),
                                          String.valueOf(auth.get("mac")).getBytes(StandardCharsets.UTF_8)))
        {
            reply(ex, 401, error("Firma MAC non valida"));
            return;
        }
        JSONObject req = new JSONObject(body(ex));
        List<String> to = new ArrayList<>();
        if (req.has("destinations"))
            for (int i = 0; i < req.getJSONArray("destinations").length(); i++) to.add(req.getJSONArray("destinations").getString(i));
        else
            to.add(req.getString("destination"));
        String order = acc.send(conn, 3, req.optString("origin"), to, req.getString("message"));
        if (order == null) { reply(ex, 402, error("Credito insufficiente")); return; }
        JSONArray messages = new JSONArray();
        for (int i = 0; i < to.size(); i++) messages.put(new JSONObject().put("id", order + "-" + (i + 1)).put("destination", to.get(i)));
        reply(ex, 202, new JSONObject().put("messages", messages).toString());
    }

    private static String hmac(String key, String text)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The account of a Basic Authorization header, or null when the login is wrong. */
    private static Account basic(HttpExchange ex, Connection conn) throws SQLException
    {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String userpass;
        try { userpass = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return null; }
        int colon = userpass.indexOf(':');
        if (colon < 0) return null;
        Account acc = Account.read(conn, userpass.substring(0, colon));
        return acc != null && acc.pass.equals(userpass.substring(colon + 1)) ? acc : null;
    }

    private static String body(HttpExchange ex) throws IOException
    {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String error(String message)
    {
        return new JSONObject().put("result", "KO").put("error", String.valueOf(message)).toString();
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (text.startsWith("{") ? "application/json" : "text/plain") + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** A row of sms_account. */
    private static final class Account
    {
        final String user, pass;
        final BigDecimal money, price;

        private Account(ResultSet rs) throws SQLException
        {
            user = rs.getString("sms_account_user");
            pass = rs.getString("sms_account_pass");
            money = rs.getBigDecimal("sms_account_money");
            price = rs.getBigDecimal("sms_account_price");
        }

        static Account read(Connection conn, String user) throws SQLException
        {
            try (PreparedStatement st = conn.prepareStatement("SELECT * FROM sms_account WHERE sms_account_user = ?"))
            {
                st.setString(1, user);
                try (ResultSet rs = st.executeQuery()) { return rs.next() ? new Account(rs) : null; }
            }
        }

        /** SMS the credit still pays for. */
        int quantity()
        {
            return price.signum() <= 0 ? 0 : money.divide(price, 0, RoundingMode.DOWN).intValue();
        }

        /**
         * Charges the account and keeps one sms_message row per recipient, in one transaction;
         * returns the order id, or null (nothing kept) when the credit is too little.
         */
        String send(Connection conn, int forn, String sender, List<String> to, String text) throws SQLException
        {
            BigDecimal cost = price.multiply(BigDecimal.valueOf(to.size()));
            String order = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            conn.setAutoCommit(false);
            try (PreparedStatement charge = conn.prepareStatement("UPDATE sms_account SET sms_account_money = sms_account_money - ?"
                    + " WHERE sms_account_user = ? AND sms_account_money >= ?");
                 PreparedStatement keep = conn.prepareStatement("INSERT INTO sms_message (sms_message_forn, sms_message_order,"
                    + " sms_message_user, sms_message_sender, sms_message_recipient, sms_message_text) VALUES (?, ?, ?, ?, ?, ?)"))
            {
                charge.setBigDecimal(1, cost);
                charge.setString(2, user);
                charge.setBigDecimal(3, cost);
                if (to.isEmpty() || charge.executeUpdate() == 0) { conn.rollback(); return null; }
                for (String rcpt : to)
                {
                    keep.setInt(1, forn);
                    keep.setString(2, order);
                    keep.setString(3, user);
                    keep.setString(4, sender == null ? "" : sender);
                    keep.setString(5, rcpt);
                    keep.setString(6, text == null ? "" : text);
                    keep.executeUpdate();
                }
                conn.commit();
                return order;
            }
            catch (SQLException e) { conn.rollback(); throw e; }
        }
    }
}
