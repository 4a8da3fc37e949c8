-- Demo data of the company database "jcomet_demo" (utenti_dbazienda of user demo): one company and
-- a few rows for each job. Documents: FT sales invoice (typedoc 4, causale VEN, protocol V),
-- DDT transport document (typedoc 3, DDT, D), RAP trip report (typedoc 11, RAP, R); one of each is
-- dated today, as the document lists start on the current day.
-- Customers (clifor_codetype 0): 1, 2; supplier (1): 1. Articles: ART001, ART002, SRV001.

INSERT INTO azienda (azienda_code, azienda_ragsoc, azienda_ragpiva, azienda_ragcf, azienda_domind, azienda_domnum,
                     azienda_domcap, azienda_domcom, azienda_domprv, azienda_legind, azienda_legnum, azienda_legcap,
                     azienda_legcom, azienda_legprv, azienda_telefono_1, azienda_email_azi, azienda_codlisven)
VALUES ('0', 'Demo S.r.l.', '01234567890', '01234567890', 'Via Garibaldi', '1', '20121', 'Milano', 'MI',
        'Via Garibaldi', '1', '20121', 'Milano', 'MI', '02 1234567', 'info@demo.example', 'L1');

INSERT INTO aziconf (aziconf_code) VALUES ('0');

INSERT INTO tabiva (tabiva_code, tabiva_descript, tabiva_percaliq) VALUES ('22', 'Aliquota 22%', 22), ('10', 'Aliquota 10%', 10);
INSERT INTO tabum (tabum_code, tabum_descript) VALUES ('PZ', 'Pezzi'), ('KG', 'Chilogrammi'), ('H', 'Ore');
INSERT INTO tabdepos (tabdepos_code, tabdepos_descript) VALUES ('01', 'Magazzino centrale');

-- causali: 2 = subtract, 1 = add, 3 = set (Gest_Mag.calcola_giacenza_query); typemov 2 = uscita
INSERT INTO causmag (causmag_code, causmag_descript, causmag_typesogg, causmag_typemov, causmag_deposito,
                     causmag_giacatt, causmag_qtaven, causmag_valven, causmag_ultdtscar, causmag_ultprezven) VALUES
 ('VEN', 'Vendita', 0, 2, '01', 2, 1, 1, 3, 3),
 ('DDT', 'Consegna con DDT', 0, 2, '01', 2, 1, 1, 3, 3),
 ('RAP', 'Rapporto di viaggio', 0, 0, '01', 0, 0, 0, 0, 0);

INSERT INTO tabdoc (tabdoc_code, tabdoc_descript, tabdoc_typedoc, tabdoc_typeprez, tabdoc_codecausmag, tabdoc_codeprot) VALUES
 ('FT', 'Fattura immediata', 4, 0, 'VEN', 'V'),
 ('DDT', 'Documento di trasporto', 3, 0, 'DDT', 'D'),
 ('RAP', 'Rapporto di viaggio', 11, 0, 'RAP', 'R');

INSERT INTO tabprot (tabprot_code, tabprot_anno, tabprot_descript, tabprot_lastprot) VALUES
 ('V', YEAR(CURDATE()), 'Vendite', 1), ('D', YEAR(CURDATE()), 'DDT', 1), ('R', YEAR(CURDATE()), 'Rapporti di viaggio', 1);

INSERT INTO pardoc (pardoc_code, pardoc_descript, pardoc_copiedoc, pardoc_traspcaus, pardoc_aspettobeni, pardoc_commprodauto) VALUES
 ('FT', 'Fattura immediata', 1, '', '', 'NOTA'),
 ('DDT', 'Documento di trasporto', 1, 'Vendita', 'Scatole', ''),
 ('RAP', 'Rapporto di viaggio', 1, '', '', '');

INSERT INTO abildocs (abildocs_utente, abildocs_utigroup, abildocs_applic, abildocs_docpredef) VALUES
 ('demo', '', 'mag0100', 'FT'), ('demo', '', 'mag0100_trasp', 'DDT');

