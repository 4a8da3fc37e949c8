/*
 * Calls three HTTPS services: an OAuth token endpoint, a company lookup and an SMS sender. It
 * authenticates with Basic credentials from the params map and keeps the returned bearer token in
 * TOKEN, together with the scope it was requested for in TOKEN_SCOPE. Each public call first
 * checks that TOKEN is set and was requested for its own scope, calls getAuthentication if not,
 * and then sends the token as a Bearer header. A 401 answer, or any failure while authenticating,
 * clears TOKEN, so the next call authenticates again.
 */
package delta.it.jcometapp.utility.openapi;

import android.util.Base64;
import android.util.Log;

import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenApi {

    /**
     * Sent as the "test" field of every SMS request body built by invioSms.
     */
    public static final boolean API_TEST = false;

	private static DateFormat norm_dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static String LOG_TAG = "OPENAPI";

	/**
	 * Must hold non-empty openapi_user and openapi_apikey entries; when the map is null, the first
	 * authentication throws instead of sending a request.
	 */
	private MyHashMap params = null;
	/**
	 * Null or empty means the next public call authenticates first; it is cleared by a 401 answer,
	 * by changeParams and by any authentication failure.
	 */
	private String TOKEN = null;
	/**
	 * Set at the start of each authentication attempt, so it can name a scope while TOKEN is still
	 * null; the callers also test TOKEN, so this alone never skips authentication.
	 */
	private String TOKEN_SCOPE = null;

	/**
	 * Stores the map reference without checking it; a null or incomplete map only fails at the
	 * first authentication.
	 */
	public OpenApi(MyHashMap p_params) {
		params = p_params;
	}

	/**
	 * Also resets TOKEN, so the next call requests one with the new credentials.
	 */
	public void changeParams(MyHashMap p_params) {
		params = p_params;
		TOKEN = null;
	}

	/**
	 * Looks up an existing token for the scope with GET and, on any non-200 answer or an answer
	 * without a token, asks for a new one with POST. It returns true or throws; on failure TOKEN
	 * is reset to null.
	 */
	private boolean getAuthentication(String p_scope) throws Exception {

		HttpURLConnection conn = null;
		try {

			if (params == null)
				throw new Exception("getAuthentication() - Errore: parametri mancanti nella relativa tabella!");

			if (Globs.checkNullEmpty(p_scope))
				throw new Exception("getAuthentication() - Errore: parametro scope mancante o errato!");

			if (Globs.checkNullEmpty(params.getString("openapi_user")) == true || Globs.checkNullEmpty(params.getString("openapi_apikey")) == true)
				throw new Exception("getAuthentication() - Errore: dati di autenticazione API mancanti nella tabella dei parametri!");

			// Cleared before any request, so a failed attempt leaves no token from another scope
			// in place.
			TOKEN = null;
			TOKEN_SCOPE = p_scope;
			
			// URLEncoder turns ':' into %3A and '/' into %2F, so "GET:imprese.openapi.it/base"
			// travels as a single query value.
			String query_string = "?scope=" + URLEncoder.encode(p_scope,"UTF-8");

			URL url = new URL("https://oauth.openapi.it/token" + query_string);
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(2000);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);

			// NO_WRAP keeps the Base64 text on one line; a line break inside it would corrupt the
			// Authorization header.
			String credentials = Base64.encodeToString((params.getString("openapi_user") + ":" + params.getString("openapi_apikey")).getBytes("UTF-8"), Base64.NO_WRAP);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization", "Basic " + credentials);

			BufferedReader br = null;

			// A failure body normally comes on the error stream, so that stream is read first and
			// the input stream is the fallback; with neither available, br stays null and the body
			// is empty.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				if (conn.getErrorStream()!=null)
					br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				else if (conn.getInputStream()!=null)
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				else
					br = null;
			else {
				if (conn.getInputStream()!=null)
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				else
					br = null;
			}

			StringBuffer sb = new StringBuffer();
			String output;
			if (br != null) {
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
				br.close();
			}
			// Only a 200 answer is parsed here; any other status, including an error, drops
			// through to the POST request for a new token.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				if (Globs.checkNullEmpty(sb.toString()) == true)
					throw new Exception("Errore HTTP getAuthentication() - getToken: Risposta del server non valida!");

				try {

					JSONObject json = new JSONObject(sb.toString());

					// SUCCESS
					if (json.getBoolean("success") == false)
						throw new Exception("Errore getAuthentication() - getToken: " + json.getString("error") + " - " + json.getString("message"));
					else {

						// Data
						JSONArray json_data = json.getJSONArray("data");
						if (json_data != null) {
							// Only the first element of data is used; an empty array makes
							// getJSONObject(0) throw a JSONException, which is logged below, so
							// the code falls through to the POST.
							JSONObject json_o = json_data.getJSONObject(0);
							TOKEN = json_o.getString("token");
						}
					}
				}
				catch (JSONException je) {
					// Parse errors are only logged, which leaves TOKEN null and leads to the
					// request for a new token instead of an exception.
					Log.e(LOG_TAG, "Errore: " + je.getMessage());
				}

				// With a token the method returns here, and the finally block disconnects the GET
				// connection.
				if (Globs.checkNullEmpty(TOKEN) == false)
					return true;
			}
			{
				// No token for this scope yet: request a new one
				conn.disconnect();
				// Reached when the GET answer was not 200, carried no token, or could not be
				// parsed.
				url = new URL("https://oauth.openapi.it/token");
				conn = (HttpURLConnection) url.openConnection();

				conn.setConnectTimeout(2000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((params.getString("openapi_user") + ":" + params.getString("openapi_apikey")).getBytes("UTF-8"), Base64.NO_WRAP));

				// quote escapes the scope and adds its double quotes, so the request body stays
				// valid JSON whatever characters the scope holds.
				String param = "{\"scopes\": [" + JSONObject.quote(p_scope) + "]}";

				byte[] postData = param.getBytes(StandardCharsets.UTF_8);
				int postDataLength = postData.length;
				// The length is the number of UTF-8 bytes, not characters, so non-ASCII text still
				// matches the Content-Length header.
				conn.setFixedLengthStreamingMode(postDataLength);
				OutputStream out = conn.getOutputStream();
				out.write(postData);
				out.flush();
				out.close();

				BufferedReader reader = null;
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					reader = new BufferedReader(new InputStreamReader(conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0])));
				else
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				sb = new StringBuffer();
				String output2;
				while ((output2 = reader.readLine()) != null) {
					sb.append(output2);
				}
				reader.close();

				// The body read above goes into the message; the outer catch then clears TOKEN
				// before rethrowing.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new Exception("getAuthentication() - newToken - Errore HTTP: " + conn.getResponseCode() + " - " + conn.getResponseMessage() + " \n\nDettagli: \n\n" + sb.toString() + "\n\n");

				if (Globs.checkNullEmpty(sb.toString()) == true)
					throw new Exception("getAuthentication() - newToken - Errore HTTP: Errore lettura risposta del Server!");

				try {

					JSONObject json = new JSONObject(sb.toString());

					// SUCCESS
					if (json.getBoolean("success") == false)
						throw new Exception("Errore getAuthentication() - newToken: " + json.getString("error") + " - " + json.getString("message"));
					else {

						// Here the token is read from the top-level "token" field, while the GET
						// answer carries it inside data[0].
						TOKEN = json.getString("token");
					}
				}
				catch (JSONException je) {
					// Only logged; the method then still returns true, with TOKEN possibly left
					// null, and the caller goes on with that value.
					Log.e(LOG_TAG, "Errore: " + je.getMessage());
				}

				return true;
			}
		}
		catch (Exception ex) {
			// Every failure path ends here: TOKEN is cleared and the same exception reaches the
			// caller.
			TOKEN = null;
			throw ex;
		}
		finally {
			// By this point conn points to the last connection opened (the POST one if it was
			// reached); the GET connection was already disconnected before the POST.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// API - Imprese base
	public MyHashMap getImpreseBase(String p_cod_fiscale) throws Exception {

		// Input is checked before any network traffic, so a null or empty value costs no token
		// request.
		if (Globs.checkNullEmpty(p_cod_fiscale) == true)
			throw new Exception("Errore - parametri obbligatori mancanti (Partita IVA)");

		// TOKEN is a single value per instance, not one per scope; it is requested again when
		// it was fetched for another scope.
		if (Globs.checkNullEmpty(TOKEN) == true || !"GET:imprese.openapi.it/base".equals(TOKEN_SCOPE)) {
			if (getAuthentication("GET:imprese.openapi.it/base") == false)
				return null;
		}

		HttpURLConnection conn = null;
		try {

			MyHashMap result = null;
			
			URL url;
			// The value is form-encoded and used as one path segment; for example, a space becomes
			// '+' and a '/' becomes %2F.
			String query_param = "/" + URLEncoder.encode(p_cod_fiscale, "UTF-8");
			url = new URL("https://imprese.openapi.it/base" + query_param);
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(2000);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);

			conn.setRequestProperty("Authorization", "Bearer "+TOKEN);

			BufferedReader br = null;

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				if (conn.getErrorStream()!=null)
					br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				else if (conn.getInputStream()!=null)
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				else
					br = null;
			else {
				if (conn.getInputStream()!=null)
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				else
					br = null;
			}

			StringBuffer sb = new StringBuffer();
			String output;
			if (br != null) {
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
				br.close();
			}

			// A 200 answer with an empty body is an error; any other status goes to the else
			// branch and throws.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				if (Globs.checkNullEmpty(sb.toString()) == true)
					throw new Exception("Errore HTTP getImpreseBase(): Risposta del server non valida!");
				else System.out.println("Risposta getImpreseBase(): "+sb.toString());

				try {

					JSONObject json = new JSONObject(sb.toString());

					// SUCCESS
					if (json.getBoolean("success") == false)
						throw new Exception("Errore getImpreseBase(): " + json.getString("error") + " - " + json.getString("message"));
					else {

                        // Data
                        JSONObject json_data = json.getJSONObject("data");
                        if (json_data != null) {

                            // result is assigned before the loop, so if getString throws for some
                            // key, the map filled so far is still returned after the exception is
                            // logged.
                            result = new MyHashMap();

                            Iterator<String> iter = json_data.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                // Entries with an empty key are left out of the map.
                                if (Globs.checkNullEmpty(key) == false)
                                    result.put(key, json_data.getString(key));
                            }
                        }
					}
				}
				catch (JSONException je) {
					// A JSON error leaves result null or partly filled; it is logged and not
					// thrown.
					Log.e(LOG_TAG, "Errore: " + je.getMessage());
				}
			}
			else {
				// Only a 401 discards the token; other HTTP errors keep it for the next call.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
					TOKEN = null;
				throw new Exception("getImpreseBase() - Errore HTTP: " + conn.getResponseCode() + " - " + conn.getResponseMessage() + " \n\nDettagli: \n\n" + sb.toString() + "\n\n");
			}

			return result;
		}
		catch (Exception ex) {
			// Logged and then rethrown; the finally block still disconnects the connection.
			Log.e(LOG_TAG, "Errore: " + ex.getMessage());
			throw ex;
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// API - Servizio API Invio SMS
	public MyHashMap invioSms(String p_mittente, String p_destinatario, String p_testo, String p_schedulazione) throws Exception {

		// Sender, recipient and text are all required; the schedule argument is not checked and is
		// not used in the request below.
		if (Globs.checkNullEmpty(p_mittente) == true)
			throw new Exception("Errore - parametri obbligatori mancanti (Mittente)");
		if (Globs.checkNullEmpty(p_destinatario) == true)
			throw new Exception("Errore - parametri obbligatori mancanti (Destinatario)");
		if (Globs.checkNullEmpty(p_testo) == true)
			throw new Exception("Errore - parametri obbligatori mancanti (Testo)");

		// Requests a new TOKEN when the one held was fetched for another scope.
		if (Globs.checkNullEmpty(TOKEN) == true || !"GET:ws.messaggisms.com/messages".equals(TOKEN_SCOPE)) {
			if (getAuthentication("GET:ws.messaggisms.com/messages") == false)
				return null;
		}

		HttpURLConnection conn = null;
		try {

			MyHashMap result = null;
			
			URL url;
			url = new URL("https://ws.messaggisms.com/messages/" + Globs.DEF_STRING);
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(2000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Authorization", "Bearer "+TOKEN);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			conn.setRequestProperty("User-Agent", Globs.APP_NAME);

			// recipients is passed as an already formatted JSON list fragment
			String recipients = new JSONArray("[" + p_destinatario + "]").toString();
			String param = "{";
			// The body carries the test flag, the quoted sender and text, the parsed recipient
			// array and a fixed priority of 1.00.
			param += "\"test\": "+(API_TEST ? "true" : "false")+", \"sender\": "+JSONObject.quote(p_mittente)+", \"body\": "+JSONObject.quote(p_testo)+", \"recipients\": "+recipients+", \"priority\": 1.00";
			param += "}";

			byte[] postData = param.getBytes(StandardCharsets.UTF_8);
			int postDataLength = postData.length;
			conn.setFixedLengthStreamingMode(postDataLength);
			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.flush();
			out.close();

			BufferedReader br = null;
			
			// This service reports success as 201 Created, not 200, so the stream choice and the
			// checks below test for 201.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED)
				if (conn.getErrorStream()!=null)
					br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				else if (conn.getInputStream()!=null)
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				else
					br = null;
			else {
				if (conn.getInputStream()!=null)
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				else
					br = null;
			}

			StringBuffer sb = new StringBuffer();
			String output;
			if (br != null) {
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
				br.close();
			}

			// Any status other than 201 throws, with the body read above in the message; a 401
			// also discards the token.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
					TOKEN = null;
				throw new Exception("invioSms() - Errore HTTP: " + conn.getResponseCode() + " - " + conn.getResponseMessage() + " \n\nDettagli: \n\n" + sb.toString()+ "\n\n");
			}

			if (Globs.checkNullEmpty(sb.toString()) == true)
				throw new Exception("Errore HTTP invioSms(): Risposta del server non valida!");
			else {
				try {
					JSONObject json = new JSONObject(sb.toString());
					// The whole JSON answer becomes the result map, and the raw StringBuffer (not
					// a String) is added under the "response" key.
					result = MyHashMap.jsonToMyHashMap(json);
					if (result!=null)
						result.put("response", sb);
				}
				catch (JSONException je) {
					Log.e(LOG_TAG, "Errore: " + je.getMessage());
				}
			}

			return result;
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Errore: " + ex.getMessage());
			throw ex;
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
