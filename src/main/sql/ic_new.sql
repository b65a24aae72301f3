-- The source of assets/databases/ic_new, which build/android.sh makes with sqlite3.
-- Invented sample rows only. DBAssetHelper opens the asset as version 16.
PRAGMA user_version = 16;

-- The hymns of "imnuri": ids run 1, 2, 3, ... with no gap (the list scrolls to position id - 1).
CREATE TABLE TITLU_IMNURI (_id INTEGER PRIMARY KEY, TITLU TEXT, FAVORIT INTEGER);
INSERT INTO TITLU_IMNURI (_id, TITLU) VALUES
    (1, 'Cântare de dimineață'),
    (2, 'Pe cărarea vieții'),
    (3, 'Lumină în zori'),
    (4, 'Cu bucurie vom cânta'),
    (5, 'Pace peste ape'),
    (6, 'Harul cel bogat'),
    (7, 'Sus pe munte'),
    (8, 'Glas de laudă'),
    (9, 'Inimi recunoscătoare'),
    (10, 'Steaua serii'),
    (11, 'Drumul spre casă'),
    (12, 'Izvor de viață'),
    (13, 'Ploaie de har'),
    (14, 'Slăvit să fie Numele');

-- The verses of each hymn, in verse order. The STROFA of a hymn's first row is its layout type:
-- 0 verses only; -1 the refrain (STROFA -1) after each verse; -2 the refrain (STROFA -2) after each
-- verse, or before it for the hymns that TextMelodie lists (14); -3 verse and refrain alternating.
CREATE TABLE IMNURI (IMN INTEGER, STROFA INTEGER, TEXTIMN TEXT);
INSERT INTO IMNURI (IMN, STROFA, TEXTIMN) VALUES
    (1, 0, 'Zorii se ridică
Noi cântăm în cor
'),
    (1, 1, 'Ziua ne cheamă
La lucru și dor'),
    (2, -1, 'Mergem pe cărare
Cu pas ușor'),
    (2, 0, 'Drumul e lung'),
    (2, 1, 'Seara e caldă'),
    (3, -2, 'Lumină, lumină'),
    (3, 0, 'Zorii se aprind'),
    (3, 1, 'Cerul se deschide'),
    (4, -3, 'Cântăm cu bucurie'),
    (4, -2, 'Aleluia'),
    (4, -1, 'Cântăm cu mulțumire'),
    (4, 0, 'Aleluia, amin'),
    (5, 0, 'Peste ape liniștite
Se vede un curcubeu'),
    (6, 0, 'Har bogat ne este dat'),
    (7, 0, 'Sus pe munte e lumină'),
    (8, 0, 'Un glas de laudă se aude'),
    (9, 0, 'Inimi ce mulțumesc'),
    (10, 0, 'Steaua serii strălucește'),
    (11, 0, 'Drumul ne duce acasă'),
    (12, 0, 'Izvorul curge lin'),
    (13, 0, 'Ploaia cade peste câmp'),
    (14, -2, 'Slăvit să fie Numele'),
    (14, 0, 'Prima strofă a cântării'),
    (14, 1, 'A doua strofă a cântării');

-- TITLU and IMNURI (the hymn ids) for the Categorii tab, CATEGORII (the name) for ListaCategorii.
CREATE TABLE CATEGORII (_id INTEGER PRIMARY KEY, TITLU TEXT, IMNURI TEXT, CATEGORII TEXT);
INSERT INTO CATEGORII VALUES
    (1, 'Laudă', '1,4,8', 'Laudă'),
    (2, 'Rugăciune', '2,9,13', 'Rugăciune'),
    (3, 'Har', '6,13,14', 'Har');

-- The older screens: each category's hymns, the favourites and the numbered titles.
CREATE TABLE TITLUCATEGORII (CATEGORIE INTEGER, IMN INTEGER);
INSERT INTO TITLUCATEGORII VALUES (1, 1), (1, 4), (1, 8), (2, 2), (2, 9), (2, 13), (3, 6), (3, 13), (3, 14);
CREATE TABLE FAVORITE (_id INTEGER PRIMARY KEY);
CREATE VIEW NRTITLU AS SELECT _id, TITLU FROM TITLU_IMNURI;

-- The other collections: the whole text of each song in TEXTIMN, its "Refren:" labels included.
CREATE TABLE AMICUS (_id INTEGER PRIMARY KEY, TITLU TEXT, TEXTIMN TEXT, FAVORIT INTEGER);
INSERT INTO AMICUS (_id, TITLU, TEXTIMN) VALUES
    (1, 'Prieteni buni', '1. Prieteni buni am găsit
Și împreună am pornit

Refren:
Cântăm cu toții, cântăm

2. Pe drum lung am mers
Și la capăt am ajuns

Refren:
Cântăm cu toții, cântăm
'),
    (2, 'Vara în tabără', 'Soarele e sus
Și ziua e lungă');
CREATE TABLE COMPANIONI (_id INTEGER PRIMARY KEY, TITLU TEXT, TEXTIMN TEXT, FAVORIT INTEGER);
INSERT INTO COMPANIONI (_id, TITLU, TEXTIMN) VALUES
    (1, 'Împreună mergem', 'Mergem împreună
Pe cărări de munte'),
    (2, 'Focul de tabără', 'Focul arde în noapte');
CREATE TABLE EXPLORATORI (_id INTEGER PRIMARY KEY, TITLU TEXT, TEXTIMN TEXT, FAVORIT INTEGER);
INSERT INTO EXPLORATORI (_id, TITLU, TEXTIMN) VALUES
    (1, 'Busola', 'Busola arată nordul'),
    (2, 'Harta', 'Pe hartă găsim drumul');
CREATE TABLE LICURICI (_id INTEGER PRIMARY KEY, TITLU TEXT, TEXTIMN TEXT, FAVORIT INTEGER);
INSERT INTO LICURICI (_id, TITLU, TEXTIMN) VALUES
    (1, 'Licurici mic', 'Licurici, licurici
Luminează aici'),
    (2, 'Stele mici', 'Stele mici pe cer');
