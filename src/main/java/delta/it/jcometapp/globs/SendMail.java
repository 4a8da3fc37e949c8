/*
 * Groups public static string constants, each naming a mail field: account, ids, recipients,
 * subject, body, outcome, document reference, customer/supplier and attachments. The class has no
 * methods or state beyond these names.
 */
package delta.it.jcometapp.globs;

public class SendMail {

    /**
     * The fields are not final, so any assignment at runtime changes the value every reader of
     * that constant sees.
     */
    public static String ACCOUNT="account";
    public static String IDMAIL="idmail";
    public static String DATETIME="datetime";
    /**
     * Recipients are split into three separate names: direct, copy and blind copy.
     */
    public static String DESTIN_A="destin_a";
    public static String DESTIN_CC="destin_cc";
    public static String DESTIN_CCN="destin_ccn";
    public static String OGGETTO="oggetto";
    public static String TESTO="testo";
    public static String ESITOBOOL="esitobool";
    public static String ESITOTEXT="esitotext";
    public static String TYPEMAIL="typemail";
    public static String DOCCODE="doccode";
    public static String DOCNUM="docnum";
    public static String DOCDATE="docdate";
    public static String DOCGROUP="docgroup";
    public static String CLIFORTYPE="clifortype";
    public static String CLIFORCODE="cliforcode";
    public static String COPIAMAIL="copiamail";
    /**
     * Attachment data is held under three names: the attachment name, its file and the other
     * attachments.
     */
    public static String ALLEGNAME="allegname";
    public static String ALLEGFILE="allegfile";
    public static String ALLEGALTRI="allegaltri";
    public static String DESCRIZ="descriz";
    public static String VETTEFFETT="vetteffett";

}
