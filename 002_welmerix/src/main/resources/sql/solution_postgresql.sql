// Solution schema for PostgreSQL, applied by InitDatabase after the user management script, in the
// same format. A solution adds its own sections here.

#VER 1.0
create table idnamemap (id integer not null, name varchar(255) not null, type varchar(255) not null, primary key (id))

#VER 1.1
create table report_entry (id serial, reportName varchar(255), userName varchar(255), reportType varchar(255), createDate bigint not null, status integer not null, primary key (id))

#VER 1.3
create table rubix_filter (id serial, name varchar(255), moduleId varchar(255), username varchar(255), description varchar(255), filterMap bytea, searchRequest bytea, responseFilters bytea, version integer not null, primary key (id), foreign key (username) references userinfo (userName))

// idnamemap joined section 1.0 after databases had applied that section without it
#VER 1.4
create table if not exists idnamemap (id integer not null, name varchar(255) not null, type varchar(255) not null, primary key (id))
