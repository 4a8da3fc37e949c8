-- Transport documents: default document of the "Rapporti di viaggio" entry, a
-- semitrailer for the trip rows, a DDT still open for editing (no movmag rows), the trip-report
-- protocol with a prefix ("R-" + number, Gest_Mag.getProtAlfa), and the print layouts that
-- StampaDOC reads from this database through pardoc_coordilist ("code-progr").
INSERT INTO abildocs (abildocs_utente, abildocs_utigroup, abildocs_applic, abildocs_docpredef) VALUES ('demo', '', 'mag0100_rapp', 'RAP');

INSERT INTO traspmezzi (traspmezzi_code, traspmezzi_descript, traspmezzi_targa, traspmezzi_typemezzo) VALUES ('S1', 'Semirimorchio telonato', 'XA123BB', 2);

INSERT INTO tesdoc (tesdoc_code, tesdoc_date, tesdoc_num, tesdoc_group, tesdoc_typesogg, tesdoc_cliforcode, tesdoc_clifordesc,
                    tesdoc_codmovmag, tesdoc_conducen, tesdoc_codemezzo, tesdoc_utlastagg, tesdoc_dtlastagg) VALUES
 ('DDT', CURDATE(), 0, '2', 0, 2, 'Bianchi Costruzioni S.p.A.', 'DDT', '1', 'M1', 'demo', NOW());

UPDATE tabprot SET tabprot_preftype = 4, tabprot_prefchar = 1 WHERE tabprot_code = 'R';

UPDATE pardoc SET pardoc_coordilist = 'DDT-01' WHERE pardoc_code = 'DDT';
UPDATE pardoc SET pardoc_coordilist = 'RAP-01' WHERE pardoc_code = 'RAP';

-- layouts: the GG row (numprog 0) names the data query, type 1 rows are the header (printmode 0),
-- type 3 rows one per movmag row (y from coordi_corpostart by coordi_corposalto); object 1 prints
-- the value named in coordi_param, object 3 the text itself
INSERT INTO coordi (coordi_code, coordi_progr, coordi_numprog, coordi_type, coordi_object, coordi_posx, coordi_posy,
                    coordi_fontname, coordi_fontdim, coordi_param, coordi_formato, coordi_tablegen, coordi_tablejoin,
                    coordi_corpostart, coordi_corpoend, coordi_corposalto) VALUES
 ('DDT', '01', 0, 0, 0, 0, 0, '', 0, '', '', 'tesdoc', 'LEFT JOIN movmag AS magazzino ON magazzino.movmag_code = tesdoc_code AND magazzino.movmag_date = tesdoc_date AND magazzino.movmag_num = tesdoc_num AND magazzino.movmag_group = tesdoc_group AND magazzino.movmag_typesogg = tesdoc_typesogg AND magazzino.movmag_cliforcode = tesdoc_cliforcode', 200, 760, 14),
 ('DDT', '01', 1, 1, 1, 40, 40, 'Helvetica', 14, 'azienda_ragsoc', '', '', '', 0, 0, 0),
 ('DDT', '01', 2, 1, 1, 40, 70, 'Helvetica', 11, 'FF_DOCDESC', '', '', '', 0, 0, 0),
 ('DDT', '01', 3, 1, 1, 40, 90, 'Helvetica', 11, 'tesdoc_clifordesc', '', '', '', 0, 0, 0),
 ('DDT', '01', 4, 3, 1, 40, 0, 'Helvetica', 10, 'CC_CODEPRO', '', '', '', 0, 0, 0),
 ('DDT', '01', 5, 3, 1, 120, 0, 'Helvetica', 10, 'CC_DESCTAGCOL', '', '', '', 0, 0, 0),
 ('DDT', '01', 6, 3, 1, 450, 0, 'Helvetica', 10, 'magazzino.movmag_quantita', '###,##0.00', '', '', 0, 0, 0),
 ('RAP', '01', 0, 0, 0, 0, 0, '', 0, '', '', 'tesdoc', 'LEFT JOIN movmag AS magazzino ON magazzino.movmag_code = tesdoc_code AND magazzino.movmag_date = tesdoc_date AND magazzino.movmag_num = tesdoc_num AND magazzino.movmag_group = tesdoc_group AND magazzino.movmag_typesogg = tesdoc_typesogg AND magazzino.movmag_cliforcode = tesdoc_cliforcode', 200, 760, 14),
 ('RAP', '01', 1, 1, 1, 40, 40, 'Helvetica', 14, 'azienda_ragsoc', '', '', '', 0, 0, 0),
 ('RAP', '01', 2, 1, 1, 40, 70, 'Helvetica', 11, 'FF_DOCDESC', '', '', '', 0, 0, 0),
 ('RAP', '01', 3, 1, 3, 40, 100, 'Helvetica', 11, 'Totale km:', '', '', '', 0, 0, 0),
 ('RAP', '01', 4, 1, 1, 120, 100, 'Helvetica', 11, 'FF_TRASP_TOTKM', '###,##0', '', '', 0, 0, 0),
 ('RAP', '01', 5, 3, 1, 40, 0, 'Helvetica', 10, 'CC_DESCTRASP', '', '', '', 0, 0, 0);
