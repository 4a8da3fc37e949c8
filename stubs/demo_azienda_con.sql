-- Demo data of the account statement (base/con1800) in the general database: the print
-- layout "EC" of con1800 in coordi, read by con1800 and globs/ScriviPDF (coordi_progr = program,
-- coordi_type 0 object 0 numprog 0 = general row listed by utility/uti0580; type 1 = page fields
-- (values from the first movcon row, the company and the filters); types 2-5 = body sections:
-- headings, one line per reference document, totals, bank). Objects: 1 = value of the key in
-- coordi_param, 3 = the text itself. Y offsets from the top of the page; body lines follow the body row.

INSERT INTO coordi (coordi_code, coordi_progr, coordi_numprog, coordi_type, coordi_object, coordi_descript,
                    coordi_tablegen, coordi_tablejoin, coordi_corpostart, coordi_corpoend, coordi_corposalto) VALUES
 ('EC', 'con1800', 0, 0, 0, 'Estratto conto', 'movcon',
  'LEFT JOIN clifor ON clifor_codetype = movcon_tipoconto AND clifor_code = movcon_sottoconto', 170, 780, 16);

-- coordi_align: 0 left, 2 right (PdfContentByte); coordi_zeronum blanks a zero amount
INSERT INTO coordi (coordi_code, coordi_progr, coordi_numprog, coordi_type, coordi_object, coordi_param, coordi_posx,
                    coordi_posy, coordi_align, coordi_fontname, coordi_fontdim, coordi_formato, coordi_zeronum) VALUES
 ('EC', 'con1800', 1, 1, 3, 'ESTRATTO CONTO', 40, 40, 0, 'Helvetica-Bold', 16, '', 0),
 ('EC', 'con1800', 2, 1, 1, 'azienda_ragsoc', 40, 70, 0, 'Helvetica', 10, '', 0),
 ('EC', 'con1800', 3, 1, 1, 'azienda_indcompdom', 40, 84, 0, 'Helvetica', 10, '', 0),
 ('EC', 'con1800', 4, 1, 1, 'clifor_ragsoc', 320, 100, 0, 'Helvetica-Bold', 11, '', 0),
 ('EC', 'con1800', 5, 1, 1, 'clifor_ragind', 320, 114, 0, 'Helvetica', 10, '', 0),
 ('EC', 'con1800', 6, 1, 1, 'clifor_ragcom', 320, 128, 0, 'Helvetica', 10, '', 0),
 ('EC', 'con1800', 7, 1, 3, 'Periodo:', 40, 140, 0, 'Helvetica', 10, '', 0),
 ('EC', 'con1800', 8, 1, 1, 'REGDATEINIZ', 90, 140, 0, 'Helvetica', 10, '', 0),
 ('EC', 'con1800', 9, 1, 1, 'REGDATEFINE', 170, 140, 0, 'Helvetica', 10, '', 0),
 ('EC', 'con1800', 10, 2, 3, 'Documento di riferimento', 40, 0, 0, 'Helvetica-Bold', 10, '', 0),
 ('EC', 'con1800', 11, 2, 3, 'Dare', 400, 0, 2, 'Helvetica-Bold', 10, '', 0),
 ('EC', 'con1800', 12, 2, 3, 'Avere', 480, 0, 2, 'Helvetica-Bold', 10, '', 0),
 ('EC', 'con1800', 13, 2, 3, 'Saldo', 560, 0, 2, 'Helvetica-Bold', 10, '', 0),
 ('EC', 'con1800', 14, 3, 1, 'CC_RIFDOCDESC', 40, 0, 0, 'Helvetica', 10, '', 0),
 ('EC', 'con1800', 15, 3, 1, 'CC_DARE', 400, 0, 2, 'Helvetica', 10, '#,##0.00', 1),
 ('EC', 'con1800', 16, 3, 1, 'CC_AVERE', 480, 0, 2, 'Helvetica', 10, '#,##0.00', 1),
 ('EC', 'con1800', 17, 3, 1, 'CC_SALDO_PROGR', 560, 0, 2, 'Helvetica', 10, '#,##0.00', 0),
 ('EC', 'con1800', 18, 4, 3, 'Totali', 40, 0, 0, 'Helvetica-Bold', 10, '', 0),
 ('EC', 'con1800', 19, 4, 1, 'CR_TOTDARE', 400, 0, 2, 'Helvetica-Bold', 10, '#,##0.00', 0),
 ('EC', 'con1800', 20, 4, 1, 'CR_TOTAVERE', 480, 0, 2, 'Helvetica-Bold', 10, '#,##0.00', 0),
 ('EC', 'con1800', 21, 4, 1, 'CR_TOTSALDO', 560, 0, 2, 'Helvetica-Bold', 10, '#,##0.00', 0),
 ('EC', 'con1800', 22, 5, 1, 'CF_BANCADESC', 40, 0, 0, 'Helvetica', 10, '', 0),
 ('EC', 'con1800', 23, 5, 1, 'CF_BANCAIBAN', 320, 0, 0, 'Helvetica', 10, '', 0);
