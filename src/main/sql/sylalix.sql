-- Builds the database template src/main/res/raw/sylalix.db, which DbHelper copies on first open:
--   rm -f src/main/res/raw/sylalix.db && sqlite3 src/main/res/raw/sylalix.db < src/main/sql/sylalix.sql
-- The API caches (recipes, collections, events, filters and their link tables) ship empty.
-- ingredientcategories, ingredients and questions are local-only and ship filled; the ingredient
-- ids and names are the same as in the API stand-in's data (stubs/api/api-data.json).

PRAGMA user_version = 1;

BEGIN TRANSACTION;

CREATE TABLE recipes(id INTEGER PRIMARY KEY, name TEXT, slug TEXT, cat TEXT, ingreds TEXT, alcohol TEXT, rating TEXT, prepare TEXT, deco TEXT, info TEXT, media_url TEXT, media_info TEXT, media_color TEXT, verified TEXT, created TEXT);
CREATE TABLE collections(id INTEGER PRIMARY KEY, name TEXT, identifier TEXT, created TEXT);
CREATE TABLE collections_recipes(collection_id INTEGER, recipe_id INTEGER);
CREATE TABLE events(id INTEGER PRIMARY KEY, name TEXT, excerpt TEXT, drinks TEXT, media_url TEXT, media_info TEXT, created TEXT);
CREATE TABLE events_recipes(event_id INTEGER, recipe_id INTEGER);
CREATE TABLE filters(id TEXT, name TEXT, cat TEXT, type TEXT, created TEXT, PRIMARY KEY (id, type));
CREATE TABLE filterconflicts(filter_id TEXT, filterconflict_id TEXT, type TEXT);
CREATE TABLE ingredientcategories(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE ingredients(id INTEGER PRIMARY KEY, name TEXT, ingredientcategory_id INTEGER);
CREATE TABLE questions(id INTEGER PRIMARY KEY, category TEXT, question TEXT);

INSERT INTO ingredientcategories(id, name) VALUES (1, 'Spirituosen');
INSERT INTO ingredientcategories(id, name) VALUES (2, 'Liköre & Wein');
INSERT INTO ingredientcategories(id, name) VALUES (3, 'Säfte');
INSERT INTO ingredientcategories(id, name) VALUES (4, 'Limonaden & Sodas');
INSERT INTO ingredientcategories(id, name) VALUES (5, 'Sirup & Süßes');
INSERT INTO ingredientcategories(id, name) VALUES (6, 'Obst & Frisches');

INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (1, 'Weißer Rum', 1);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (2, 'Brauner Rum', 1);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (3, 'Gin', 1);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (4, 'Wodka', 1);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (5, 'Tequila', 1);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (6, 'Cachaça', 1);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (7, 'Whisky', 1);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (8, 'Orangenlikör', 2);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (9, 'Kaffeelikör', 2);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (10, 'Sekt', 2);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (11, 'Rotwein', 2);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (12, 'Limettensaft', 3);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (13, 'Zitronensaft', 3);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (14, 'Orangensaft', 3);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (15, 'Ananassaft', 3);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (16, 'Cranberrysaft', 3);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (17, 'Maracujasaft', 3);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (18, 'Tonic Water', 4);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (19, 'Sodawasser', 4);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (20, 'Ginger Beer', 4);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (21, 'Cola', 4);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (22, 'Zuckersirup', 5);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (23, 'Rohrzucker', 5);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (24, 'Grenadine', 5);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (25, 'Kokoscreme', 5);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (26, 'Holunderblütensirup', 5);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (27, 'Kakaopulver', 5);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (28, 'Limette', 6);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (29, 'Minze', 6);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (30, 'Orange', 6);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (31, 'Zimtstange', 6);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (32, 'Sahne', 6);
INSERT INTO ingredients(id, name, ingredientcategory_id) VALUES (33, 'Milch', 6);

-- One "%@" per question, where the filter name goes; category = the suggest filters' cat.
INSERT INTO questions(id, category, question) VALUES (1, 'taste', 'Magst Du Deinen Drink %@');
INSERT INTO questions(id, category, question) VALUES (2, 'taste', 'Soll Dein Cocktail %@ schmecken');
INSERT INTO questions(id, category, question) VALUES (3, 'taste', 'Darf es heute %@ sein');
INSERT INTO questions(id, category, question) VALUES (4, 'alc', 'Soll Dein Drink %@ sein');
INSERT INTO questions(id, category, question) VALUES (5, 'alc', 'Magst Du Deinen Cocktail heute %@');
INSERT INTO questions(id, category, question) VALUES (6, 'base', 'Hast Du Lust auf einen Drink %@');
INSERT INTO questions(id, category, question) VALUES (7, 'base', 'Soll Dein Cocktail %@ sein');
INSERT INTO questions(id, category, question) VALUES (8, 'base', 'Darf es heute etwas %@ sein');

COMMIT;
