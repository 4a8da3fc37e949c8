-- Demo data of the warehouse documents (mag0100, DocumentoActivity, StampaDOC) in "jcomet_demo":
-- the print layout of FT, the customer checks of FT and what they look at, two articles and a
-- second price list. Customers 90-95 and articles MAG001/MAG002 are used by these jobs alone.

-- FT prints with layout FT-01, refuses customers with overdue bills (2) and without VAT number (2),
-- adds its amount to the customer's exposure (clifor_espddt, 1)
UPDATE pardoc SET pardoc_coordilist = 'FT-01', pardoc_checkscaden = 2, pardoc_checkpivacf = 2, pardoc_espddt = 1 WHERE pardoc_code = 'FT';

-- a payment type (typedoc >= 50) for the bills of Gest_Eff
INSERT INTO tabdoc (tabdoc_code, tabdoc_descript, tabdoc_typedoc) VALUES ('RB', 'Ricevuta bancaria', 50);

INSERT INTO clifor (clifor_codetype, clifor_code, clifor_ragsoc, clifor_ragind, clifor_ragcom, clifor_ragpiva, clifor_codlis,
                    clifor_email_gen, clifor_email_fat, clifor_blocco_4, clifor_fido, clifor_espddt) VALUES
 (0, 90, 'Magazzino Prova S.r.l.', 'Via Verdi 7', 'Pavia', '90909090909', 'L1', 'info@prova.example', 'fatture@prova.example', 0, 0, 0),
 (0, 91, 'Cliente Bloccato S.r.l.', '', '', '91919191919', 'L1', '', '', 1, 0, 0),
 (0, 92, 'Cliente Scaduti S.r.l.', '', '', '92929292929', 'L1', '', '', 0, 0, 0),
 (0, 93, 'Cliente Insoluti S.r.l.', '', '', '93939393939', 'L1', '', '', 0, 0, 0),
 (0, 94, 'Cliente Fuori Fido S.r.l.', '', '', '94949494949', 'L1', '', '', 0, 100, 150),
 (0, 95, 'Cliente Senza Partita IVA', '', '', '', 'L1', '', '', 0, 0, 0);

-- 92: a bill past its due date, not yet paid; 93: a bill returned unpaid (insoluto)
INSERT INTO effett (effett_type, effett_cliforcode, effett_typepag, effett_dtscaden, effett_dtcontab, effett_effetinsol, effett_dtreginsol) VALUES
 (0, 92, 'RB', '2020-01-31', '0000-00-00', 0, '0000-00-00'),
 (0, 93, 'RB', '2020-01-31', '2020-02-01', 1, '2020-03-01');

INSERT INTO anapro (anapro_code, anapro_descript, anapro_iva, anapro_unitamis, anapro_riforn, anapro_pesonetto, anapro_pesolordo) VALUES
 ('MAG001', 'Bulloni M8 zincati', '22', 'PZ', 'BM8', 0.1, 0.12),
 ('MAG002', 'Guarnizione in gomma', '22', 'PZ', '', 0, 0);
INSERT INTO giacen (giacen_codepro, giacen_codedep, giacen_codetag, giacen_codecol, giacen_giaciniz, giacen_giacatt) VALUES
 ('MAG001', '01', '', '', 500, 500), ('MAG002', '01', '', '', 200, 200);
-- the lot of the demo GS1-128 label (Gest_Mag.scriviGialot updates lots it finds)
INSERT INTO gialot (gialot_codepro, gialot_codedep, gialot_numlotto, gialot_giaciniz, gialot_giacatt) VALUES ('MAG001', '01', 'LOT42', 100, 100);

-- L1 prices of the two articles; L2, a second list with its own price for MAG002
INSERT INTO listin (listin_code, listin_type, listin_clifor, listin_pro, listin_descript, listin_valuta, listin_prezatt, listin_dtvig, listin_arrotond) VALUES
 ('L1', 0, 0, 'MAG001', 'Listino vendita', 'EUR', 2.00, '0000-00-00', 2),
 ('L1', 0, 0, 'MAG002', 'Listino vendita', 'EUR', 1.50, '0000-00-00', 2),
 ('L2', 0, 0, '', 'Listino rivenditori', 'EUR', 0, '0000-00-00', 2),
 ('L2', 0, 0, 'MAG002', 'Listino rivenditori', 'EUR', 1.20, '0000-00-00', 2);

-- Print layout FT-01 (StampaDOC reads coordi from the company database). Row 0 (type 0): page and
-- body band, the data query (tesdoc joined with its rows, their articles and the customer: joined
-- columns come as alias.column); type 1 = fixed fields (printmode 0 header, 2 totals), type 3 = the
-- row cycle; object 1 = the value named in coordi_param, 3 = the text itself, 4 = line, 8 = image.
INSERT INTO coordi (coordi_code, coordi_progr, coordi_numprog, coordi_type, coordi_object, coordi_descript, coordi_tablegen,
                    coordi_tablejoin, coordi_corpostart, coordi_corpoend, coordi_corposalto) VALUES
 ('FT', '01', 0, 0, 0, 'Fattura immediata', 'tesdoc',
  'LEFT JOIN movmag AS magazzino ON movmag_code = tesdoc_code AND movmag_date = tesdoc_date AND movmag_num = tesdoc_num AND movmag_group = tesdoc_group AND movmag_typesogg = tesdoc_typesogg AND movmag_cliforcode = tesdoc_cliforcode LEFT JOIN anapro AS prodotto ON anapro_code = movmag_codepro LEFT JOIN clifor ON clifor_codetype = tesdoc_typesogg AND clifor_code = tesdoc_cliforcode',
  260, 700, 14);
