// Solution schema for HSQLDB, applied by InitDatabase after the user management script, in the
// same format. A solution adds its own sections here.

#VER 1.0
create table idnamemap (id integer not null, name varchar(255) not null, type varchar(255) not null, primary key (id))
