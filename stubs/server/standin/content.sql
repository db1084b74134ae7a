-- Schema and sample data of the content bundle that the content service stand-in (ContentService)
-- builds. Every drug, formula and text here is invented for tests; none of it is medical
-- information.

create table drug_idx (drug_id integer, name text, has_generic integer);
create table drug_class_idx (class_id integer primary key, title text);
create table drug_class_int (class_id integer, drug_id integer);
create table drug_section (section_id integer primary key, title text);
create table drug_sub_section (sub_section_id integer primary key, section_id integer, title text, sorter integer);
create table drug_mono (drug_id integer, sub_section_id integer, monograph text);
create table formula_idx (formula_id integer primary key, title text);
create table formula_section (section_id integer primary key, value text, sorter integer);
create table formula_table (formula_id integer, section_id integer, per_100_cal_value text, per_liter_value text);
create table product_notes (formula_id integer, note_id integer, value text);
create table whats_new (key text, value text);
create table app_about (version text, padlockdate text);
create table app_state (key text, value text);
create table enterprise_users (start_date text, end_date text, password text, is_expired integer not null default 0);

-- has_generic 0 is the generic name, 1 a brand name of the same drug
insert into drug_idx values
  (101, 'Amidorex', 0), (101, 'Rexadin', 1), (101, 'Neorex Drops', 1),
  (102, 'Caffalor Citrate', 0),
  (103, 'Fentaquine', 0), (103, 'Quinadol', 1),
  (104, 'Ostrevan', 0),
  (105, 'Lumacet', 0),
  (106, 'Zinfenate', 0), (106, 'Zinfex', 1);

insert into drug_class_idx values
  (1, 'Anti-infectives'), (2, 'Respiratory Stimulants'),
  (3, 'Analgesics and Sedatives'), (4, 'Vitamins and Minerals');
insert into drug_class_int values
  (1, 101), (1, 104), (2, 102), (3, 103), (3, 106), (4, 105), (4, 106);

insert into drug_section values
  (0, 'Title'), (1, 'Generic Names'), (2, 'Dose'), (3, 'Uses'),
  (4, 'Black Box Warning'), (5, 'Pharmacology'), (6, 'References');
insert into drug_sub_section values
  (10, 0, 'Title', 1), (11, 1, 'Generic Names', 2), (20, 4, 'Black Box Warning', 3),
  (30, 2, 'Dose', 4), (31, 2, 'Renal Adjustment', 5), (40, 3, 'Uses', 6),
  (50, 5, 'Pharmacology', 7), (60, 6, 'References', 8);

insert into drug_mono values
  (101, 10, '<h1>Amidorex</h1>'),
  (101, 11, '<p>Amidorex; Rexadin; Neorex Drops</p>'),
  (101, 30, '<p>Sample dose text: 7 mg/kg per dose every 12 hours.</p>'),
  (101, 31, '<p>Sample text: lengthen the interval when urine output falls.</p>'),
  (101, 40, '<p>Sample use: invented infections of the invented kind.</p>'),
  (101, 50, '<p>Sample text: cleared by the kidneys.</p>'),
  (101, 60, '<li id="citation_1">Sample Author A. An invented study. Sample Journal 2001;1:1.</li>'),
  (102, 10, '<h1>Caffalor Citrate</h1>'),
  (102, 30, '<p>Sample dose text: 15 mg/kg once, then 4 mg/kg daily.</p>'),
  (102, 40, '<p>Sample use: pauses in breathing of preterm infants.</p>'),
  (102, 50, ''),
  (103, 10, '<h1>Fentaquine</h1>'),
  (103, 20, '<p><b>Sample warning:</b> may slow breathing; watch closely.</p>'),
  (103, 30, '<p>Sample dose text: 1 mcg/kg per dose as needed.</p>'),
  (103, 40, '<p>Sample use: invented pain relief.</p>'),
  (104, 30, '<p>Sample dose text: 3 mg/kg daily.</p>'),
  (104, 40, '<p>Sample use: invented fungal infections.</p>'),
  (105, 30, '<p>Sample dose text: 400 units daily.</p>'),
  (106, 30, '<p>Sample dose text: 0.5 mg/kg daily.</p>'),
  (106, 50, '<p>Sample text: stored in the liver.</p>');

insert into formula_idx values
  (201, 'Lactavia Preterm 24'), (202, 'Lactavia Term'),
  (203, 'Milkwell Fortifier'), (204, 'Soybright Infant');
insert into formula_section values
  (1, 'Calories', 1), (2, 'Protein, g', 2), (3, 'Fat, g', 3),
  (4, 'Carbohydrate, g', 4), (5, 'Calcium, mg', 5), (6, 'Iron, mg', 6);
insert into formula_table values
  (201, 1, '100', '810'), (201, 2, '3.0', '24.3'), (201, 3, '5.1', '41.3'),
  (201, 4, '11.0', '89.1'), (201, 5, '180', '1458'), (201, 6, '1.8', '14.6'),
  (202, 1, '100', '680'), (202, 2, '2.1', '14.3'), (202, 3, '5.3', '36.0'), (202, 4, '11.2', '76.2'),
  (203, 1, '100', '1150'), (203, 2, '3.4', '39.1'), (203, 5, '150', '1725'),
  (204, 1, '100', '670');

insert into product_notes values
  (201, 1, 'Product Notes'),
  (201, 2, 'Sample note: ready to feed in 60 mL bottles.'),
  (201, 5, 'whey protein, milk protein'),
  (201, 6, 'sunflower oil, coconut oil'),
  (201, 7, 'lactose, maltodextrin'),
  (201, 10, '<table><caption>Sample mixing table</caption><tr><td>Scoops</td><td>Water, mL</td></tr><tr><td>1</td><td>30</td></tr></table>'),
  (202, 1, 'Product Notes'),
  (202, 5, 'milk protein'),
  (202, 10, '<table><caption>Sample table A</caption><tr><td>1</td></tr></table><table><caption>Sample table B</caption><tr><td>2</td></tr></table>');

-- keys: "title", keys ending in "e" are headings, other keys hold pipe-separated lists
insert into whats_new values
  ('title', 'What is new in this sample content'),
  ('monograph_update', 'New Monographs'),
  ('monographs', 'Zinfenate|Lumacet|amidorex'),
  ('formula_update', 'Updated Formulas'),
  ('formulas', 'Soybright Infant| Lactavia® Term');

insert into app_about values ('1.0', '2099-12-31');

-- a current password, one marked expired, one past its end date, one ending within 10 days
insert into enterprise_users values
  ('2024-01-01', '2099-12-31', 'NURSERY-2099', 0),
  ('2023-01-01', '2099-12-31', 'WARD-EXPIRED', 1),
  ('2022-01-01', '2023-06-30', 'CLINIC-2023', 0),
  (date('now', 'localtime', '-30 days'), date('now', 'localtime', '+7 days'), 'UNIT-SOON', 0);
