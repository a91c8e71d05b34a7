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

// The first user, admin, in a role of its own that may read and change the user management and
// permission services (permission.ServiceType). Its password ("admin", in the hex of
// UserManagementServiceF.getEncryptedValue) is set here, not by the user, and has no history row,
// so it counts as system-generated: the first login is refused with CHANGE_PASSWORD_PROMPT and
// completes only with a new password (LoginType).
#VER 1.1
insert into userinfo (userName, password, email, enabled, timeZone, version) values ('admin', '21232f297a57a5a743894ae4a801fc3', 'admin@localhost', true, 'UTC', 0)
insert into roleinfo (roleName, version) values ('admin', 0)
insert into user_role (userName, roleId) select 'admin', id from roleinfo where roleName = 'admin'
insert into ServicePermissionData (roleId) select id from roleinfo where roleName = 'admin'
insert into ServiceOperation (roleIdp, serviceTypeId, permissionValue) select id, 'UserManagementService', 3 from roleinfo where roleName = 'admin'
insert into ServiceOperation (roleIdp, serviceTypeId, permissionValue) select id, 'RubixPermissionService', 3 from roleinfo where roleName = 'admin'
insert into service_operation_permission (roleId, roleIdp, serviceTypeId) select id, id, 'UserManagementService' from roleinfo where roleName = 'admin'
insert into service_operation_permission (roleId, roleIdp, serviceTypeId) select id, id, 'RubixPermissionService' from roleinfo where roleName = 'admin'

// The database user whose time zone, groups and roles every PAM (LDAP) login takes
// (LoginType.LDAP_DEFAULT_USER_NAME), in a group and a role of its own. It has no password of its
// own: no encrypted value equals the empty one, so it can't sign in itself.
#VER 1.2
insert into userinfo (userName, password, email, enabled, timeZone, version) values ('ldapDefaultUser', '', '', true, 'UTC', 0)
insert into groupinfo (groupName, version) values ('ldapDefaultUser', 0)
insert into roleinfo (roleName, version) values ('ldapDefaultUser', 0)
insert into user_group (userName, groupName) values ('ldapDefaultUser', 'ldapDefaultUser')
insert into user_role (userName, roleId) select 'ldapDefaultUser', id from roleinfo where roleName = 'ldapDefaultUser'
