/*
 * Parses a UCC/EAN-128 barcode string into ContentValues keyed by application identifier (AI).
 * getBarcodeValues walks the string with a position cursor. At each step getBarcodeAI reads the
 * identifier at the cursor, the AI chooses a fixed or "|"-delimited value length, and the cursor
 * moves past the value. Each value is stored as a date string, double, integer or raw text.
 * Failures show an AlertDialog on the given context and return whatever was collected so far, or
 * null.
 */
package delta.it.jcometapp;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;

import delta.it.jcometapp.globs.Globs;

public class Barcode128 {

    /**
     * Null or empty input returns null without a dialog; otherwise the context must be able to
     * show a dialog on any failure path.
     */
    public static ContentValues getBarcodeValues(final Context context, final String barcodestr) {
        try {
            if (barcodestr==null || barcodestr.isEmpty()) {
                return null;
            }
            // Stays null until the first non-empty value is stored, so a null result means nothing
            // was parsed.
            ContentValues cv = null;
            int pos=0;
            int cicli=0;
            String barcodeai;
            // Limits parsing to 50 identifiers; any text left after the fiftieth is ignored and
            // the values collected so far are returned.
            while (cicli<50) {
                cicli++;
                barcodeai = getBarcodeAI(barcodestr, pos);
                // A first character outside 0–3 yields no identifier; the dialog is shown and any
                // earlier values are still returned.
                if (barcodeai==null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIcon(R.drawable.ic_warning);
                    builder.setTitle("Attenzione");
                    builder.setMessage("Errore lettura Barcode UCC/EAN128: Errore lettura codice identificativo!");
                    builder.create().show();
                    return cv;
                }
                String barcodeprezzo=Globs.DEF_STRING;
                String barcodedata = null;
                Integer barcodeint = null;
                Double barcodedouble = null;
                // AI 00 carries 18 fixed characters, e.g. "00" at pos 0 takes substring(2, 20) and
                // moves pos to 20.
                if (barcodeai.equalsIgnoreCase("00")) {
                    barcodeprezzo = barcodestr.substring(pos + barcodeai.length(), pos + barcodeai.length() + 18);
                    pos += barcodeai.length() + 18;
                } else {
                    if (barcodeai.equalsIgnoreCase("01") || barcodeai.equalsIgnoreCase("02")) {
                        barcodeprezzo = barcodestr.substring(pos + barcodeai.length(), pos + barcodeai.length() + 14);
                        pos += barcodeai.length() + 14;
                    } else {
                        // Date AIs hold six digits as YYMMDD, rewritten with a fixed "20" century:
                        // "11" followed by "230415" gives "2023-04-15".
                        if (barcodeai.equalsIgnoreCase("11") || barcodeai.equalsIgnoreCase("12") || barcodeai.equalsIgnoreCase("13") || barcodeai.equalsIgnoreCase("15") || barcodeai.equalsIgnoreCase("17")) {
                            barcodeprezzo = barcodestr.substring(pos + barcodeai.length(), pos + barcodeai.length() + 6);
                            barcodedata = "20" + barcodeprezzo.substring(0, 2) + "-" + barcodeprezzo.substring(2, 4) + "-" + barcodeprezzo.substring(4);
                            pos += barcodeai.length() + 6;
                        } else {
                            if (barcodeai.equalsIgnoreCase("20")) {
                                barcodeprezzo = barcodestr.substring(pos + barcodeai.length(), pos + barcodeai.length() + 2);
                                pos += barcodeai.length() + 2;
                            } else {
                                // Variable-length AIs end at a "|" separator, and barcodepst = 1
                                // makes the cursor skip it; e.g. "10ABC|17..." stores "ABC" and
                                // resumes at "17".
                                if (barcodeai.equalsIgnoreCase("10") || barcodeai.equalsIgnoreCase("21") || barcodeai.equalsIgnoreCase("22") || barcodeai.equalsIgnoreCase("240") || barcodeai.equalsIgnoreCase("241") || barcodeai.equalsIgnoreCase("242") || barcodeai.equalsIgnoreCase("250") || barcodeai.equalsIgnoreCase("251") || barcodeai.equalsIgnoreCase("253") || barcodeai.equalsIgnoreCase("254") || barcodeai.equalsIgnoreCase("30") || barcodeai.equalsIgnoreCase("37")) {
                                    int barcodeposiz = barcodestr.indexOf("|", pos + barcodeai.length());
                                    int barcodepst = 1;
                                    // With no separator left, AI 10 falls back to exactly six
                                    // characters, while the other variable AIs take the rest of
                                    // the string; barcodepst = 0 because there is no separator to
                                    // skip.
                                    if (barcodeposiz == -1) {
                                        if (barcodeai.equalsIgnoreCase("10")) {
                                            barcodeposiz = pos + barcodeai.length() + 6;
                                        } else {
                                            barcodeposiz = barcodestr.length();
                                        }
                                        barcodepst = 0;
                                    }
                                    barcodeprezzo = barcodestr.substring(pos + barcodeai.length(), barcodeposiz);
                                    pos = barcodeposiz + barcodepst;
                                    if (barcodeai.equalsIgnoreCase("30") || barcodeai.equalsIgnoreCase("37")) {
                                        barcodedouble = Globs.chartodouble(barcodeprezzo);
                                    }
                                } else {
                                    // Measure AIs are four characters wide, with a six-character
                                    // value whose fourth AI digit gives the decimal places.
                                    if (barcodeai.startsWith("310") || barcodeai.startsWith("311") || barcodeai.startsWith("312") || barcodeai.startsWith("313") || barcodeai.startsWith("314") || barcodeai.startsWith("315") || barcodeai.startsWith("316") || barcodeai.startsWith("320") || barcodeai.startsWith("321") || barcodeai.startsWith("322") || barcodeai.startsWith("323") || barcodeai.startsWith("324") || barcodeai.startsWith("325") || barcodeai.startsWith("326") || barcodeai.startsWith("327") || barcodeai.startsWith("328") || barcodeai.startsWith("329") || barcodeai.startsWith("330") || barcodeai.startsWith("331") || barcodeai.startsWith("332") || barcodeai.startsWith("333") || barcodeai.startsWith("334") || barcodeai.startsWith("335") || barcodeai.startsWith("336") || barcodeai.startsWith("340") || barcodeai.startsWith("341") || barcodeai.startsWith("342") || barcodeai.startsWith("343") || barcodeai.startsWith("344") || barcodeai.startsWith("345") || barcodeai.startsWith("346") || barcodeai.startsWith("347") || barcodeai.startsWith("348") || barcodeai.startsWith("349") || barcodeai.startsWith("350") || barcodeai.startsWith("351") || barcodeai.startsWith("352") || barcodeai.startsWith("353") || barcodeai.startsWith("354") || barcodeai.startsWith("355") || barcodeai.startsWith("356") || barcodeai.startsWith("357") || barcodeai.startsWith("360") || barcodeai.startsWith("361") || barcodeai.startsWith("362") || barcodeai.startsWith("363") || barcodeai.startsWith("364") || barcodeai.startsWith("365") || barcodeai.startsWith("366") || barcodeai.startsWith("367") || barcodeai.startsWith("368") || barcodeai.startsWith("369")) {
                                        barcodeprezzo = barcodestr.substring(pos + barcodeai.length(), pos + barcodeai.length() + 6);
                                        pos += barcodeai.length() + 6;
                                        // la quarta cifra dell'AI indica il numero di decimali
                                        int num_dec = Globs.chartoint(barcodeai.substring(3));
                                        if (num_dec>0) {
                                            Double o = Globs.chartodouble(barcodeprezzo);
                                            // Shifts the decimal point by dividing once per
                                            // decimal; if "001250" under "3102" parses as 1250,
                                            // two divisions give 12.5, rounded to 2 places.
                                            for (int t = 1;t<=num_dec;t++) {
                                                o = o / 10d;
                                            }
                                            barcodedouble = Globs.DoubleRound(o, num_dec);
                                        } else {
                                            barcodeint = Globs.chartoint(barcodeprezzo);
                                        }
                                        // The stored key drops the decimal digit, so "3102" and
                                        // "3103" both land under "310" and a later one replaces an
                                        // earlier one.
                                        barcodeai = barcodeai.substring(0, 3);
                                    } else {
                                        // Any AI not matched above stops parsing here; earlier
                                        // values are still returned.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setIcon(R.drawable.ic_warning);
                                        builder.setTitle("Attenzione");
                                        builder.setMessage("Errore lettura Barcode UCC/EAN128: Codice Identificativo non riconosciuto (" + barcodeai + ").");
                                        builder.create().show();
                                        return cv;
                                    }
                                }
                            }
                        }
                    }
                }
                // Empty values are skipped so they never create or populate cv.
                if (!barcodeprezzo.isEmpty()) {
                    if (cv==null) {
                        cv=new ContentValues();
                    }
                    // Typed forms win over text in the order double, integer, date, then raw
                    // characters; ContentValues.put replaces any earlier value for the same key.
                    if (barcodedouble!=null) {
                        cv.put(barcodeai, barcodedouble);
                    } else if (barcodeint!=null) {
                        cv.put(barcodeai, barcodeint);
                    } else {
                        if (barcodedata!=null) {
                            cv.put(barcodeai, barcodedata);
                        } else {
                            cv.put(barcodeai, barcodeprezzo);
                        }
                    }
                }
                // Stops when fewer than two characters remain after the cursor, which also
                // guarantees getBarcodeAI can read charAt(pos + 1) on the next pass; e.g. length
                // 20 with pos 19 ends the loop.
                if ((pos+1)>=barcodestr.length()) {
                    break;
                }
            }
            // Reached when the loop ran but every value was empty, or the string was fully
            // consumed without storing anything.
            if (cv==null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(R.drawable.ic_warning);
                builder.setTitle("Attenzione");
                builder.setMessage("Errore lettura Barcode UCC/EAN128!");
                builder.create().show();
                return null;
            }
            return cv;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A "24" or "25" prefix gives a three-character identifier. Any other first digit of 0, 1 or 2,
     * or a "30" or "37" prefix, gives a two-character identifier.
     * Other prefixes starting with 3 give four characters, and anything else returns null. A
     * string too short for the identifier throws, and the caller's catch handles it.
     */
    private static String getBarcodeAI(String barcodestr, final int pos) {
        String ai;
        // Both characters at pos and pos + 1 are read, so at least two characters must remain;
        // e.g. "2410…" yields "241".
        if (barcodestr.charAt(pos)=='2' && (barcodestr.charAt(pos + 1)=='4' || barcodestr.charAt(pos + 1)=='5')) {
            ai=barcodestr.substring(pos, pos+3); //codici ai a 3 caratteri
        } else if (barcodestr.charAt(pos)=='0' || barcodestr.charAt(pos)=='1' || barcodestr.charAt(pos)=='2') {
            ai=barcodestr.substring(pos, pos+2); //codici ai a 2 caratteri
        } else {
            if (barcodestr.charAt(pos)=='3') {
                if (barcodestr.charAt(pos + 1)=='0') { //codici ai a 2 caratteri
                    ai=barcodestr.substring(pos, pos+2);
                } else {
                    if (barcodestr.charAt(pos + 1)=='7') { //codici ai a 2 caratteri
                        ai=barcodestr.substring(pos, pos+2);
                    } else { //codici ai a 4 caratteri
                        // Any other 3x prefix, such as the measure AI "3102", is read as four
                        // characters.
                        ai=barcodestr.substring(pos, pos+4);
                    }
                }
            } else {
                // Null makes the caller show the identifier-read error dialog.
                ai=null;
            }
        }
        return ai;
    }

}
