/*
 * Sends an email through the JavaMail API using the SMTP and IMAP settings of one mail account
 * record, then logs each send attempt and can archive it in the database. The constructor passes
 * the account map to setAccount, which builds the connection properties, the authenticators and a
 * fresh mailvalues map. The caller then fills mailvalues with the keys declared below and calls
 * sendMessage. sendMessage builds the MIME message and splits the recipients into one or more
 * sends. Each send goes through invio_email, which adds a result entry to report and passes it to
 * saveArcmail, which inserts rows in arcmail and arcmaildest and can link the mail to a tesdoc
 * row.
 */
package delta.it.jcometapp.utility.email;

import android.util.Base64;

import com.sun.mail.imap.IMAPFolder;

import delta.it.jcometapp.db.MySQL;
import delta.it.jcometapp.globs.MyHashMap;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static android.util.Base64.encodeToString;
import static delta.it.jcometapp.db.Database.DBAZI_NAME;
import static delta.it.jcometapp.db.generali.Tabmail.IMAPAUTH_NULL;
import static delta.it.jcometapp.db.generali.Tabmail.IMAPAUTH_SSL;
import static delta.it.jcometapp.db.generali.Tabmail.IMAPAUTH_TLS;
import static delta.it.jcometapp.db.generali.Tabmail.SMTPAUTH_NULL;
import static delta.it.jcometapp.db.generali.Tabmail.SMTPAUTH_SSL;
import static delta.it.jcometapp.db.generali.Tabmail.SMTPAUTH_TLS;
import static delta.it.jcometapp.globs.Globs.*;
import static javax.mail.Message.RecipientType.BCC;
import static javax.mail.Message.RecipientType.CC;
import static javax.mail.Message.RecipientType.TO;

/**
 * Every public String field is a key into mailvalues or into a report entry, so callers and the
 * archive code must use the same constants.
 */
@SuppressWarnings("ALL")
public class SendEmail {

    /**
     * Key of the sender address, which setAccount copies from tabmail_address and setFrom uses.
     */
    public static String ACCOUNT = "account";

    public static String DESCRIZ = "descriz";

    /**
     * Each recipient key holds a String[] of addresses in mailvalues, which sendMessage casts
     * directly; in a report entry the same key holds one comma-joined String.
     */
    public static String DESTIN_A = "destin_a";
    public static String DESTIN_CC = "destin_cc";
    public static String DESTIN_CCN = "destin_ccn";
    public static String OGGETTO = "oggetto";
    public static String TESTO = "testo";
    /**
     * ALLEGNAME is a path or file name String and ALLEGFILE a File; ALLEGFILE takes precedence
     * when both are present. ALLEGALTRI is a String[] of paths in mailvalues and a "~"-joined
     * String in the report.
     */
    public static String ALLEGNAME = "allegname";
    public static String ALLEGFILE = "allegfile";
    public static String ALLEGALTRI = "allegaltri";
    /**
     * The DOC* keys identify a document; invio_email copies them into the report entry only when
     * DOCCODE is non-empty, and saveArcmail then uses them to update the matching tesdoc row.
     */
    public static String DOCCODE = "doccode";
    public static String DOCDATE = "docdate";
    public static String DOCNUM = "docnum";
    public static String DOCGROUP = "docgroup";
    public static String COPIAMAIL = "copiamail";
    public static String CLIFORTYPE = "clifortype";
    public static String CLIFORCODE = "cliforcode";

    /**
     * Send time, stored in report entries in DATE_VIS format and read back by saveArcmail through
     * getDatetimeDB.
     */
    public static String DATETIME = "datetime";


    public static String ESITOBOOL = "esitobool";   // se inviata boolean
    public static String ESITOTEXT = "esitotext";   // messaggio testuale di esito
    public static String IDMAIL = "idmail";         // id salvato in archivio

    /**
     * VETTEFFETT holds an ArrayList of MyHashMap; only its first element supplies the client type
     * and code. TYPEMAIL is always stored as 0 by invio_email.
     */
    public static String VETTEFFETT = "vetteffett";
    public static String TYPEMAIL = "typemail";

    /**
     * Account record read by every method; the SMTP authenticator reads the user and password from
     * it at send time.
     */
    private MyHashMap account = null;
    /**
     * Created again on each sendMessage call and reused by invio_email to open the IMAP store for
     * the sent-folder copy.
     */
    private Session session = null;
    /**
     * Built by setAccount when IMAP authentication is enabled; sendMessage passes only authsmtp to
     * the session.
     */
    private Authenticator authimap = null;
    private Authenticator authsmtp = null;
    private Properties mailprop = null;
    /**
     * setAccount replaces this map, so values must be put into it after the constructor or any
     * later setAccount call, or they are lost.
     */
    public MyHashMap mailvalues = null;

