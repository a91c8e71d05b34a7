// Solution schema for PostgreSQL, applied by InitDatabase after the user management script, in the
// same format. A solution adds its own sections here.

#VER 1.0
