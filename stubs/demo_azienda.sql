-- Demo data of the general database "azienda": user demo / demo (LoginActivity compares the
-- password as plain text in SQL), its group and menu, the programs the menu launches by name
-- (Gest_Lancio: delta.it.jcometapp.<Globs.PACKAGE_ITEMS[progra_package]>.<progra_program>, package
-- numbers as db/generali/Progra: 1 base, 2 utility, 4 magazzino, 5 effetti, 8 vendite, 13 trasporti),
-- the access rows granting them, and the licenze row of the demo company (azienda_ragpiva).

INSERT INTO utigroup (utigroup_name, utigroup_descript) VALUES ('DEMO', 'Gruppo dimostrativo');

INSERT INTO utenti (utenti_name, utenti_password, utenti_descript, utenti_abil, utenti_dbazienda, utenti_menu,
                    utenti_gruppo, utenti_codage, utenti_email)
VALUES ('demo', 'demo', 'Utente dimostrativo', 1, 'jcomet_demo', 'DEMO', 'DEMO', '1', '');

-- progra_params: mag0100_trasp lists DDT (typedoc 3) and trip reports (typedoc 11)
INSERT INTO progra (progra_applic, progra_program, progra_package, progra_descript, progra_params) VALUES
 ('mag0100',       'mag0100',       4,  'Documenti di magazzino', ''),
 ('mag0100_trasp', 'mag0100_trasp', 13, 'Documenti di trasporto', ' --confapp=docgen_typedoc=3~docgen_typedoc=11'),
 ('con1800',       'con1800',       1,  'Estratto conto clienti/fornitori', ''),
 ('ges2100',       'ges2100',       5,  'Banche', ''),
 ('ges2260',       'ges2260',       4,  'Tabella documenti', ''),
 ('ges5500',       'ges5500',       4,  'Listini', ''),
 ('ges3900',       'ges3900',       8,  'Conducenti', ''),
 ('trasp0100',     'trasp0100',     13, 'Mezzi di trasporto', ''),
 ('uti0580',       'uti0580',       2,  'Layout di stampa', '');

INSERT INTO menu (menu_code, menu_progr, menu_name) VALUES
 ('DEMO', 1, 'mag0100'), ('DEMO', 2, 'mag0100_trasp'), ('DEMO', 3, 'con1800'), ('DEMO', 4, 'ges2100'),
 ('DEMO', 5, 'ges2260'), ('DEMO', 6, 'ges5500'), ('DEMO', 7, 'ges3900'), ('DEMO', 8, 'trasp0100'), ('DEMO', 9, 'uti0580');

INSERT INTO accessi (accessi_dbazi, accessi_utente, accessi_gruppo, accessi_applic,
                     accessi_accesso, accessi_inserimento, accessi_modifica, accessi_cancellazione)
SELECT 'jcomet_demo', 'demo', 'DEMO', progra_applic, 1, 1, 1, 1 FROM progra;

-- only the serial the remote barcode sends (MainActivity reads licenze_numserial); the licence
-- check itself asks the licence stand-in, which always refuses
INSERT INTO licenze (licenze_codlic, licenze_numserial, licenze_user_ragsoc) VALUES ('01234567890', 'DEMO-0001', 'Demo S.r.l.');