INSERT INTO clifor (clifor_codetype, clifor_code, clifor_ragsoc, clifor_ragind, clifor_ragnum, clifor_ragcap, clifor_ragcom,
                    clifor_ragprv, clifor_ragpiva, clifor_ragcf, clifor_telefono_1, clifor_telefono_3, clifor_email_gen,
                    clifor_codlis, clifor_fido) VALUES
 (0, 1, 'Rossi Mario S.r.l.', 'Via Roma', '10', '10121', 'Torino', 'TO', '11111111111', '11111111111', '011 111111', '+39 333 1111111', 'rossi@cliente.example', 'L1', 5000),
 (0, 2, 'Bianchi Costruzioni S.p.A.', 'Corso Italia', '5', '16121', 'Genova', 'GE', '22222222222', '22222222222', '010 222222', '', 'bianchi@cliente.example', 'L1', 0),
 (1, 1, 'Forniture Verdi S.n.c.', 'Via Dante', '3', '40121', 'Bologna', 'BO', '33333333333', '33333333333', '051 333333', '', 'verdi@fornitore.example', '', 0);

-- destination of customer 1 (type 0) and a contact of customer 1 (type 6 = clifor_codetype + 6)
INSERT INTO varind (varind_type, varind_cliforcode, varind_code, varind_ragsoc, varind_ragind, varind_ragnum, varind_ragcap,
                    varind_ragcom, varind_ragprv, varind_telefono_3, varind_email) VALUES
 (0, 1, '1', 'Cantiere Lingotto', 'Via Nizza', '280', '10126', 'Torino', 'TO', '', ''),
 (6, 1, '2', 'Ufficio acquisti', '', '', '', '', '', '+39 333 1112222', 'acquisti@cliente.example');

INSERT INTO anapro (anapro_code, anapro_descript, anapro_iva, anapro_unitamis, anapro_riforn, anapro_oldcode_1, anapro_pesonetto, anapro_pesolordo) VALUES
 ('ART001', 'Vite testa esagonale 6x20', '22', 'PZ', 'VT620', 'OLD001', 0.010, 0.012),
 ('ART002', 'Olio lubrificante', '22', 'KG', 'OL1', '', 1, 1.1),
 ('SRV001', 'Ore di manodopera', '22', 'H', '', '', 0, 0);

INSERT INTO barcode (barcode_barcode, barcode_code) VALUES ('8001234567890', 'ART001'), ('8001234567891', 'ART002');

-- UCC/EAN128 read by PopRigaDocActivity: AI 01 (14 chars, leading zeros dropped) = article, AI 10 = lot
INSERT INTO barcode128 (barcode128_applic, barcode128_codetab, barcode128_descript, barcode128_codeai_1, barcode128_campo_1,
                        barcode128_gesmode_1, barcode128_codeai_2, barcode128_campo_2) VALUES
 ('mag0100', '', 'Etichetta articolo/lotto', '01', 'movmag_codepro', 1, '10', 'movmag_numlotto');

-- price list L1, prices to 2 decimals (listin_arrotond) and no future price (listin_dtvig empty):
-- header row (listin_pro = '') and one row per article
INSERT INTO listin (listin_code, listin_type, listin_clifor, listin_pro, listin_descript, listin_valuta, listin_prezatt, listin_dtvig, listin_arrotond) VALUES
 ('L1', 0, 0, '', 'Listino vendita', 'EUR', 0, '0000-00-00', 2),
 ('L1', 0, 0, 'ART001', 'Listino vendita', 'EUR', 0.50, '0000-00-00', 2),
 ('L1', 0, 0, 'ART002', 'Listino vendita', 'EUR', 12.00, '0000-00-00', 2),
 ('L1', 0, 0, 'SRV001', 'Listino vendita', 'EUR', 35.00, '0000-00-00', 2);

