-- Keyspace clo and the two tables that the pipeline starts from. The jobs create their own
-- tables and fail when one exists, so loading this starts from a fresh keyspace.
DROP KEYSPACE IF EXISTS clo;
CREATE KEYSPACE clo WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE clo.data (txid text PRIMARY KEY, price bigint, date date, postcode text, type text, newbuilt text,
  tenure text, paon text, saon text, street text, locality text, town text, district text, county text,
  ppdtype text, status text);
CREATE TABLE clo.ukapostcodes (id bigint PRIMARY KEY, postcode text, latitude float, longitude float);
