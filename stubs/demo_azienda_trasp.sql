-- Transport documents: a second menu entry for trasporti/mag0100_trasp, "Rapporti di
-- viaggio", whose default document (abildocs_docpredef in demo_company_trasp.sql) is the trip
-- report RAP; the base entry "Documenti di trasporto" lists the DDTs.
INSERT INTO progra (progra_applic, progra_program, progra_package, progra_descript, progra_params) VALUES
 ('mag0100_rapp', 'mag0100_trasp', 13, 'Rapporti di viaggio', ' --confapp=docgen_typedoc=3~docgen_typedoc=11');

INSERT INTO menu (menu_code, menu_progr, menu_name) VALUES ('DEMO', 130, 'mag0100_rapp');

INSERT INTO accessi (accessi_dbazi, accessi_utente, accessi_gruppo, accessi_applic,
                     accessi_accesso, accessi_inserimento, accessi_modifica, accessi_cancellazione)
VALUES ('jcomet_demo', 'demo', 'DEMO', 'mag0100_rapp', 1, 1, 1, 1);