INSERT INTO coordi (coordi_code, coordi_progr, coordi_numprog, coordi_type, coordi_object, coordi_printmode, coordi_posx, coordi_posy,
                    coordi_fontname, coordi_fontdim, coordi_fonttype, coordi_align, coordi_param, coordi_formato, coordi_zeronum,
                    coordi_lineendx, coordi_lineendy, coordi_imagelar, coordi_imagealt) VALUES
 ('FT', '01', 1, 1, 1, 0, 40, 30, 'Helvetica', 14, 1, 0, 'azienda_ragsoc', '', 0, 0, 0, 0, 0),
 ('FT', '01', 2, 1, 1, 0, 40, 46, 'Helvetica', 9, 0, 0, 'azienda_indcompleg', '', 0, 0, 0, 0, 0),
 ('FT', '01', 3, 1, 3, 0, 40, 100, 'Helvetica', 12, 1, 0, 'Fattura', '', 0, 0, 0, 0, 0),
 ('FT', '01', 4, 1, 1, 0, 95, 100, 'Helvetica', 12, 1, 0, 'FF_DOCDESC', '', 0, 0, 0, 0, 0),
 ('FT', '01', 5, 1, 3, 0, 330, 130, 'Helvetica', 9, 0, 0, 'Spett.le', '', 0, 0, 0, 0, 0),
 ('FT', '01', 6, 1, 1, 0, 330, 146, 'Helvetica', 11, 1, 0, 'clifor_ragsoc', '', 0, 0, 0, 0, 0),
 ('FT', '01', 7, 1, 1, 0, 330, 160, 'Helvetica', 9, 0, 0, 'clifor_ragind', '', 0, 0, 0, 0, 0),
 ('FT', '01', 8, 1, 1, 0, 330, 172, 'Helvetica', 9, 0, 0, 'clifor_ragcom', '', 0, 0, 0, 0, 0),
 ('FT', '01', 9, 1, 1, 0, 330, 184, 'Helvetica', 9, 0, 0, 'clifor_ragpiva', '', 0, 0, 0, 0, 0),
 ('FT', '01', 10, 1, 3, 0, 40, 240, 'Helvetica', 9, 1, 0, 'Codice', '', 0, 0, 0, 0, 0),
 ('FT', '01', 11, 1, 3, 0, 110, 240, 'Helvetica', 9, 1, 0, 'Descrizione', '', 0, 0, 0, 0, 0),
 ('FT', '01', 12, 1, 3, 0, 380, 240, 'Helvetica', 9, 1, 2, 'Quantita', '', 0, 0, 0, 0, 0),
 ('FT', '01', 13, 1, 3, 0, 460, 240, 'Helvetica', 9, 1, 2, 'Prezzo', '', 0, 0, 0, 0, 0),
 ('FT', '01', 14, 1, 3, 0, 555, 240, 'Helvetica', 9, 1, 2, 'Importo', '', 0, 0, 0, 0, 0),
 ('FT', '01', 15, 1, 4, 0, 40, 246, '', 0, 0, 0, '', '', 0, 555, 246, 0, 0),
 ('FT', '01', 20, 3, 1, 0, 40, 0, 'Helvetica', 9, 0, 0, 'CC_CODEPRO', '', 0, 0, 0, 0, 0),
 ('FT', '01', 21, 3, 1, 0, 110, 0, 'Helvetica', 9, 0, 0, 'CC_DESCTAGCOL', '', 0, 0, 0, 0, 0),
 ('FT', '01', 22, 3, 1, 0, 380, 0, 'Helvetica', 9, 0, 2, 'magazzino.movmag_quantita', '#,##0.00', 1, 0, 0, 0, 0),
 ('FT', '01', 23, 3, 1, 0, 460, 0, 'Helvetica', 9, 0, 2, 'MOVMAG_PREZZO', '#,##0.00', 1, 0, 0, 0, 0),
 ('FT', '01', 24, 3, 1, 0, 555, 0, 'Helvetica', 9, 0, 2, 'MOVMAG_IMPORTO', '#,##0.00', 1, 0, 0, 0, 0),
 ('FT', '01', 30, 1, 3, 2, 380, 720, 'Helvetica', 9, 0, 0, 'Imponibile', '', 0, 0, 0, 0, 0),
 ('FT', '01', 31, 1, 1, 2, 555, 720, 'Helvetica', 9, 0, 2, 'TESDOC_IMPIMP', '#,##0.00', 0, 0, 0, 0, 0),
 ('FT', '01', 32, 1, 3, 2, 380, 734, 'Helvetica', 9, 0, 0, 'IVA', '', 0, 0, 0, 0, 0),
 ('FT', '01', 33, 1, 1, 2, 555, 734, 'Helvetica', 9, 0, 2, 'tesdoc_impiva', '#,##0.00', 0, 0, 0, 0, 0),
 ('FT', '01', 34, 1, 3, 2, 380, 750, 'Helvetica', 10, 1, 0, 'Totale documento', '', 0, 0, 0, 0, 0),
 ('FT', '01', 35, 1, 1, 2, 555, 750, 'Helvetica', 10, 1, 2, 'tesdoc_impdoc', '#,##0.00', 0, 0, 0, 0, 0),
 ('FT', '01', 36, 1, 3, 2, 40, 720, 'Helvetica', 9, 0, 0, 'Firma del cliente', '', 0, 0, 0, 0, 0),
 ('FT', '01', 37, 1, 8, 2, 40, 730, '', 0, 0, 0, 'FF_FIRMACLIFOR', '', 0, 0, 0, 150, 50);
