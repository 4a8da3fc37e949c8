/*
 * Computes the selling price of one item from a price-list row. calcola_prezzo picks current or
 * future list values by a reference date and applies a price mode, payment-related discounts, a
 * multiplier and markup, a take-n-pay-m rule, one quantity-discount tier and rounding. It returns
 * a copy of the row with the computed price and the discounts it used written back.
 */
package delta.it.jcometapp.globs;

/**
 * Gestione listini di vendita
 */
public class Gest_Listin
{
    /**
     * Price modes for calcola_prezzo: 0 keeps the list price, 1 adds a percentage, 2 adds an
     * amount, 3 divides by the value and 4 replaces the price with the value.
     */
    public static int MODPREZZ_NULL = 0;
    public static int MODPREZZ_PERCVAR = 1;
    public static int MODPREZZ_IMPOVAR = 2;
    public static int MODPREZZ_RAPPDIV = 3;
    public static int MODPREZZ_IMPOFIX = 4;

    /**
     * Restituisce il prezzo, calcolato, di un articolo
     *
     * @param dtrife
     * @param qta
     * @param listin
     * @param pagamen
     * @param modprezz
     * @param modvalue
     * @param listattiv
     * @return
     */
    public static MyHashMap calcola_prezzo(String dtrife, Double qta, MyHashMap listin, Integer pagamen,
                                           Integer modprezz, Double modvalue, MyHashMap listattiv)
    {
        Double prezzo = Globs.DEF_DOUBLE;
        Double prezzobase = Globs.DEF_DOUBLE;
        Double ricaratt = Globs.DEF_DOUBLE;
        Double scontatt1 = Globs.DEF_DOUBLE, scontatt2 = Globs.DEF_DOUBLE;
        Double scontatt3 = Globs.DEF_DOUBLE, scontatt4 = Globs.DEF_DOUBLE;
        Double prezfut = Globs.DEF_DOUBLE;
        Double ricarfut = Globs.DEF_DOUBLE;
        Double scontfut1 = Globs.DEF_DOUBLE, scontfut2 = Globs.DEF_DOUBLE;
        Double scontfut3 = Globs.DEF_DOUBLE, scontfut4 = Globs.DEF_DOUBLE;
        MyHashMap oritempa;
        Double qtascon_1, qtascon_2, qtascon_3, qtascon_4;
        Double sconqta_1, sconqta_2, sconqta_3, sconqta_4;
        Boolean lordiva;
        Double coefmoltip;
        Integer prendi, paghi;

        lordiva = listin.getBoolean("listin_lordiva");
        coefmoltip = listin.getDouble("listin_coefmoltip");
        // Dates are compared as strings, so dtrife and listin_dtvig need a format that sorts like
        // the dates it holds. Once the reference date reaches listin_dtvig, the future price,
        // markup and four discounts replace the current ones. When listin_dtvig is empty, the
        // current values are used.
        if (!Globs.checkNullEmptyDate(listin.getString("listin_dtvig")) && !Globs.checkNullEmptyDate(listin.getString("listin_dtvig"))
                && dtrife.compareTo(listin.getString("listin_dtvig")) >= 0)
        {
            prezzobase = listin.getDouble("listin_prezfut");
            ricaratt = listin.getDouble("listin_ricarfut");
            scontatt1 = listin.getDouble("listin_scontofut_1");
            scontatt2 = listin.getDouble("listin_scontofut_2");
            scontatt3 = listin.getDouble("listin_scontofut_3");
            scontatt4 = listin.getDouble("listin_scontofut_4");
        }
        else
        {
            prezzobase = listin.getDouble("listin_prezatt");
            ricaratt = listin.getDouble("listin_ricaratt");
            scontatt1 = listin.getDouble("listin_scontoatt_1");
            scontatt2 = listin.getDouble("listin_scontoatt_2");
            scontatt3 = listin.getDouble("listin_scontoatt_3");
            scontatt4 = listin.getDouble("listin_scontoatt_4");
        }

        // gestione della modalità di prezzo
        if (modprezz != null && modprezz > Gest_Listin.MODPREZZ_NULL && modvalue != null && !modvalue.equals(Globs.DEF_DOUBLE))
        {
            // With base 100 and modvalue 10, mode 1 gives 110, mode 2 gives 110, mode 3 gives 10
            // and mode 4 gives 10. Any other mode, a null mode or value, or a value equal to
            // Globs.DEF_DOUBLE keeps the base price.
            if (modprezz == Gest_Listin.MODPREZZ_PERCVAR)
                prezzo = prezzobase + prezzobase * modvalue / 100;				// (%) sul prezzo di listino
            else if (modprezz == Gest_Listin.MODPREZZ_IMPOVAR)
                prezzo = prezzobase + modvalue; 							// (€)
            else if (modprezz == Gest_Listin.MODPREZZ_RAPPDIV)
                prezzo = prezzobase / modvalue;
            else if (modprezz == Gest_Listin.MODPREZZ_IMPOFIX)				// (€) fisso
                prezzo = modvalue;
            else
                prezzo = prezzobase;
        }
        else
            prezzo = prezzobase;

        // applico eventuali condizioni di pagamento
        if (pagamen == null)
        {
            // Discounts are chained, each on the already reduced price: 10 and 5 on 110 give 99
            // and then 94.05, not a flat 15%.
            if (!scontatt1.equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - (prezzo * scontatt1 / 100);
            if (!scontatt2.equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - (prezzo * scontatt2 / 100);
            if (!scontatt3.equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - (prezzo * scontatt3 / 100);
            if (!scontatt4.equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - (prezzo * scontatt4 / 100);
        }
        else if (pagamen.equals(1))	// sconti applicati al prezzo e poi azzerati
        {
            // With pagamen 1 the discounts are applied here and then zeroed, so the returned map
            // shows them as already inside the price.
            if (!scontatt1.equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - (prezzo * scontatt1 / 100);
            if (!scontatt2.equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - (prezzo * scontatt2 / 100);
            if (!scontatt3.equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - (prezzo * scontatt3 / 100);
            if (!scontatt4.equals(Globs.DEF_DOUBLE))
                prezzo = prezzo - (prezzo * scontatt4 / 100);
            scontatt1 = Globs.DEF_DOUBLE;
            scontatt2 = Globs.DEF_DOUBLE;
            scontatt3 = Globs.DEF_DOUBLE;
            scontatt4 = Globs.DEF_DOUBLE;
        }
        else if (pagamen.equals(2)) // prezzo di listino completo
        {
            // With pagamen 2 the discounts are zeroed without being applied, giving the full list
            // price. Any other non-null value neither applies nor zeroes them, so they are
            // returned but left out of the price.
            scontatt1 = Globs.DEF_DOUBLE;
            scontatt2 = Globs.DEF_DOUBLE;
            scontatt3 = Globs.DEF_DOUBLE;
            scontatt4 = Globs.DEF_DOUBLE;
        }

        // applico coefficienti infine
        if (coefmoltip > 1)
            prezzo = prezzo * coefmoltip;
        // The multiplier (used only above 1) and then the markup act on the discounted price:
        // 94.05 with a markup of 10 becomes 103.455.
        if (!ricaratt.equals(Globs.DEF_DOUBLE))
            prezzo = prezzo + (prezzo * ricaratt / 100);

        // prendi - paghi
        prendi = listin.getInt("listin_prendi");
        paghi = listin.getInt("listin_paghi");
        // Take-n-pay-m: with prendi 3, paghi 2 and a quantity of at least 3, the price becomes two
        // thirds of itself, for example 90 to 60. Either value at 0 turns the rule off.
        if (prendi != 0 && paghi != 0)
        {
            if (qta >= prendi)
            {
                if (!prezzo.equals(Globs.DEF_DOUBLE))
                    prezzo = ((double) paghi / (double) prendi) * prezzo;
            }
        }

        // calcolo lo sconto per quantità
        qtascon_1 = listin.getDouble("listin_qtascon_1");
        qtascon_2 = listin.getDouble("listin_qtascon_2");
        qtascon_3 = listin.getDouble("listin_qtascon_3");
        qtascon_4 = listin.getDouble("listin_qtascon_4");
        sconqta_1 = listin.getDouble("listin_sconqta_1");
        sconqta_2 = listin.getDouble("listin_sconqta_2");
        sconqta_3 = listin.getDouble("listin_sconqta_3");
        sconqta_4 = listin.getDouble("listin_sconqta_4");
        // Tiers are tested from 4 down to 1 and only the first match applies. Here sconqta_n is
        // the quantity threshold and qtascon_n the percentage: thresholds 10 and 50 with 5% and
        // 8%, and a quantity of 60, give only the 8% cut.
        if (!sconqta_4.equals(Globs.DEF_DOUBLE) && !qtascon_4.equals(Globs.DEF_DOUBLE) && qta >= sconqta_4
                && !prezzo.equals(Globs.DEF_DOUBLE))
            prezzo = prezzo - (prezzo * qtascon_4 / 100);
        else if (!sconqta_3.equals(Globs.DEF_DOUBLE) && !qtascon_3.equals(Globs.DEF_DOUBLE) && qta >= sconqta_3
                && !prezzo.equals(Globs.DEF_DOUBLE))
            prezzo = prezzo - (prezzo * qtascon_3 / 100);
        else if (!sconqta_2.equals(Globs.DEF_DOUBLE) && !qtascon_2.equals(Globs.DEF_DOUBLE) && qta >= sconqta_2
                && !prezzo.equals(Globs.DEF_DOUBLE))
            prezzo = prezzo - (prezzo * qtascon_2 / 100);
        else if (!sconqta_1.equals(Globs.DEF_DOUBLE) && !qtascon_1.equals(Globs.DEF_DOUBLE) && qta >= sconqta_1
                && !prezzo.equals(Globs.DEF_DOUBLE))
            prezzo = prezzo - (prezzo * qtascon_1 / 100);

        // A listin_arrotond of 10 skips rounding; any other value is passed as it is to
        // Globs.DoubleRound.
        if (listin.getInt("listin_arrotond") != 10)
            prezzo = Globs.DoubleRound(prezzo, listin.getInt("listin_arrotond"));

        // preparo un hashmap con tutti i valori variati
        oritempa = Globs.copy_hashmap(listin);
        // If the copy is null, the method returns null. prezzobase keeps the chosen list price,
        // while listin_prezatt is overwritten with the final computed price.
        if (oritempa != null)
        {
            oritempa.put("prezzobase", prezzobase);
            oritempa.put("listin_lordiva", lordiva);
            oritempa.put("listin_prezatt", prezzo);
            oritempa.put("listin_ricaratt", ricaratt);
            oritempa.put("listin_scontoatt_1", scontatt1);
            oritempa.put("listin_scontoatt_2", scontatt2);
            oritempa.put("listin_scontoatt_3", scontatt3);
            oritempa.put("listin_scontoatt_4", scontatt4);
        }

        return oritempa;
    }

}