    /**
     * One entry is added per send attempt, plus one when sendMessage itself fails, so a batched
     * send yields several entries.
     */
    private ArrayList<MyHashMap> report = null;      // report di invio

    /**
     * Domain suffixes checked with endsWith against every recipient when the account is not
     * flagged tabmail_emailpec; a match only adds a warning to the result text, and the send still
     * goes ahead.
     */
    private String[] dominipec = {"@pec.it",
                                  "@pec.cloud",
                                  "@arubapec.it",
                                  "@mypec.eu",
                                  "@gigapec.it",
                                  "@casellapec.com",
                                  "@pecditta.com",
                                  "@messaggipec.it",
                                  "@legalmail.it",
                                  "@sicurezzapostale.it",
                                  "@pcert.it"};


    /**
     * The boolean returned by setAccount is ignored, so a null or empty account leaves every field
     * null and sendMessage returns RET_ERROR.
     */
    public SendEmail(MyHashMap account){
        setAccount(account);

    }



    /* =================== */
    /* ==== SET DATA ===== */
    /* =================== */


    public boolean setAccount(MyHashMap account) {
        // Returns false and changes nothing when the account is null or empty; otherwise it resets
        // report and mailvalues and returns true.
        boolean answ = false;

        if (account == null || account.isEmpty()) return answ;
        this.account = account;
        report = new ArrayList<MyHashMap>();

        // imposta dati default
        mailvalues = new MyHashMap();
        mailvalues.put(ACCOUNT, account.getString("tabmail_address"));

        // verifica dati
        if (account.getInt("tabmail_groupmail").equals(DEF_INT))   		    account.put("tabmail_groupmail", 100);
        if (account.getInt("tabmail_grouptime").equals(DEF_INT)) 			account.put("tabmail_grouptime", 5);

        // imposta properties
        mailprop = new Properties();
        mailprop.put("mail.imap.host", account.getString("tabmail_imapname"));
        mailprop.put("mail.imap.port", account.getString("tabmail_imapport"));
        // The IMAP timeout is 1000 unless tabmail_smtptime is set, in which case the SMTP timeout
        // value is reused for IMAP.
        mailprop.put("mail.imap.timeout", 1000);
        if (!account.getInt("tabmail_smtptime").equals(DEF_INT))            mailprop.put("mail.imap.timeout", account.getInt("tabmail_smtptime"));

        // authenticator imap
        if (!account.getInt("tabmail_imapauth").equals(IMAPAUTH_NULL)) {
            mailprop.put("mail.imap.auth", true);
            authimap = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // The credentials are read from the account map each time the session asks for
                    // them, so later changes to the map take effect.
                    return new PasswordAuthentication( account.getString("tabmail_imapuser"), account.getString("tabmail_imappass") );
                }
            };
            // For SSL the socket factory port mirrors the IMAP port, so the encrypted connection
            // opens directly on that port.
            if (account.getInt("tabmail_imapauth").equals(IMAPAUTH_SSL)) {
                mailprop.put("mail.imap.ssl.enable", true);
                mailprop.put("mail.imap.socketFactory.port", account.getString("tabmail_imapport"));
                mailprop.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }
            // With TLS the connection starts in plain text and is upgraded by STARTTLS.
            if (account.getInt("tabmail_imapauth").equals(IMAPAUTH_TLS)) {
                mailprop.put("mail.imap.starttls.enable", true);
            }
        }

        // imposta properties
        mailprop.put("mail.smtp.host", account.getString("tabmail_smtpname"));
        mailprop.put("mail.smtp.port", account.getString("tabmail_smtpport"));
        // Unlike the IMAP timeout, this is set without a default, so it holds whatever getInt
        // returns for tabmail_smtptime.
        mailprop.put("mail.smtp.timeout", account.getInt("tabmail_smtptime"));

        // authenticator smtp
        if (!account.getInt("tabmail_smtpauth").equals(SMTPAUTH_NULL)) {
            mailprop.put("mail.smtp.auth", true);
            authsmtp = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication( account.getString("tabmail_smtpuser"), account.getString("tabmail_smtppass") );
                }
            };
            if (account.getInt("tabmail_smtpauth").equals(SMTPAUTH_SSL)) {
                mailprop.put("mail.smtp.ssl.enable", true);
                mailprop.put("mail.smtp.socketFactory.port", account.getString("tabmail_smtpport"));
                mailprop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                // Disables fallback, so a failed SSL connection does not retry over a plain
                // socket.
                mailprop.put("mail.smtp.socketFactory.fallback", false);

            }
            // TLS mode upgrades the plain connection with STARTTLS instead of opening an SSL
            // socket.
            if (account.getInt("tabmail_smtpauth").equals(SMTPAUTH_TLS)) {
                mailprop.put("mail.smtp.starttls.enable", true);
            }
        }
        answ=true;
        return answ;
    }




    /* ============================ */
    /* ==== ROUTINE SEND MAIL ===== */
    /* ============================ */


    public String sendMessage() {
        // Returns RET_OK only after every planned send succeeds; the first failed send returns
        // RET_ERROR and skips the remaining groups or recipients.
        String answ = RET_ERROR;
        Integer maxrep = 0;
        PrintStream debugOut = null;

        String esitoText = "Errore invio del messaggio.";

        try {

            // Checked inside try so that the finally block runs; it returns before any report
            // entry is written.
            if (account == null || account.isEmpty()) return answ;

            // session
            session = Session.getInstance(mailprop, authsmtp);
            // When debugging is enabled, protocol output goes to a new file named after the
            // current date and time under PATH_STAMPE/logmail, and the finally block closes it.
            if (account.getBoolean("tabmail_abildebug")) {
                // session debug
                session.setDebug(true);
                File fileDebugDir = new File(PATH_STAMPE + "logmail" + File.separator);
                if (!fileDebugDir .exists() ) fileDebugDir.mkdirs();
                File fileDebug = new File(PATH_STAMPE + "logmail" + File.separator + "mail_debug_" + getCurrDateTime(DATE_FILE3, TYPE_DATETIME) + ".txt");
                debugOut = new PrintStream(fileDebug);
                session.setDebugOut(debugOut);
            }

            // message
            MimeMessage message = new MimeMessage(session);
            // Both receipt headers go to tabmail_confmail when it is set, and to the sender
            // address otherwise.
            if (account.getBoolean("tabmail_confrice")) {
                if (!checkNullEmpty(account.getString("tabmail_confmail"))) {
                    message.setHeader("Return-Receipt-To", account.getString("tabmail_confmail"));
                }
                else {
                    message.setHeader("Return-Receipt-To", mailvalues.getString(ACCOUNT));
                }
            }
            if (account.getBoolean("tabmail_conflett")) {
                if (!checkNullEmpty(account.getString("tabmail_confmail"))) {
                    message.setHeader("Disposition-Notification-To", account.getString("tabmail_confmail"));
                }
                else {
                    message.setHeader("Disposition-Notification-To", mailvalues.getString(ACCOUNT));
                }
            }

            // user agent
            message.setHeader("User-Agent", APP_NAME+"/"+APP_VERS);

            message.setFrom(new InternetAddress(mailvalues.getString(ACCOUNT)));		                        // set mail from (from account)
            message.setSubject(mailvalues.getString(OGGETTO));     												// oggetto messaggio

            // creazione root del multipart
            Multipart multipartAlternativeParent = new MimeMultipart("mixed");
            // creazione contenuto da inserire nel multipart
            Multipart multipartMixed = new MimeMultipart("alternative");
            MimeBodyPart textpart = new MimeBodyPart();
            String texthtml = mailvalues.getString(TESTO);
            // The signature is appended only when it is not already in the text, so a text that
            // already carries it is not signed twice.
            if (account.getBoolean("tabmail_firmaabil") && !checkNullEmpty(account.getString("tabmail_firmatext"))) {
                if (!texthtml.contains(account.getString("tabmail_firmatext")))             texthtml += account.getString("tabmail_firmatext");
            }
            // The plain part keeps the original line breaks; the HTML copy below turns each "\n"
            // into "<br>" and adds the html tags when they are missing. For example, "Hi\nBye"
            // becomes "<html>Hi<br>Bye</html>".
            textpart.setText(texthtml);
            multipartMixed.addBodyPart(textpart);
            MimeBodyPart htmlpart = new MimeBodyPart();
            String htmlmix = new String(texthtml.getBytes());
            if (htmlmix.contains("\n")) 	    htmlmix = htmlmix.replaceAll("\n", "<br>");
            if (!htmlmix.contains("<html>"))	htmlmix = "<html>" + htmlmix;
            if (!htmlmix.contains("</html>"))	htmlmix += "</html>";
            String htmltest = "text/html; charset=utf-8";
            htmlpart.setContent(htmlmix, htmltest);
            multipartMixed.addBodyPart(htmlpart);
            MimeBodyPart mp = new MimeBodyPart();
            mp.setContent(multipartMixed);
            multipartAlternativeParent.addBodyPart(mp);


            // allegato principale
            boolean allegato = false;
            // An ALLEGFILE File is preferred; ALLEGNAME is tried as a path only when no File is
            // stored. A stored File that does not exist means no main attachment at all.
            if (mailvalues.containsKey(ALLEGFILE) && mailvalues.getFile(ALLEGFILE) != null) {
                if (mailvalues.getFile(ALLEGFILE).exists()) {
                    MimeBodyPart filePart = new MimeBodyPart();
                    filePart.attachFile(mailvalues.getFile(ALLEGFILE));
                    multipartAlternativeParent.addBodyPart(filePart);
                    allegato = true;
                }
            }
            else if (!mailvalues.getString(ALLEGNAME).isEmpty()) {
                File file = new File(mailvalues.getString(ALLEGNAME));
                if (file.exists()) {
                    MimeBodyPart filePart = new MimeBodyPart();
                    filePart.attachFile(file);
                    multipartAlternativeParent.addBodyPart(filePart);
                    allegato = true;
                }
            }


            // + allegati recuperati (se ci sono)
            String listalleg=DEF_STRING;
            // Each path is added to listalleg, joined by "~", only while the running length plus
            // the path stays under 2047 characters. For example, with paths of 1000 characters the
            // first two fit (1001 + 1000 < 2047) and the third is left out of the list but still
            // attached. The last separator is removed on the final iteration.
            String[] altriall = (String[]) mailvalues.get(ALLEGALTRI);
            if (altriall != null && altriall.length > 0) {
                for (int i=0; i < altriall.length; i++) {
                    if ((listalleg.length()+altriall[i].length()) < 2047)               listalleg += altriall[i] + "~";
                    if (i == altriall.length-1 && listalleg.endsWith("~"))              listalleg = listalleg.substring(0, listalleg.length()-1);
                    File altefile = new File(altriall[i]);
                    if (altefile.exists()) {
                        MimeBodyPart filePart = new MimeBodyPart();
                        filePart.attachFile(altefile);
                        multipartAlternativeParent.addBodyPart(filePart);
                        allegato = true;
                    }
                }
            }

            // imposta multipart alternative
            if (allegato) message.setContent(multipartAlternativeParent);
            else          message.setContent(multipartMixed);

            // liste destinatari
            ArrayList<String> alias_a = new ArrayList<String>();
            // Each recipient array is copied into an ArrayList because the group branch removes
            // addresses as it sends them.
            if (mailvalues.get(DESTIN_A) != null) 	    alias_a = new ArrayList<String>(Arrays.asList((String[]) mailvalues.get(DESTIN_A)));
            ArrayList<String> alias_cc = new ArrayList<String>();
            if (mailvalues.get(DESTIN_CC) != null) 	    alias_cc = new ArrayList<String>(Arrays.asList((String[]) mailvalues.get(DESTIN_CC)));
            ArrayList<String> alias_ccn = new ArrayList<String>();
            if (mailvalues.get(DESTIN_CCN) != null) 	alias_ccn = new ArrayList<String>(Arrays.asList((String[])mailvalues.get(DESTIN_CCN)));

            // ciclo destinatari
            if (account.getBoolean("tabmail_emailpec") && alias_ccn.size() > 0) {
                maxrep = alias_a.size() + alias_cc.size() + alias_ccn.size();

                // invio alla inbox
                if (alias_a.size() > 0) {
                    for (int i = 0; i < alias_a.size(); i++) {
                        message.setRecipient(Message.RecipientType.TO, new InternetAddress(alias_a.get(i)));
                        answ = invio_email(message, texthtml, listalleg);
                        if (answ.equals(RET_ERROR)) return answ;
                    }
                }

                // invio n mail cc
                for (int i = 0; i < alias_cc.size(); i++) {
                    message.setRecipient(Message.RecipientType.TO, new InternetAddress(alias_cc.get(i)));
                    answ = invio_email(message, texthtml, listalleg);
                    if (answ.equals(RET_ERROR)) return answ;
                }

                // invio n mail bcc
                for (int i = 0; i < alias_ccn.size(); i++) {
                    message.setRecipient(Message.RecipientType.TO, new InternetAddress(alias_ccn.get(i)));
                    answ = invio_email(message, texthtml, listalleg);
                    if (answ.equals(RET_ERROR)) return answ;
                }
            }
            else {
                // groupmail invio a lista
                maxrep = alias_a.size() + alias_cc.size() + alias_ccn.size();
                // When the total number of recipients is within tabmail_groupmail, all of them go
                // in a single message with their original TO, CC and BCC roles.
                if (maxrep.compareTo(account.getInt("tabmail_groupmail")) <= 0) {
                    for (int i = 0; i < alias_a.size(); i++)    message.addRecipient(Message.RecipientType.TO, new InternetAddress(alias_a.get(i)));
                    for (int i = 0; i < alias_cc.size(); i++)   message.addRecipient(Message.RecipientType.CC, new InternetAddress(alias_cc.get(i)));
                    for (int i = 0; i < alias_ccn.size(); i++)  message.addRecipient(Message.RecipientType.BCC, new InternetAddress(alias_ccn.get(i)));

                    answ = invio_email(message, texthtml, listalleg);
                    if (answ.equals(RET_ERROR)) return answ;
                }
                else {
                    // groupmail invio per gruppi
                    boolean continua = false;
                    // continua marks the case where only CC recipients exist, so the loop's exit
                    // test looks at the CC list alone.
                    if (alias_a.size() == 0 && alias_ccn.size() == 0) continua = true;

                    do {
                        // reset destinatari
                        message.setRecipient(Message.RecipientType.TO, null);
                        message.setRecipient(Message.RecipientType.CC, null);
                        message.setRecipient(Message.RecipientType.BCC, null);

                        // aggiunta destinatari CC
                        for (int i = alias_cc.size()-1; i >= 0; i--) {
                            // getAllRecipients is null until the first address is added, hence the
                            // null test before counting.
                            if (message.getAllRecipients() != null && message.getAllRecipients().length >= account.getInt("tabmail_groupmail"))    break;
                            message.addRecipient(Message.RecipientType.CC, new InternetAddress(alias_cc.get(i)));
                            alias_cc.remove(i);
                        }

                        // aggiunta destinatari TO
                        for (int i = alias_a.size()-1; i >= 0; i--) {
                            if (message.getAllRecipients() != null && message.getAllRecipients().length >= account.getInt("tabmail_groupmail"))    break;
                            message.addRecipient(Message.RecipientType.TO, new InternetAddress(alias_a.get(i)));
                            alias_a.remove(i);
                        }

                        // aggiunta destinatari BCC
                        for (int i = alias_ccn.size()-1; i >= 0; i--) {
                            if (message.getAllRecipients() != null && message.getAllRecipients().length >= account.getInt("tabmail_groupmail"))    break;
                            message.addRecipient(Message.RecipientType.BCC, new InternetAddress(alias_ccn.get(i)));
                            alias_ccn.remove(i);
                        }


                        // invio messaggio
                        answ = invio_email(message, texthtml, listalleg);
                        if (answ.equals(RET_ERROR)) return answ;

                        // ciclo fino ad esaurimento mail
                        if (continua) {
                            if (alias_cc.size() == 0) break;
                        }
                        else {
                            if (alias_a.size() == 0 && alias_ccn.size() == 0 && alias_cc.size() == 0)     break;
                        }
                    } while (true);
                }
            }

        }

        catch (MessagingException e) {
            // A failure while building the message, such as a bad address, is recorded as a report
            // entry with only the sender and the error text, since no send was attempted.
            if (e.getMessage() != null) {
                esitoText += " error: " + e.getMessage();
            }
            if (e.getCause() != null) {
                esitoText += " - " + e.getCause().getMessage();
            }
            MyHashMap rep = new MyHashMap();
            rep.put(ACCOUNT, mailvalues.getString(ACCOUNT));
            rep.put(ESITOBOOL, false);
            rep.put(ESITOTEXT, esitoText);
            report.add(rep);
            return RET_ERROR;
        }

        catch (Exception e) {
            if (e.getMessage() != null) {
                esitoText += " error: " + e.getMessage();
            }
            if (e.getCause() != null) {
                esitoText += " - " + e.getCause().getMessage();
            }
            MyHashMap rep = new MyHashMap();
            rep.put(ACCOUNT, mailvalues.getString(ACCOUNT));
            rep.put(ESITOBOOL, false);
            rep.put(ESITOTEXT, esitoText);
            report.add(rep);
            return RET_ERROR;
        }

        finally {
            // Closes the debug file on every exit path, including the early returns from inside
            // the recipient loops.
            if (debugOut != null) debugOut.close();
        }

        answ = RET_OK;
        return answ;
    }


    // ==== INVIO EMAIL ====
    private String invio_email(MimeMessage message, String texthtml, String listalleg) {
        // Returns RET_OK or RET_ERROR for this one send. In every case the report entry built here
        // goes to saveArcmail through the finally block.
        String answ = RET_OK;
        String esitoText = "Errore invio del messaggio.";

        String warning = DEF_STRING;

        MyHashMap rep = new MyHashMap();
        try {
            // destinatari TO
            String destin_a = DEF_STRING;
            // The recipients actually set on the message are joined with commas, so in batched
            // mode each report entry lists only that batch.
            if (message.getRecipients(TO) != null && message.getRecipients(TO).length > 0) {
                for (int i = 0; i < message.getRecipients(TO).length; i++) {
                    if (i < message.getRecipients(TO).length-1)         destin_a += message.getRecipients(TO)[i].toString() + ",";
                    else                                                destin_a += message.getRecipients(TO)[i].toString();
                }
            }
            // destinatari CC
            String destin_cc = DEF_STRING;
            if (message.getRecipients(CC) != null && message.getRecipients(CC).length > 0) {
                for (int i = 0; i < message.getRecipients(CC).length; i++) {
                    if (i < message.getRecipients(CC).length-1)         destin_cc += message.getRecipients(CC)[i].toString() + ",";
                    else                                                destin_cc += message.getRecipients(CC)[i].toString();
                }
            }
            // destinatari BCC
            String destin_ccn = DEF_STRING;
            if (message.getRecipients(BCC) != null && message.getRecipients(BCC).length > 0) {
                for (int i = 0; i < message.getRecipients(BCC).length; i++) {
                    if (i < message.getRecipients(BCC).length-1)        destin_ccn += message.getRecipients(BCC)[i].toString() + ",";
                    else                                                destin_ccn += message.getRecipients(BCC)[i].toString();
                }
            }

            // allegato principale
            String allegname = DEF_STRING;
            // Stays a one-byte array when there is no ALLEGNAME, so saveArcmail always has bytes
            // to Base64 encode.
            byte[] allegfile = new byte[1];
            if (!mailvalues.getString(ALLEGNAME).isEmpty()) {
                allegname = mailvalues.getString(ALLEGNAME);
                // Keeps only the part after the last backslash, so a Windows path such as
                // "C:\docs\a.pdf" is stored as "a.pdf"; paths with forward slashes are kept whole.
                if (allegname.contains("\\")) 	allegname = mailvalues.getString(ALLEGNAME).substring(mailvalues.getString(ALLEGNAME).lastIndexOf("\\")+1);
                // The stored bytes come from the ALLEGFILE File when there is one, otherwise from
                // the file at the ALLEGNAME path.
                if (mailvalues.containsKey(ALLEGFILE) && mailvalues.getFile(ALLEGFILE) != null) 	    allegfile = filetoblob(mailvalues.getFile(ALLEGFILE));
                else                                                                                    allegfile = filetoblob(new File(mailvalues.getString(ALLEGNAME)));
            }

            // set stato report
            rep.put(ACCOUNT, mailvalues.getString(ACCOUNT));
            rep.put(DESCRIZ, mailvalues.getString(DESCRIZ));

            rep.put(DESTIN_A, destin_a);
            rep.put(DESTIN_CC, destin_cc);
            rep.put(DESTIN_CCN, destin_ccn);

            rep.put(OGGETTO, mailvalues.getString(OGGETTO));
            rep.put(TESTO, texthtml);
            rep.put(ALLEGNAME, allegname);
            rep.put(ALLEGFILE, allegfile);
            rep.put(ALLEGALTRI, listalleg);

            rep.put(DATETIME, getCurrDateTime(DATE_VIS, TYPE_DATETIME));
            rep.put(TYPEMAIL, 0);
            // The client link comes from the document keys first, then from the first VETTEFFETT
            // entry, then from plain CLIFORTYPE and CLIFORCODE; only the first matching source is
            // used.
            if (mailvalues.containsKey(DOCCODE) && !mailvalues.getString(DOCCODE).isEmpty()) {
                rep.put(DOCCODE, mailvalues.getString(DOCCODE));
                rep.put(DOCDATE, mailvalues.getDateDB(DOCDATE));
                rep.put(DOCNUM, mailvalues.getInt(DOCNUM));
                rep.put(DOCGROUP, mailvalues.getString(DOCGROUP));
                rep.put(CLIFORTYPE, mailvalues.getInt(CLIFORTYPE));
                rep.put(CLIFORCODE, mailvalues.getInt(CLIFORCODE));
            }
            else if (mailvalues.containsKey(VETTEFFETT)) {
                ArrayList<MyHashMap> vetteffett = (ArrayList<MyHashMap>) mailvalues.get(VETTEFFETT);
                if (vetteffett != null && vetteffett.size() > 0) {
                    rep.put(CLIFORTYPE, vetteffett.get(0).getInt("effett_type"));
                    rep.put(CLIFORCODE, vetteffett.get(0).getInt("effett_cliforcode"));
                }
            }
            else if (mailvalues.containsKey(CLIFORTYPE) && mailvalues.containsKey(CLIFORCODE)) {
                rep.put(CLIFORTYPE, mailvalues.getInt(CLIFORTYPE));
                rep.put(CLIFORCODE, mailvalues.getInt(CLIFORCODE));
            }

            // controllo destinatari presenti
            if (message.getAllRecipients() == null || message.getAllRecipients().length == 0) {
                answ = RET_ERROR;

                rep.put(ESITOBOOL, false);
                rep.put(ESITOTEXT, "Errore invio del messaggio: Destinatari mancanti!");
                report.add(rep);
                return answ;
            }

            // controllo destinatari pec da account non pec
            Address[] alldest = message.getAllRecipients();
            // For an account not flagged tabmail_emailpec, any address ending with one of the
            // dominipec suffixes sets the warning, which is appended to the success text. The send
            // itself is not blocked.
            if (!account.getBoolean("tabmail_emailpec")) {
                for (int i = 0; i < alldest.length; i++) {
                    for (String s : dominipec) {
                        if (alldest[i].toString().endsWith(s)) {
                            warning = " Alcuni messaggi potrebbero non essere recapitati perchè l'account corrente non supporta l'invio di messaggi verso una casella di posta certificata.";
                        }
                    }
                }
            }

            // routine invio
            Transport.send(message);

            // copia messaggio nella cartella inviati sul server
            if (account.getBoolean("tabmail_syncemails")) {
                Store store = null;
                try {
                    store = session.getStore("imap");
                    store.connect(account.getString("tabmail_imapname"), account.getString("tabmail_imapuser"), account.getString("tabmail_imappass"));
                    Folder sentfolder = store.getFolder(account.getString("tabmail_foldersent"));
                    // When the configured folder name does not exist, every folder is listed and
                    // the one carrying the IMAP \Sent attribute is chosen. The break leaves only
                    // the attribute loop, so if several folders match, the last one listed is
                    // used.
                    if (!sentfolder.exists()) {
                        // ricerca della cartella con attributo \Sent
                        Folder[] folders = store.getDefaultFolder().list("*");
                        if (folders != null) {
                            for (Folder fd : folders) {
                                String[] attrs = ((IMAPFolder) fd).getAttributes();
                                for (String attr : attrs) {
                                    if ("\\Sent".equalsIgnoreCase(attr)) {
                                        sentfolder = fd;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // esegue la copia
                    if (sentfolder != null && sentfolder.exists()) {
                        sentfolder.open(Folder.READ_WRITE);
                        // The sent date and the SEEN flag are set so that the stored copy appears
                        // as a read, sent message.
                        message.setSentDate(new Date());
                        message.setFlag(Flags.Flag.SEEN, true);
                        sentfolder.appendMessages(new Message[]{message});
                    }
                }
                catch (Exception e) {
                    System.out.println("Errore salvataggio messaggio in cartella sent su server: " + e.getMessage());
                }
                finally {
                    // The store is closed even when connecting or appending fails.
                    if (store != null) store.close();
                }
            }

            rep.put(ESITOBOOL, true);
            rep.put(ESITOTEXT, "Messaggio inviato!" + warning);
            report.add(rep);
        }

        catch (MessagingException e) {
            esitoText = "Errore invio del messaggio.";
            if (e.getMessage() != null) {
                esitoText += " error: " + e.getMessage();
            }
            if (e.getCause() != null) {
                esitoText += " - " + e.getCause().getMessage();
            }

            answ = RET_ERROR;
            rep.put(ESITOBOOL, false);
            rep.put(ESITOTEXT, esitoText);
            report.add(rep);

        }

        catch (Exception e) {
            // The stored text for this branch uses only the exception message, not the esitoText
            // built just above.
            esitoText = "Errore invio del messaggio.";
            if (e.getMessage() != null) {
                esitoText += " error: " + e.getMessage();
            }
            if (e.getCause() != null) {
                esitoText += " - " + e.getCause().getMessage();
            }

            answ = RET_ERROR;
            rep.put(ESITOBOOL, false);
            rep.put(ESITOTEXT, "Errore invio del messaggio: "+e.getMessage());
            report.add(rep);

        }

        finally {
            // archiviazione esito messaggio
            saveArcmail(rep);
        }

        return answ;
    }



    /* ==================================== */
    /* ==== EMAILS MESSAGGI ARCHIVIATI ==== */
    /* ==================================== */


    // ==== SAVE ARCMAIL ====
    private void saveArcmail(MyHashMap emails) {
        // Archiving needs an account with tabmail_arcemails enabled and a successful result;
        // otherwise nothing is written and no IDMAIL is added.
        if (account == null || account.isEmpty()) return;
        if (!account.getBoolean("tabmail_arcemails")) return;
        if (emails == null || emails.isEmpty() || !emails.getBoolean(ESITOBOOL)) return;

        // salvataggio del messaggio inviato
        MyHashMap rs = new MyHashMap();
        // UTENTE is the global current-user map from Globs, so the archive records which user sent
        // the mail.
        rs.put("arcmail_utente", UTENTE.getString("utenti_name"));
        rs.put("arcmail_dtmail", emails.getDatetimeDB(DATETIME));
        rs.put("arcmail_mittente", emails.getString(ACCOUNT));
        rs.put("arcmail_typemail", emails.getInt(TYPEMAIL));
        rs.put("arcmail_oggetto", emails.getString(OGGETTO));
        // Text of 2048 characters or more is cut to the first 2048, and the result text to the
        // first 1024, so that both fit the archive row.
        if (!emails.getString(TESTO).isEmpty() && emails.getString(TESTO).length() >= 2048) rs.put("arcmail_testo", emails.getString(TESTO).substring(0, 2048));
        else  rs.put("arcmail_testo", emails.getString(TESTO));

        rs.put("arcmail_allegname", emails.getString(ALLEGNAME));
        // The attachment bytes are sent as Base64 inside a from_base64('...') expression, so the
        // database decodes them back to binary on insert.
        String blob = "from_base64" + "('" + encodeToString(emails.getBytes(ALLEGFILE),Base64.DEFAULT) + "')";
        rs.put("arcmail_allegfile", blob);
        rs.put("arcmail_allegaltri", emails.getString(ALLEGALTRI));
        if (!emails.getString(ESITOTEXT).isEmpty() && emails.getString(ESITOTEXT).length() >= 1024) rs.put("arcmail_esito", emails.getString(ESITOTEXT).substring(0, 1024));
        else  rs.put("arcmail_esito", emails.getString(ESITOTEXT));


        // query insert arcmail
        Integer idmail = MySQL.insertQueryLastId(this.getClass().getSimpleName(), DBAZI_NAME, "arcmail", rs, true);
        // A null or zero id means the insert failed, and then neither recipients nor the document
        // are updated.
        if (!checkNullZero(idmail)) {
            // ritorna l'id del salvataggio
            emails.put(IDMAIL, idmail);

            // ==== archiviazione destinatari ====

            // === destinatari to ===
            String[] destinle = emails.getString(DESTIN_A).split(",",-1);
            for (int i = 0; i < destinle.length; i++) {
                saveArcmaildest(idmail, emails, 0, destinle[i], destinle.length);
            }
            // === destinatari cc ===
            String[] destinle_cc = emails.getString(DESTIN_CC).split(",",-1);
            for (int i = 0; i < destinle_cc.length; i++) {
                saveArcmaildest(idmail, emails, 1, destinle_cc[i], destinle_cc.length);
            }
            // === destinatari bcc ===
            String[] destinle_ccn = emails.getString(DESTIN_CCN).split(",",-1);
            for (int i = 0; i < destinle_ccn.length; i++) {
                saveArcmaildest(idmail, emails, 2, destinle_ccn[i], destinle_ccn.length);
            }

            // aggiorna il documento con l'id della mail inviata
            if (!emails.getString(DOCCODE).isEmpty() && !checkNullEmptyDate(emails.getDateDB(DOCDATE)) && emails.getInt(DOCNUM) != null) {
                // Every condition is prefixed with "@AND"; the first is then turned into WHERE and
                // the rest into AND, giving " WHERE tesdoc_code = '…' AND tesdoc_date = '…' AND
                // …".
                String where = DEF_STRING.concat(" @AND tesdoc_code = '"+emails.getString(DOCCODE)+"'")
                                  .concat(" @AND tesdoc_date = '"+emails.getString(DOCDATE)+"'")
                                  .concat(" @AND tesdoc_num = "+emails.getInt(DOCNUM))
                                  .concat(" @AND tesdoc_group = '"+emails.getString(DOCGROUP)+"'")
                                  .concat(" @AND tesdoc_typesogg = "+emails.getInt(CLIFORTYPE))
                                  .concat(" @AND tesdoc_cliforcode = "+emails.getInt(CLIFORCODE));
                if (!where.isEmpty()) where = where.replaceFirst("@AND","WHERE").replaceAll("@AND","AND");

                MyHashMap hregisto = new MyHashMap();
                hregisto.put("tesdoc_sendmailid", idmail);
                // The document gets the archive id and the same send time stored in arcmail, which
                // links the document to its archived mail.
                hregisto.put("tesdoc_sendmaildt", rs.getDatetimeDB("arcmail_dtmail"));
                MySQL.updateQuery(this.getClass().getSimpleName(), DBAZI_NAME, "tesdoc", hregisto, where,true);
            }
        }

    }



    // ==== SAVE ARCMAIL DEST ====
    private boolean saveArcmaildest(Integer idmail, MyHashMap emails, Integer typedest, String destin, int lung) {
        // Returns true without writing anything when the mail id is missing or the address is
        // empty; otherwise it inserts one arcmaildest row and returns true.
        if (checkNullZero(idmail)) return true;
        if (checkNullEmpty(destin)) return true;

        // salvataggio del destinatario
        MyHashMap rs = new MyHashMap();
        rs.put("arcmaildest_idmail", idmail);
        rs.put("arcmaildest_typedest", typedest);
        rs.put("arcmaildest_maildest", destin);
        // The client type and code stay DEF_INT unless the report carries both keys and a non-zero
        // client code.
        rs.put("arcmaildest_clifortype", DEF_INT);
        rs.put("arcmaildest_cliforcode", DEF_INT);
        if (emails.containsKey(CLIFORTYPE) && emails.containsKey(CLIFORCODE) && !checkNullZero(emails.getInt(CLIFORCODE))) {
            rs.put("arcmaildest_clifortype", emails.getInt(CLIFORTYPE));
            rs.put("arcmaildest_cliforcode", emails.getInt(CLIFORCODE));
        }

        // query insert arcmaildest
        MySQL.insertQuery(this.getClass().getSimpleName(), DBAZI_NAME, "arcmaildest", rs, true);

        return true;
    }


}
