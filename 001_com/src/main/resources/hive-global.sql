-- The table the SQL engine reads (QueryRequest.toSql: "global"), in the machine's PostgreSQL,
-- database test: the service-edge rows of the Insta replacement's bins (insta-bins.txt), one row
-- per hour (timestamp in seconds since 1970), account and node.
-- psql -h 127.0.0.1 -U postgres -d test -f 001_com/src/main/resources/hive-global.sql
create table if not exists global (
	timestamp bigint not null,
	SERVICE_ACCOUNT_NAME integer not null,
	DEST_DELIVERY_NODE_ID integer not null,
	DownloadVolume double precision,
	DownloadVolumePercent double precision
);
delete from global;
insert into global values
	(1356998400, 1, 1, 100, 10),
	(1356998400, 1, 2, 50, 5),
	(1356998400, 2, 1, 200, 20),
	(1357002000, 1, 1, 120, 12),
	(1357002000, 2, 2, 80, 8),
	(1357002000, 3, 1, 40, 4),
	(1357005600, 1, 1, 90, 9),
	(1357005600, 2, 1, 60, 6),
	(1357009200, 3, 2, 70, 7),
	(1357012800, 1, 2, 30, 3),
	(1357016400, 2, 2, 110, 11);