INSERT INTO giacen (giacen_codepro, giacen_codedep, giacen_codetag, giacen_codecol, giacen_giaciniz, giacen_giacatt, giacen_costoiniz) VALUES
 ('ART001', '01', '', '', 1000, 990, 0.20), ('ART002', '01', '', '', 50, 48, 6.00);

INSERT INTO commen (commen_type, commen_codetype, commen_code, commen_descript, commen_testo) VALUES
 (0, '', '1', 'Consegna', 'Consegna al piano.'),
 (3, 'ART001', 'NOTA', 'Nota articolo', 'Confezione da 100 pezzi.'),
 (4, 'FT', '1', 'Pagamento', 'Pagamento a 30 giorni data fattura.'),
 (5, 'FT', '1', 'Invio fattura', 'In allegato la fattura.');

INSERT INTO banchecc (banchecc_code, banchecc_descript, banchecc_iban, banchecc_stato) VALUES
 ('1', 'Banca Demo - Filiale di Milano', 'IT60X0542811101000000123456', 0);

INSERT INTO tabcond (tabcond_code, tabcond_cognome, tabcond_nome, tabcond_targa) VALUES ('1', 'Neri', 'Luca', 'AB123CD');
INSERT INTO traspmezzi (traspmezzi_code, traspmezzi_descript, traspmezzi_targa, traspmezzi_typemezzo) VALUES
 ('M1', 'Furgone', 'AB123CD', 0), ('M2', 'Autocarro', 'EF456GH', 0);

INSERT INTO tesdoc (tesdoc_code, tesdoc_date, tesdoc_num, tesdoc_group, tesdoc_typesogg, tesdoc_cliforcode, tesdoc_clifordesc,
                    tesdoc_codmovmag, tesdoc_coddes_1, tesdoc_descdes_1, tesdoc_conducen, tesdoc_codemezzo, tesdoc_impdoc,
                    tesdoc_impiva, tesdoc_totcolli, tesdoc_aspettobeni, tesdoc_traspcaus, tesdoc_utlastagg, tesdoc_dtlastagg) VALUES
 ('FT', CURDATE(), 1, '1', 0, 1, 'Rossi Mario S.r.l.', 'VEN', '', '', '', '', 6.10, 1.10, 0, '', '', 'demo', NOW()),
 ('DDT', CURDATE(), 1, '1', 0, 1, 'Rossi Mario S.r.l.', 'DDT', '1', 'Cantiere Lingotto', '1', 'M1', 29.28, 5.28, 1, 'Scatole', 'Vendita', 'demo', NOW()),
 ('RAP', CURDATE(), 1, '1', 0, 2, 'Bianchi Costruzioni S.p.A.', 'RAP', '', '', '1', 'M1', 0, 0, 0, '', '', 'demo', NOW());

INSERT INTO movmag (movmag_code, movmag_date, movmag_num, movmag_group, movmag_typesogg, movmag_cliforcode, movmag_riga,
                    movmag_typemov, movmag_codemov, movmag_codedep, movmag_codepro, movmag_descpro, movmag_unitamis,
                    movmag_codiva, movmag_quantita, movmag_preznettiva, movmag_imponettiva, movmag_codelistin) VALUES
 ('FT', CURDATE(), 1, '1', 0, 1, 1, 0, 'VEN', '01', 'ART001', 'Vite testa esagonale 6x20', 'PZ', '22', 10, 0.50, 5.00, 'L1'),
 ('DDT', CURDATE(), 1, '1', 0, 1, 1, 0, 'DDT', '01', 'ART002', 'Olio lubrificante', 'KG', '22', 2, 12.00, 24.00, 'L1'),
 ('RAP', CURDATE(), 1, '1', 0, 2, 1, 0, 'RAP', '01', 'SRV001', 'Ore di manodopera', 'H', '22', 1, 0, 0, '');
