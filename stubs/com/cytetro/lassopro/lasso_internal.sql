-- Stands in for the host application server: its internal store, with the
-- tables and columns that the module's SQL names.
CREATE DATABASE IF NOT EXISTS lasso_internal;
CREATE TABLE IF NOT EXISTS lasso_internal.jdbc_drivers (
	driver_name VARCHAR(255) NOT NULL,
	file_name VARCHAR(1024),
	version_major INT,
	version_minor INT,
	last_updated DATETIME,
	certified CHAR(1),
	catalogs_supported CHAR(1),
	schemas_supported CHAR(1),
	quote_identifier VARCHAR(8),
	quote_escape VARCHAR(8),
	catalog_separator VARCHAR(8),
	statement_terminator VARCHAR(8),
	typeconvert_supported CHAR(1)
);
CREATE TABLE IF NOT EXISTS lasso_internal.security_datasources (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS lasso_internal.security_datasource_hosts (
	id_datasource INT NOT NULL,
	name VARCHAR(1024) NOT NULL,
	port VARCHAR(1024)
);
