// User management, permission and launch board schema for PostgreSQL, applied by InitDatabase.
// Format: one statement per line; "//" lines are comments; "#VER x" opens the statements of
// version x, applied when x is newer than the recorded um version; "#SOL" starts a statement
// applied once per solution; "#RCID" in a statement becomes _<solution>_<cluster>.
// dblock and revision_history are created by InitDatabase itself.
// Generated ids are serial columns, whose sequences (<table>_id_seq) PostgreSQLCustomDialect names.

#VER 1.0
create table userinfo (userName varchar(255) not null, password varchar(255), email varchar(255), enabled boolean not null, timeZone varchar(255), lastLoginHost varchar(255), lastLoginTimeStamp timestamp, version integer not null, primary key (userName))
create table groupinfo (groupName varchar(255) not null, version integer not null, primary key (groupName))
create table roleinfo (id serial, roleName varchar(255) not null, version integer not null, primary key (id), unique (roleName))
create table user_group (userName varchar(255) not null, groupName varchar(255) not null, primary key (userName, groupName), foreign key (userName) references userinfo (userName), foreign key (groupName) references groupinfo (groupName))
create table user_role (userName varchar(255) not null, roleId integer not null, primary key (userName, roleId), foreign key (userName) references userinfo (userName), foreign key (roleId) references roleinfo (id))
create table group_role (groupName varchar(255) not null, roleId integer not null, primary key (groupName, roleId), foreign key (groupName) references groupinfo (groupName), foreign key (roleId) references roleinfo (id))
create table publication (reportId integer not null, primary key (reportId))
create table publication_user (reportId integer not null, userName varchar(255) not null, primary key (reportId, userName), foreign key (reportId) references publication (reportId), foreign key (userName) references userinfo (userName))
create table publication_group (reportId integer not null, groupName varchar(255) not null, primary key (reportId, groupName), foreign key (reportId) references publication (reportId), foreign key (groupName) references groupinfo (groupName))
create table userhistory (id bigserial, userName varchar(255), password varchar(255), creationTimeStamp timestamp, primary key (id))
create table DimensionPermissionData (userId varchar(255) not null, dimensionValue bytea, primary key (userId))
create table ModulePermissionData (roleId integer not null, primary key (roleId))
create table role_modules (role_id integer not null, modules varchar(255), foreign key (role_id) references ModulePermissionData (roleId))
create table ServicePermissionData (roleId integer not null, primary key (roleId))
create table ServiceOperation (roleIdp integer not null, serviceTypeId varchar(255) not null, permissionValue integer not null, primary key (roleIdp, serviceTypeId))
create table service_operation_permission (roleId integer not null, roleIdp integer not null, serviceTypeId varchar(255) not null, primary key (roleId, roleIdp, serviceTypeId), unique (roleIdp, serviceTypeId), foreign key (roleId) references ServicePermissionData (roleId), foreign key (roleIdp, serviceTypeId) references ServiceOperation (roleIdp, serviceTypeId))
create table launchboard (id bigserial, userName varchar(255), displayName varchar(255), universal boolean not null, data bytea, primary key (id))
create table userflow (id bigserial, userName varchar(255), displayName varchar(255), data bytea, primary key (id))
