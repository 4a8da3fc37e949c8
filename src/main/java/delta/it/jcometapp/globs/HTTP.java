/*
 * Sends a POST to a URL and returns the reply body as a string. Errors come back as KO, the column
 * separator and a message, so callers can parse both outcomes with the same REST separators.
 */
package delta.it.jcometapp.globs;

import android.util.Log;

import delta.it.jcometapp.db.MySQL;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTP
{
    /// definizioni per REST
    public static String REST_SEPROWS = "\n";
    public static String REST_SEPCVAL = "~";
    /**
     * Callers that split on this with String.split must quote it, since it is a regex sign.
     */
    public static String REST_SEPCOLS = "|";



    ////////////////////////////////// GET/POST
    public static String POST(String hosturl, String postvar)
    {
        URL url = null;
        HttpURLConnection conn = null;
        PrintWriter writer = null;
        BufferedReader reader = null;
        String reply = null;
        StringBuffer buffer = null;
        int utf16 = 0;

        try
        {
            url = new URL(hosturl);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting gives up after 2000 ms, which ends in the IOException branch.
            conn.setConnectTimeout(2000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // postvar is written as it stands. The writer is closed before the reply is read, so
            // the request body is complete.
            writer = new PrintWriter(conn.getOutputStream(), true);
            writer.print(postvar);
            writer.close();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), MySQL.charset));
            buffer = new StringBuffer();
            // read returns one UTF-16 unit at a time, decoded with MySQL.charset, and toChars
            // appends it unchanged.
            while ((utf16 = reader.read()) != -1)
                buffer.append(Character.toChars(utf16));
            // An empty body is reported as null, which differs from the KO string used for
            // exceptions.
            reply = (buffer.length() > 0 ? buffer.toString() : null);        // in caso di errore php/processo un null
            reader.close();
            if (conn != null) conn.disconnect();
        }
        catch (MalformedURLException e1)
        {
            Log.e("MalformedURLException", e1.getMessage());
            return "KO" + REST_SEPCOLS + e1.getMessage();
        }
        catch (FileNotFoundException e2)
        {
            // HttpURLConnection raises this when reading the body of a 404 reply, hence the fixed
            // message.
            Log.e("FileNotFoundException", e2.getMessage());
            return "KO" + REST_SEPCOLS + "Host / Endpoint non corretti o non trovati sul server!";
        }
        catch (IOException ui)
        {
            Log.e("IOException", ui.getMessage());
            return "KO" + REST_SEPCOLS + ui.getMessage();
        }
        catch (Exception excpe)
        {
            Log.e("Exception", excpe.getMessage());
            return "KO" + REST_SEPCOLS + excpe.getMessage();
        }
        finally
        {
            // Runs on every path, including the error returns, so the connection is released each
            // time.
            if (reader != null) try { reader.close(); } catch (IOException ec) { }
            if (conn != null) conn.disconnect();
        }

        return reply;
    }

}
