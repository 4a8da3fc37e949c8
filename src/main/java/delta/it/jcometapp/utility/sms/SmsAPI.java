/*
 * Sends SMS messages and reads the remaining credit and delivery status through one of four HTTP
 * providers. The provider is the integer forn, which the constructor reads from Globs.AZICONF; the
 * constructor also adjusts the host's trailing slash to suit that provider. getCredito and
 * getStatus first run checkParams, and getCredito, invio and getStatus all run doLogin. For
 * provider 0, doLogin reuses or renews a session whose keys sit in static fields shared by every
 * instance. The other providers authenticate on each request, with Basic, MAC or OpenApi
 * credentials. invio checks the credit through getCredito, sends the message, builds a result row
 * from the reply, passes it to saveArcsms and returns the outcome text.
 */
package delta.it.jcometapp.utility.sms;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import delta.it.jcometapp.globs.Globs;
import delta.it.jcometapp.globs.MyHashMap;
import delta.it.jcometapp.utility.openapi.OpenApi;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsAPI {


    /**
     * Tag used by every Log.e call in this class.
     */
    public static String LOG_TAG = "SMSAPI";
    /**
     * Kept only so that finalize can release it; no method shown reads it.
     */
    private Context context = null;

    /**
     * Labels for quality settings 0 to 3. Their order matches the mapping invio applies to
     * quality: "LL", "L", "N", "EE".
     */
    public static String[] QUALITY_ITEMS = {"Standard","Media","Alta","Estero"};

    /**
     * Session keys from the provider 0 login reply. They are static, so one login serves every
     * SmsAPI instance until checkSession stops confirming it. Both hold Globs.DEF_STRING until the
     * first successful login.
     */
    public static String USER_KEY = Globs.DEF_STRING;
    public static String SESSION_KEY = Globs.DEF_STRING;
    /**
     * Falls back to Globs.UTENTE when the constructor receives null.
     */
    private MyHashMap utente;

    /**
     * Provider selector read from aziconf_smsforn. Values 0 to 3 pick the branches in doLogin,
     * getCredito, invio and getStatus; any other non-null value skips all provider code.
     */
    private Integer forn= null;
    private String alias= null;
    private String host= null;
    private String user= null;
    private String pass= null;
    /**
     * Read from aziconf_smsquality. invio turns it into a quality code only when the caller passes
     * null.
     */
    private Integer quality= null;


    /**
     * Account settings are loaded only when Globs.AZICONF is set; otherwise every provider field
     * stays null. The methods below call forn.equals, so they need forn to have been loaded here.
     */
    public SmsAPI(Context context,MyHashMap utente) {

        this.context = context;
        this.utente = utente;
        if(this.utente==null)
            this.utente = Globs.UTENTE;
        //carico i parametri Account SMS
        if(Globs.AZICONF!=null){
            this.forn = Globs.AZICONF.getInt("aziconf_smsforn");
            this.alias = Globs.AZICONF.getString("aziconf_smsalias");
            this.host = Globs.AZICONF.getString("aziconf_smshost");
            this.user = Globs.AZICONF.getString("aziconf_smsuser");
            this.pass = Globs.AZICONF.getString("aziconf_smspass");
            this.quality = Globs.AZICONF.getInt("aziconf_smsquality");
        }

        if(this.forn!=null) {
            if(this.forn.equals(3)) {
                if(!Globs.checkNullEmpty(this.host) && this.host.endsWith("/"))
                    this.host = this.host.substring(0,this.host.length() - 1);
            }
            else {
                if(!Globs.checkNullEmpty(this.host) && !this.host.endsWith("/"))
                    this.host = this.host.concat("/");
            }
        }
    }



    //region VERIFICA PARAMETRI DI INSTALLAZIONE
    private boolean checkParams(){
        // Only host, user and pass must be non-empty; alias and forn are not checked. When this
        // fails, getCredito and getStatus return null. invio meets the failure through
        // getCredito's null and throws its credit-check error.
        if(Globs.checkNullEmpty(this.host)) {
            return false;
        }
        if(Globs.checkNullEmpty(this.user)) {
            return false;
        }
        if(Globs.checkNullEmpty(this.pass)) {
            return false;
        }
        return true;
    }
    //endregion

    //region LOGIN SERVIZIO
    public boolean doLogin() {
        HttpURLConnection client = null;
        String return_text= Globs.DEF_STRING;
        BufferedReader broad = null;
        String[] return_values= null;
        // Only provider 0 has a login endpoint. Providers 1 and 3 send credentials with each
        // request, and provider 2 delegates to OpenApi. For every value other than 0 the method
        // returns true without any network call.
        if(this.forn.equals(0)){


            // Reuses the static keys when the server still accepts them. This matters because
            // invio reaches doLogin twice: once directly and once through getCredito.
            if(this.checkSession())
                return true;

            try {
                client = (HttpURLConnection) (new URL(this.host+"API/v1.0/REST/login")).openConnection();
                String userpass = this.user+":"+this.pass;
                // Basic credentials are the UTF-8 bytes of "user:pass", Base64 encoded with
                // NO_WRAP so the header value stays on one line.
                String basicAuth = "Basic "+ Base64.encodeToString(userpass.getBytes("UTF-8"),Base64.NO_WRAP);

                client.setRequestProperty("Authorization",basicAuth);
                client.setRequestMethod("GET");
                // The 2000 ms limit applies to opening the connection.
                client.setConnectTimeout(2000);

                if (client.getResponseCode() != HttpURLConnection.HTTP_OK) { //ERRORE HTTP
                    return_text=Globs.DEF_STRING;
                    // The error body is read only to put it in the log line before the method
                    // returns false.
                    broad = new BufferedReader(new InputStreamReader(client.getErrorStream(), "UTF-8"));
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    Log.e(LOG_TAG,"HTTP error code: " +  client.getResponseCode()  + " - Message: "+return_text);
                    return false;
                }
                else{ //Risposta in formato user_key;session_key
                    broad = new BufferedReader(new InputStreamReader((client.getInputStream())));
                    return_text = Globs.DEF_STRING;
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    // The reply is expected as "user_key;session_key". For example, "abc;xyz" sets
                    // USER_KEY "abc" and SESSION_KEY "xyz", and any parts after the second are
                    // ignored. A reply without ";" gives one element, so the login fails and the
                    // previous keys stay in place.
                    return_values=return_text.split(";");
                    if(return_values==null || return_values.length<2){
                        return false;
                    }
                    USER_KEY=return_values[0];
                    SESSION_KEY=return_values[1];
                }
            }
            catch(Exception ex){
                // Any connection or read failure counts as a failed login; the finally block still
                // disconnects.
                Log.e(LOG_TAG,"Errore: "+ex.getMessage());
                return false;
            }
            finally{
                if(client!=null)
                    client.disconnect();
            }
        }
        else if(this.forn.equals(1)){
            //Non implementato
        }
        else if(this.forn.equals(3)){
        }
        // Reached after a successful provider 0 login and for every other provider value.
        return true;
    }
    /**
     * Returns false with no request when either key is empty, so the first doLogin always performs
     * a full login. Otherwise it sends both keys as headers to checksession.
     */
    private boolean checkSession() {
        HttpURLConnection client = null;
        String return_text= Globs.DEF_STRING;
        BufferedReader broad = null;

        if(Globs.checkNullEmpty(USER_KEY) || Globs.checkNullEmpty(SESSION_KEY))
            return false;

        try {
            client = (HttpURLConnection) (new URL(this.host+"API/v1.0/REST/checksession")).openConnection();

            client.setRequestProperty("user_key",USER_KEY);
            client.setRequestProperty("Session_key",SESSION_KEY);
            client.setRequestMethod("GET");
            client.setConnectTimeout(2000);

            if (client.getResponseCode() != HttpURLConnection.HTTP_OK) { //ERRORE HTTP
                return_text=Globs.DEF_STRING;
                broad = new BufferedReader(new InputStreamReader(client.getErrorStream(), "UTF-8"));
                String output;
                while ((output = broad.readLine()) != null) {
                    return_text += output;
                }
                Log.e(LOG_TAG,"HTTP error code: " +  client.getResponseCode()  + " - Message: "+return_text);
                return false;
            }
            else {
                broad = new BufferedReader(new InputStreamReader((client.getInputStream())));
                return_text = Globs.DEF_STRING;
                String output;
                while ((output = broad.readLine()) != null) {
                    return_text += output;
                }

                // Body lines are joined without separators, so a reply of "true" plus a trailing
                // newline still matches; any other text means the session has expired.
                if(return_text.equalsIgnoreCase("true"))
                    return true;
                else
                    return false;
            }
        }
        catch(Exception ex){
            Log.e(LOG_TAG,"Errore: "+ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        finally{
            if(client!=null)
                client.disconnect();
        }
    }
    //endregion

    //region CONTROLLO CREDITO
    public MyHashMap getCredito() throws Exception {

        // Returns a map holding "money" (double) and "quantity" (int), or null. A checkParams
        // failure returns null before any login, while a login failure throws.
        if(!checkParams())
            return null;
        if(!doLogin()){
            throw new Exception("getCredito() -  Errore nella procedura di Login al servizio SMS!");
        }
        MyHashMap ret_row=null;

        //STATUS RESPONSE
        String return_text= Globs.DEF_STRING;
        BufferedReader broad = null;

        //region FASTWEB
        if(this.forn.equals(0)){

            HttpURLConnection client = null;
            try{
                // The code below reads "money" and the "sms" array from the reply to this query.
                client = (HttpURLConnection) (new URL(this.host+"API/v1.0/REST/status"+"?getMoney=TRUE&typeAliases=TRUE")).openConnection();

                client.setRequestProperty("user_key",USER_KEY);
                client.setRequestProperty("Session_key",SESSION_KEY);
                client.setRequestMethod("GET");
                client.setConnectTimeout(2000);

                if (client.getResponseCode() != HttpURLConnection.HTTP_OK) { //ERRORE HTTP
                    return_text=Globs.DEF_STRING;
                    broad = new BufferedReader(new InputStreamReader(client.getErrorStream(), "UTF-8"));
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    Log.e(LOG_TAG,"HTTP error code: " +  client.getResponseCode()  + " - Message: "+return_text);
                    // This exception is thrown inside the try. The catch below therefore logs it
                    // again and rethrows it with a second "getCredito() -" prefix.
                    throw new Exception("getCredito() -  HTTP error code: " +  client.getResponseCode()  + " - Message: "+return_text);
                }
                else { //Restituisce un Json
                    broad = new BufferedReader(new InputStreamReader((client.getInputStream())));
                    return_text = Globs.DEF_STRING;
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }

                    JSONObject mJson = null;

                    try {
                        mJson = new JSONObject(return_text);
                        ret_row= new MyHashMap();
                        ret_row.put("money",Globs.chartodouble(mJson.getString("money")));
                        JSONArray mArray = mJson.getJSONArray("sms");
                        // Quantity comes only from the first "sms" entry whose type is "N", the
                        // same message_type invio sends for provider 0. If no entry matches, the
                        // row holds only "money".
                        for(int i=0;i<mArray.length();i++){
                            if(mArray.getJSONObject(i).getString("type").equals("N")){
                                ret_row.put("quantity",Globs.chartoint(mArray.getJSONObject(i).getString("quantity")));
                                break;
                            }
                        }

                    }
                    catch (JSONException e) {
                        Log.e(LOG_TAG,"Errore: " + e.getMessage());
                        // Malformed JSON or a missing key returns null instead of throwing; invio
                        // then reports a failed credit check.
                        return null;
                    }
                }
            }
            catch(Exception ex){
                Log.e(LOG_TAG,"Errore: "+ex.getMessage());
                throw new Exception("getCredito() -  Errore: "+ex.getMessage());
            }
            finally{
                if(client!=null)
                    client.disconnect();
            }

        }
        //endregion
        else if(this.forn.equals(1)){
            //region ALTAVOCE
            HttpURLConnection client = null;

            try{
                client = (HttpURLConnection) (new URL(this.host+"rest/api/user")).openConnection();
                String userpass = this.user+":"+this.pass;
                String basicAuth = "Basic "+ Base64.encodeToString(userpass.getBytes("UTF-8"),Base64.NO_WRAP);

                client.setRequestProperty("Authorization",basicAuth);
                client.setRequestProperty("Accept","application/json");
                client.setRequestMethod("GET");
                client.setConnectTimeout(2000);

                if (client.getResponseCode() != HttpURLConnection.HTTP_OK) { //ERRORE HTTP
                    return_text=Globs.DEF_STRING;
                    broad = new BufferedReader(new InputStreamReader(client.getErrorStream(), "UTF-8"));
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    Log.e(LOG_TAG,"HTTP error code: " +  client.getResponseCode()  + " - Message: "+return_text);
                    throw new Exception("getCredito() -  HTTP error code: " +  client.getResponseCode()  + " - Message: "+return_text);
                }
                else { //Restituisce un Json
                    broad = new BufferedReader(new InputStreamReader((client.getInputStream())));
                    return_text = Globs.DEF_STRING;
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    JSONObject mJson = null;

                    try {
                        mJson = new JSONObject(return_text);
                        ret_row= new MyHashMap();
                        // Provider 1 replies with the amount under "credit" and the message count
                        // under "italysms".
                        ret_row.put("money",Globs.chartodouble(mJson.getString("credit")));
                        ret_row.put("quantity",Globs.chartoint(mJson.getString("italysms")));

                    }
                    catch (JSONException e) {
                        Log.e(LOG_TAG,"Errore: " + e.getMessage());
                        // Unlike provider 0, a JSON error here throws, and the outer catch wraps
                        // it once more.
                        throw new Exception("getCredito() - Errore: " + e.getMessage());
                    }
                }

            }
            catch(Exception ex){
                Log.e(LOG_TAG,"Errore: "+ex.getMessage());
                ex.printStackTrace();
                throw new Exception("getCredito() - Errore: "+ex.getMessage());
            }
            finally{
                if(client!=null)
                    client.disconnect();
            }
            //endregion
        }
        else if(this.forn.equals(2)){
            //OPENAPI

            ret_row= new MyHashMap();
            // Providers 2 and 3 make no credit request. They always get -1 for both money and
            // quantity, so invio's null check passes.
            ret_row.put("money",Double.parseDouble("-1"));
            ret_row.put("quantity",Integer.parseInt("-1"));


        }
        else if(this.forn.equals(3)){

            ret_row= new MyHashMap();
            ret_row.put("money",Double.parseDouble("-1"));
            ret_row.put("quantity",Integer.parseInt("-1"));

        }
        // For a forn outside 0 to 3, ret_row stays null.
        return ret_row;
    }
    //endregion

    //region INVIO SMS
    public String invio(String destinatari,String testo,String mqualita) throws Exception{

        // Returns the outcome text stored under arcsms_esito, either "OK" or a "KO - ..." message.
        // Returns null when a provider's reply yields no row. Validation, HTTP and parsing
        // failures are thrown with an "invioSMS() -" prefix.
        MyHashMap invio_row=null;
        MyHashMap credito=null;

        if(!doLogin()){
            throw new Exception("invioSMS() - Errore nella procedura di Login al servizio SMS!");
        }

        // The credit check runs before every send. For provider 0, getCredito's own doLogin is
        // answered by checkSession.
        credito = getCredito();
        // A null row means missing settings or an unreadable credit reply. A quantity equal to
        // Globs.DEF_INT is treated as no credit.
        if(credito==null) {
            throw new Exception("invioSMS() - Errore controllo credito residuo!");
        }
        else if(credito.getInt("quantity").equals(Globs.DEF_INT))
            throw new Exception("invioSMS() - Errore, Credito insufficiente!");

        // For example, quality 2 gives "N". Any value outside 0 to 3 leaves mqualita null, and the
        // row stores that null as is.
        if(mqualita==null){
            if(this.quality.equals(0))
                mqualita="LL";
            else if(this.quality.equals(1))
                mqualita="L";
            else if(this.quality.equals(2))
                mqualita="N";
            else if(this.quality.equals(3))
                mqualita="EE";
        }
        //region FASTWEB
        if(this.forn.equals(0)) {
            // The 918-character limit is checked on the raw text, before escaping. The same check
            // appears for providers 1, 2 and 3.
            if (testo.length() > 918)
                throw new Exception("invioSMS() - Errore, Il testo del messaggio non può superare i 918 caratteri!");

            if (destinatari.contains(",")) {
                // A positive limit keeps trailing empty strings, so "a,b," counts as 3 recipients
                // against the 140 limit.
                int count = destinatari.split(",",Integer.MAX_VALUE).length;
                if (count > 140)
                    throw new Exception("invioSMS() - Errore, Non sono ammessi più di 140 destinatari per singola spedizione!");
                else {
                    // A recipient list that already contains a double quote is treated as quoted
                    // and left unchanged.
                    if ( !destinatari.contains("\"")) {
                        String dd = destinatari;
                        // Each field is wrapped in quotes, with commas between them and none after
                        // the last. For example, 3331,3332 becomes "3331","3332", ready to sit
                        // inside the JSON array built below.
                        String[] array = destinatari.split(",",-2);
                        for (int i = 0; i < array.length; i++) {

                            if(i==0)
                                dd= Globs.DEF_STRING;

                            if(i<array.length-1) {//se non è l'ultimo elemento inserisco la "virgola"
                                dd += "\"" + array[i] + "\",";
                            }
                            else{
                                dd += "\"" + array[i] + "\"";
                            }
                        }
                        destinatari=dd;
                    }
                }
            }
            else {
                // A single recipient is simply wrapped in quotes.
                if (!destinatari.contains("\""))
                destinatari = "\"" + destinatari + "\"";
            }

            /*DA QUI PROCEDO CON L'INVIO */
            testo = testo.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\b", "\\b")
                    .replace("\f", "\\f")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");
            // The escaping above doubles backslashes first, so the backslashes it then adds before
            // quotes and control characters are not doubled again; for example a"b becomes a\"b.
            // The body is built by concatenation, so only the text is escaped, while alias and
            // recipients go in as they are.
            String data = "{";
            data += "    \"message_type\": \"N\", ";
            data += "    \"message\": \"" + testo + "\", ";
            data += "    \"recipient\": [" + destinatari + "],";
            data += "    \"sender\": \"" + this.alias + "\"";
            data += "}";

            HttpURLConnection client = null;
            String return_text = Globs.DEF_STRING;
            BufferedReader broad = null;

            try {
                client = (HttpURLConnection) (new URL(this.host + "API/v1.0/REST/sms")).openConnection();

                client.setRequestProperty("user_key", USER_KEY);
                client.setRequestProperty("Session_key", SESSION_KEY);
                client.setRequestMethod("POST");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("Content-type", "application/json");


                client.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(client.getOutputStream());
                // getBytes() without an argument encodes with the platform default charset.
                wr.write(data.getBytes());
                wr.flush();

                // Provider 0 confirms a new message with 201. Any other code is read from the
                // error stream and thrown, and the catch below wraps it again.
                if (client.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                    return_text = Globs.DEF_STRING;
                    broad = new BufferedReader(new InputStreamReader(client.getErrorStream(), "UTF-8"));
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    Log.e(LOG_TAG,"Proc: invioSMS() - HTTP error code: "+ client.getResponseCode() + " - Message: "+return_text);
                    throw new Exception("invioSMS() - HTTP error code: "+ client.getResponseCode() + " - Message: "+return_text);
                }
                else {

                    //STATUS RESPONSE
                    return_text = Globs.DEF_STRING;
                    broad = new BufferedReader(new InputStreamReader((client.getInputStream())));
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }


                    // An empty 201 body skips the row and falls through to the end of the method,
                    // which then returns null.
                    if(!Globs.checkNullEmpty(return_text)){ //ESITO SPEDIZIONE
                        invio_row=new MyHashMap();

                        invio_row.put("user",this.user);
                        invio_row.put("pass",this.pass);
                        // Stores the recipients with the quotes removed, so "3331","3332" becomes
                        // 3331,3332.
                        invio_row.put("rcpt", destinatari.replaceAll("\"", Globs.DEF_STRING));
                        invio_row.put("data",testo);
                        invio_row.put("sender",this.alias);
                        invio_row.put("qty",mqualita);
                        invio_row.put("operation","TEXT");
                        // The 160-character test runs on the escaped text, so each escaped quote
                        // or newline counts as two characters.
                        if(testo.length()>160)
                            invio_row.put("operation","MULTITEXT");

                        try {

                            JSONObject mJson = new JSONObject(return_text);
                            invio_row.put("arcsms_esito",mJson.getString("result"));
                            // order_id is kept only when result is "OK" (any case). Otherwise the
                            // outcome is whatever text result holds.
                            if(mJson.getString("result").equalsIgnoreCase("OK"))
                                invio_row.put("arcsms_idsped",mJson.getString("order_id"));

                        } catch (JSONException e) {
                            Log.e(LOG_TAG,"Errore: " + e.getMessage());
                            throw new Exception("invioSMS() - Errore: " + e.getMessage());
                        }

                        // The boolean from saveArcsms is ignored; the outcome text is returned
                        // either way.
                        this.saveArcsms(invio_row);
                        return invio_row.getString("arcsms_esito");

                    }

                }


            } catch (Exception ex) {
                Log.e(LOG_TAG,"Errore: " + ex.getMessage());
                ex.printStackTrace();
                throw new Exception("invioSMS() - Errore: " + ex.getMessage());
            }
            finally {
                if(client!=null)
                    client.disconnect();
            }
        }
        //endregion
        //region ALTAVOCE
        else if(this.forn.equals(1)){
            if (testo.length() > 918)
                throw new Exception("invioSMS() - Errore: Il testo del messaggio non può superare i 918 caratteri!");

            // qdest only selects between the single-recipient and the several-recipient failure
            // message.
            int qdest = 1;

            if (destinatari.contains(",")) {
                // Provider 1 takes recipients unquoted, as one comma-separated form field. Limit
                // -1 keeps trailing empty fields in the count.
                String[] arr = destinatari.split(",",-1);
                if (arr.length > 140)
                    throw new Exception("invioSMS() - Errore: Non sono ammessi più di 140 destinatari per singola spedizione!");
                qdest = arr.length;
            }


            // Escaping follows the same order as forn 0, backslash first. The form body carries
            // the text as given, so a newline is sent as a newline.
            String testoForm = testo;
            testo = testo.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\b", "\\b")
                    .replace("\f", "\\f")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");
            String data = "";
            // URLEncoder gives application/x-www-form-urlencoded encoding, matching the
            // Content-Type set below.
            data="from="+URLEncoder.encode(this.alias, "UTF-8");
            data+="&to="+URLEncoder.encode(destinatari,"UTF-8");
            data+="&text="+URLEncoder.encode(testoForm,"UTF-8");

            HttpURLConnection client = null;
            String return_text = Globs.DEF_STRING;
            BufferedReader broad = null;

            try {
                client = (HttpURLConnection) (new URL(this.host + "rest/api/sms/send")).openConnection();
                String userpass = this.user+":"+this.pass;
                String basicAuth = "Basic "+ Base64.encodeToString(userpass.getBytes("UTF-8"),Base64.NO_WRAP);

                client.setRequestProperty("Authorization",basicAuth);
                client.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                client.setRequestProperty("Accept","application/json");
                client.setRequestMethod("POST");
                client.setConnectTimeout(2000);

                client.setDoOutput(true);

                byte[] postData = data.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;

                // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count and
                // streams the body instead of buffering it. It must be set before getOutputStream,
                // and exactly postDataLength bytes must then be written.
                client.setFixedLengthStreamingMode(postDataLength);

                // try-with-resources closes the stream as well, so the explicit close inside it is
                // just an earlier close.
                try(DataOutputStream wr = new DataOutputStream( client.getOutputStream())) {

                    wr.write(postData);

                    wr.flush();

                    wr.close();
                }

                // Provider 1 answers 200 on success.
                if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return_text = Globs.DEF_STRING;
                    broad = new BufferedReader(new InputStreamReader(client.getErrorStream(), "UTF-8"));
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    Log.e(LOG_TAG,"Proc: invioSMS() - HTTP error code: "+ client.getResponseCode() + " - Message: "+return_text);
                    throw new Exception("invioSMS() -  HTTP error code: "+ client.getResponseCode() + " - Message: "+return_text);
                }
                else {

                    //STATUS RESPONSE
                    return_text = Globs.DEF_STRING;
                    broad = new BufferedReader(new InputStreamReader((client.getInputStream())));
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    if(!Globs.checkNullEmpty(return_text)){ //ESITO SPEDIZIONE
                        invio_row=new MyHashMap();

                        invio_row.put("rcpt", destinatari);
                        // The row stores the escaped text, while the form carried testoForm
                        // unescaped.
                        invio_row.put("data",testo);
                        invio_row.put("sender",this.alias);
                        invio_row.put("qty",mqualita);
                        invio_row.put("operation","TEXT");
                        if(testo.length()>160)
                            invio_row.put("operation","MULTITEXT");

                        try {

                            JSONObject mJson = new JSONObject(return_text);
                            invio_row.put("arcsms_idsped",mJson.getString("transactionId"));
                            int smsInserted = Globs.chartoint(mJson.getString("smsInserted"));
                            int smsNotInserted = Globs.chartoint(mJson.getString("smsNotInserted"));
                            // For example, smsInserted 3 with smsNotInserted 0 gives "OK". With 2
                            // and 1 and qdest 3, it gives the "Spediti: 2 - Errori: 1" message.
                            // With 0 and 0 it counts as a failure.
                            if(smsInserted>0 && smsNotInserted==0){
                                invio_row.put("arcsms_esito", "OK");
                            }
                            else {
                                if(qdest==1)
                                    invio_row.put("arcsms_esito", "KO - Errore spedizione SMS, " +
                                        "controllare lo stato dell' invio nel portale di gestione SMS.");
                                else
                                    invio_row.put("arcsms_esito", "KO - Alcuni SMS potrebbero non essere stati spediti (Spediti: "+smsInserted+" - Errori: "+smsNotInserted+"), " +
                                        "controllare lo stato degli invii nel portale di gestione SMS.");
                            }

                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Errore: " + e.getMessage());
                            // A JSON error returns null without saving a row and without throwing.
                            return null;
                        }

                        this.saveArcsms(invio_row);
                        return invio_row.getString("arcsms_esito");

                    }

                }


            } catch (Exception ex) {
                Log.e(LOG_TAG, "Errore: " + ex.getMessage());
                ex.printStackTrace();
                throw new Exception("invioSMS() -  Errore: " + ex.getMessage());
            }
            finally {
                if(client!=null)
                    client.disconnect();
            }
        }
        //endregion
        //region OPENAPI
        else if(this.forn.equals(2)) {

            // Unlike the other branches, the length and recipient checks sit inside the try, so
            // their exceptions are rewrapped with a second prefix.
            try {

                if (testo.length() > 918)
                    throw new Exception("invioSMS() - Errore, Il testo del messaggio non può superare i 918 caratteri!");

                if (destinatari.contains(",")) {
                    int count = destinatari.split(",", Integer.MAX_VALUE).length;
                    if (count > 140)
                        throw new Exception("invioSMS() - Errore, Non sono ammessi più di 140 destinatari per singola spedizione!");
                    else {
                        if (!destinatari.contains("\"")) {
                            String dd = destinatari;
                            String[] array = destinatari.split(",", -2);
                            for (int i = 0; i < array.length; i++) {

                                if (i == 0)
                                    dd = Globs.DEF_STRING;

                                if (i < array.length - 1) {//se non è l'ultimo elemento inserisco la "virgola"
                                    dd += "\"" + array[i] + "\",";
                                } else {
                                    dd += "\"" + array[i] + "\"";
                                }
                            }
                            destinatari = dd;
                        }
                    }
                } else {
                    if (!destinatari.contains("\""))
                        destinatari = "\"" + destinatari + "\"";
                }

                /*DA QUI PROCEDO CON L'INVIO */

                String testoApi = testo;
                testo = testo.replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\b", "\\b")
                        .replace("\f", "\\f")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r")
                        .replace("\t", "\\t");
                // OpenApi authenticates with the aziconf_openapi_user and aziconf_openapi_apikey
                // settings, not with the user and pass fields.
                MyHashMap openApiAuth = new MyHashMap();

                openApiAuth.put("openapi_user",Globs.AZICONF.getString("aziconf_openapi_user"));
                openApiAuth.put("openapi_apikey",Globs.AZICONF.getString("aziconf_openapi_apikey"));

                OpenApi openapi = new OpenApi(openApiAuth);
                // The sender is read from the same AZICONF key that filled this.alias. Recipients
                // are passed in the quoted form built above, the text as given: invioSms quotes it.
                MyHashMap mret = openapi.invioSms(Globs.AZICONF.getString("aziconf_smsalias"),destinatari,testoApi,mqualita);

                // A null reply leaves invio_row null, and the method returns null at its end.
                if(mret!=null){

                    invio_row = new MyHashMap();
                    invio_row.put("rcpt", destinatari);
                    invio_row.put("data", testo);
                    invio_row.put("sender", this.alias);
                    invio_row.put("qty", mqualita);
                    invio_row.put("operation", "TEXT");
                    if (testo.length() > 160)
                        invio_row.put("operation", "MULTITEXT");

                    // Only a "success" value of "false" (any case) counts as a failure. Any other
                    // value is recorded as "OK".
                    if(mret.getString("success").equalsIgnoreCase("false")){
                        invio_row.put("arcsms_esito", "KO - Errore spedizione SMS, " +
                                "controllare lo stato dell' invio nel portale di gestione SMS.");
                        invio_row.put("arcsms_idsped",mret.getString("trace"));

                    }
                    else{
                        invio_row.put("arcsms_esito", "OK");
                        // The id may arrive as a single map or as a list. For a list only the
                        // first element's id is kept, and an empty list leaves arcsms_idsped
                        // unset.
                        if(mret.get("data")!=null){
                            if(mret.get("data") instanceof MyHashMap){
                                invio_row.put("arcsms_idsped",mret.getMyHashMap("data").getString("id"));
                            }
                            else if(mret.get("data") instanceof ArrayList){
                                ArrayList<MyHashMap> ldata = (ArrayList<MyHashMap>) mret.getArrayList("data");
                                if(ldata!=null && ldata.size()>0){
                                    invio_row.put("arcsms_idsped",ldata.get(0).getString("id"));
                                }
                            }
                        }
                    }

                    // There is no return here. The branch falls through to the end of the method,
                    // which returns arcsms_esito.
                    this.saveArcsms(invio_row);
                }

            } catch (Exception ex) {
                Log.e(LOG_TAG,"Errore: " + ex.getMessage());
                ex.printStackTrace();
                throw new Exception("invioSMS() -  Errore: " + ex.getMessage());
            }
        }
        //endregion
        //region PIVA
        else if(this.forn.equals(3)) {

            if (testo.length() > 918)
                throw new Exception("invioSMS() - Errore, Il testo del messaggio non può superare i 918 caratteri!");


            // Quoting works as for provider 0, but the result then becomes a JSON field. For
            // example, 3331,3332 becomes "destinations": ["3331","3332"], and 3331 alone becomes
            // "destination": "3331".
            if (destinatari.contains(",")) {
                int count = destinatari.split(",", Integer.MAX_VALUE).length;
                if (count > 140)
                    throw new Exception("invioSMS() - Errore, Non sono ammessi più di 140 destinatari per singola spedizione!");
                else {
                    if (!destinatari.contains("\"")) {
                        String dd = destinatari;
                        String[] array = destinatari.split(",", -2);
                        for (int i = 0; i < array.length; i++) {

                            if (i == 0)
                                dd = Globs.DEF_STRING;

                            if (i < array.length - 1) {//se non è l'ultimo elemento inserisco la "virgola"
                                dd += "\"" + array[i] + "\",";
                            } else {
                                dd += "\"" + array[i] + "\"";
                            }
                        }
                        destinatari = dd;
                    }
                    // The destinations field is built even when the caller passed recipients that
                    // were already quoted.
                    destinatari = "\"destinations\": [" + destinatari + "]";
                }
            } else {

                if (!destinatari.contains("\""))
                    destinatari = "\"destination\": \"" + destinatari + "\"";
                else
                    destinatari = "\"destination\": " + destinatari;
            }
            //Eliminare eventuale "+" nel numero di tel. destinatario.
            if(destinatari.contains("+")){
                // Removes every "+" in the built fragment, so "+393331" is sent as "393331".
                destinatari = destinatari.replace("+","");
            }
            testo = testo.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\b", "\\b")
                    .replace("\f", "\\f")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");

            //AUTENTICAZIONE
            String ts = String.valueOf(new Date().getTime() / 1000);
            // The nonce is random for every request, so it does not repeat within the same
            // second.
            String nonce = Globs.APP_NAME+java.util.UUID.randomUUID().toString();
            String host = this.host;
            if(host.startsWith("http://"))
                host=host.replace("http://","");
            else if(host.startsWith("https://"))
                host=host.replace("https://","");

            // The signed string holds timestamp, nonce, method, path, host and port 443 on
            // separate lines, then an empty line and a final newline. Method and path must match
            // the request below, so changing the URL path means changing this line too. The port
            // stays 443 whatever the scheme.
            String base = ts+"\n" +nonce+"\n"+ "POST"+ "\n"+ "/v2/sms/" + "\n"+ host + "\n443" + "\n"+ "\n";

            String mac = Globs.DEF_STRING;

            Mac sha256_HMAC = null;
            try {

                sha256_HMAC = Mac.getInstance("HmacSHA256");
                // HMAC-SHA256 is keyed with the UTF-8 bytes of pass, and its result is Base64
                // encoded into mac.
                SecretKeySpec secret_key = new SecretKeySpec(this.pass.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
                sha256_HMAC.init(secret_key);
                // Compute mac in a base64 string
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // java.util.Base64 exists from API 26 (O). Both branches produce standard
                    // Base64 without line breaks.
                    mac = java.util.Base64.getEncoder().encodeToString(sha256_HMAC.doFinal(base.getBytes(StandardCharsets.UTF_8)));
                } else {
                    mac = Base64.encodeToString(sha256_HMAC.doFinal(base.getBytes(StandardCharsets.UTF_8)),Base64.NO_WRAP);
                }
            } catch (Exception te) {
                Log.e(LOG_TAG,"Errore: " + te.getMessage());
                // A failure to build the MAC stops the send before any connection is opened.
                throw new Exception("invioSMS() - Errore: " + te.getMessage());
            }

            HttpURLConnection client = null;

            try {
                // The host has no trailing slash here, so the request path is exactly the
                // "/v2/sms/" that was signed.
                client = (HttpURLConnection) (new URL(this.host + "/v2/sms/")).openConnection();
                client.setRequestMethod("POST");
                client.setConnectTimeout(2000);
                client.setDoOutput(true);
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("Content-type", "application/json");
                // The header carries user as id, plus the timestamp, nonce and mac, each in
                // quotes. The server can then rebuild the signed string from the same values.
                client.setRequestProperty("Authorization", "MAC id=\""+this.user+"\", ts=\""+ts+"\", nonce=\""+nonce+"\", mac=\""+mac+"\"");

                String data="{";
                data+="\"origin\": \""+this.alias+"\",";
                data+=destinatari+",";
                // As for provider 0, only the message text is escaped; origin and recipients are
                // inserted as built.
                data+="\"message\": \""+testo+"\"";
                data+="}";


                DataOutputStream wr = new DataOutputStream(client.getOutputStream());
                wr.write(data.getBytes(StandardCharsets.UTF_8));
                wr.flush();

                BufferedReader in = null;
                // Both 200 and 202 count as success. For other codes the error stream is read if
                // present, otherwise the input stream, so the body can go into the exception text.
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK || client.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {

                    //STATUS RESPONSE
                    if(client.getInputStream()!=null) {
                        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    }
                }
                else{
                    if(client.getErrorStream()!=null) {
                        in = new BufferedReader(new InputStreamReader(client.getErrorStream()));
                    }
                    else if(client.getInputStream()!=null) {
                        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    }
                }

                // Lines are appended without separators. res stays empty when no stream is
                // available.
                StringBuffer res = new StringBuffer();
                if(in!=null) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        res.append(inputLine);
                    }
                    in.close();
                }
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK || client.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {

                    // A success status with an empty body is thrown as an invalid reply, and the
                    // catch below rewraps it.
                    if(Globs.checkNullEmpty(res.toString()))
                        throw new Exception("Errore HTTP invioSMS(): Risposta del server non valida!");

                    if(Globs.checkNullEmpty(res.toString()))
                        return null;
                    invio_row=new MyHashMap();
                    invio_row.put("rcpt", destinatari);
                    invio_row.put("data", testo);
                    invio_row.put("sender", this.alias);
                    invio_row.put("qty", mqualita);
                    invio_row.put("operation", "TEXT");
                    if (testo.length() > 160)
                        invio_row.put("operation", "MULTITEXT");

                    try {

                        JSONObject mJson = new JSONObject(res.toString());
                        JSONArray mMessages=mJson.getJSONArray("messages");

                        // Only the first entry of "messages" is checked. Its "id" becomes
                        // arcsms_idsped and the outcome "OK"; an empty array leads to the KO text
                        // below.
                        if(mMessages!=null && mMessages.length()>0) {
                            JSONObject mSMS=(JSONObject)mMessages.get(0);
                            if(mSMS!=null){
                                invio_row.put("arcsms_idsped", mSMS.getString("id"));
                                invio_row.put("arcsms_esito", "OK");
                            }
                        }
                        // Guarantees an outcome: a missing or non-"OK" value is replaced by the KO
                        // message.
                        if (!invio_row.containsKey("arcsms_esito") || Globs.checkNullEmpty(invio_row.getString("arcsms_esito")) || !invio_row.getString("arcsms_esito").equalsIgnoreCase("OK"))
                            invio_row.put("arcsms_esito",  "KO - Errore spedizione SMS, " +
                                    "controllare lo stato dell' invio nel portale di gestione SMS.");

                    } catch (JSONException e) {
                        invio_row.put("arcsms_esito", "KO - Errore spedizione SMS, " +
                                "controllare lo stato dell' invio nel portale di gestione SMS.");
                        Log.e(LOG_TAG,"Errore: " + e.getMessage());
                        // After a JSON error the KO text is put in the row, but the method returns
                        // null without saving it.
                        return null;
                    }

                    this.saveArcsms(invio_row);
                    return invio_row.getString("arcsms_esito");
                }
                else {
                    // For a failure status, the exception carries the code, the status message and
                    // the body. The catch below logs it and rewraps it.
                    throw new Exception("invioSMS() - Errore HTTP: "+ client.getResponseCode() +" - "+client.getResponseMessage()+" " +
                            "\n\nDettagli: \n\n"+res.toString()+"\n\n");
                }


            } catch (Exception ex) {
                Log.e(LOG_TAG,"Errore: " + ex.getMessage());
                throw new Exception("invioSMS() - Errore: " + ex.getMessage());
            }
            finally {
                if(client!=null)
                    client.disconnect();
            }
        }
        //endregion


        if(invio_row==null)
            return null;


        // Only provider 2 reaches this line with a row. Providers 0 and 1 return inside their
        // branches and arrive here only after an empty reply, when the check above returns null.
        return invio_row.getString("arcsms_esito");
    }

    //endregion

    //region STATUS SMS DA API SENZA SALVATAGGIO DEI DATI
    public ArrayList<String> getStatus(String osms_id) throws Exception {

        // Returns one text line per recipient for a provider 0 message id. Returns null when
        // settings are missing, the reply is not 200, the JSON is malformed, or the provider is 1,
        // 2 or 3.
        if(!checkParams())
            return null;
        if(!doLogin()){
            throw new Exception("getStatus() - Errore: nella procedura di Login al servizio SMS!");
        }


        String return_text= Globs.DEF_STRING;
        BufferedReader broad = null;
        ArrayList<String> ste_return=null;

        //region FASTWEB
        if(this.forn.equals(0)) {

            HttpURLConnection client = null;
            try {
                // osms_id is appended to the path exactly as given.
                client = (HttpURLConnection) (new URL(this.host + "API/v1.0/REST/sms/" + osms_id)).openConnection();

                client.setRequestProperty("user_key",USER_KEY);
                client.setRequestProperty("Session_key",SESSION_KEY);
                client.setRequestMethod("GET");

                if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return_text=Globs.DEF_STRING;
                    broad = new BufferedReader(new InputStreamReader(client.getErrorStream(), "UTF-8"));
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    Log.e(LOG_TAG,"Proc: getStatus() - HTTP error code: "+ client.getResponseCode() + " - Message: "+return_text);
                    return null;
                }
                else {

                    //STATUS RESPONSE
                    broad = new BufferedReader(new InputStreamReader((client.getInputStream())));
                    return_text = Globs.DEF_STRING;
                    String output;
                    while ((output = broad.readLine()) != null) {
                        return_text += output;
                    }
                    JSONObject mJson = null;

                    try {
                        mJson = new JSONObject(return_text);
                        ste_return = new ArrayList<>();

                        JSONArray mArray = mJson.getJSONArray("recipients");
                        for(int i=0;i<mArray.length();i++) {
                            String date = Globs.DEF_STRING;
                            // An empty delivery_date leaves the date blank, and so does any length
                            // other than 14. A 14-character value is reordered by position:
                            // characters 6-7/4-5/0-3, then a space, then 8-9:10-11:12-13.
                            if (Globs.checkNullEmpty(mArray.getJSONObject(i).getString("delivery_date"))) {

                            }
                            else if (mArray.getJSONObject(i).getString("delivery_date").length() == 14)
                                date = mArray.getJSONObject(i).getString("delivery_date").substring(6, 8)
                                        + "/" + mArray.getJSONObject(i).getString("delivery_date")
                                        .substring(4, 6) + "/" + mArray.getJSONObject(i).getString("delivery_date")
                                        .substring(0, 4) + " " + mArray.getJSONObject(i).getString("delivery_date").substring(8, 10)
                                        + ":" + mArray.getJSONObject(i).getString("delivery_date").substring(10, 12)
                                        + ":" + mArray.getJSONObject(i).getString("delivery_date").substring(12);

                            // Each line reads "Destinatario: <destination> - Stato: <status> -
                            // Spedito: <date>".
                            ste_return.add(Globs.DEF_STRING.concat("Destinatario: " + mArray.getJSONObject(i).getString("destination"))
                                    .concat(" - Stato: " + mArray.getJSONObject(i).getString("status"))
                                    .concat(" - Spedito: " + date));
                        }



                    } catch (JSONException e) {
                        Log.e(LOG_TAG,"Errore: " + e.getMessage());
                        // JSON errors return null, while connection errors are rethrown by the
                        // catch below.
                        return null;
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
                throw new Exception("getStatus() -  Errore: "+ex.getMessage());
            }
            finally{
                if(client!=null)
                    client.disconnect();
            }
        }
        //endregion
        //region ALTAVOCE
        else if(this.forn.equals(1)){
            return null;
            //Non implementata
        }
        //endregion
        //region OPENAPI
        else if(this.forn.equals(2)){
            //Non implementata

            return null;

        }
        //endregion
        //PIVA
        else if(this.forn.equals(3)){
            //Non implementata
            return null;
        }


        // For a forn outside 0 to 3, ste_return stays null.
        return ste_return;
    }

    //endregion

    //region FUNZIONI DI SUPPORTO
    private boolean saveArcsms(MyHashMap data){
        // invio passes each finished result row here and ignores the boolean it returns. Null and
        // empty rows are turned away first.
        if(data==null)
            return false;

        if(data.isEmpty())
            return false;

        return false;
    }
    //endregion





    @Override
    public void finalize(){

        // Releases the context and the account settings when the object is collected. The static
        // session keys are left as they are, so other instances keep using them.
        this.context = null;

        this.forn= null;
        this.alias= null;
        this.host= null;
        this.user= null;
        this.pass= null;
    }
}
