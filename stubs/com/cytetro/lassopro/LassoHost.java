/*
 * Stands in for the host application server: loads the natives, constructs
 * and registers data-source modules, keeps the internal store on the local
 * MariaDB and dispatches each request to the method a module registered.
 */
package com.cytetro.lassopro;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LassoHost
{
	// the internal store, on this machine unless set otherwise
	private static final String STORE_URL = System.getProperty("lasso.store.url",
		"jdbc:mariadb://localhost:3306/?user=root&password=");

	// datasource name -> { module, method name }
	private static final Map<String, Object[]> modules = new HashMap<>();

	static {
		System.load(new File(System.getProperty("lasso.native",
			"target/native/liblassohost.so")).getAbsolutePath());
		try (InputStream in = LassoHost.class.getResourceAsStream("lasso_internal.sql")) {
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (sql.isBlank() == false) { update(sql); }
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private LassoHost() {}

	// constructs the module for a driver the way the host does, then registers it
	public static LassoDSModule load(Class driver, String jarPath, boolean firstTime,
		boolean debugging) throws Exception
	{
		Constructor c = Class.forName("com.cytetro.jdbc.JDBCDataSource")
			.getDeclaredConstructor(Class.class, String.class, boolean.class, boolean.class);
		c.setAccessible(true);
		LassoDSModule module = (LassoDSModule)c.newInstance(driver, jarPath, firstTime, debugging);
		module.registerLassoModule();
		return module;
	}

	// the module that serves a datasource, or null
	public static Object module(String dsName)
	{
		Object[] entry = modules.get(dsName);
		return entry == null ? null : entry[0];
	}

	// invokes the method the datasource's module registered, by its name
	public static int perform(String dsName, LassoCall call, int opcode, LassoValue param)
		throws Exception
	{
		Object[] entry = modules.get(dsName);
		Method m = entry[0].getClass().getDeclaredMethod((String)entry[1], 
			LassoCall.class, int.class, LassoValue.class);
		m.setAccessible(true);
		return (Integer)m.invoke(entry[0], call, opcode, param);
	}

	// records the datasource host of a driver in the store; a null url removes it
	public static void setHost(String dsName, String url, String props) throws SQLException
	{
		update("DELETE FROM lasso_internal.security_datasource_hosts WHERE id_datasource IN " +
			"(SELECT id FROM lasso_internal.security_datasources WHERE name = ?)", dsName);
		update("DELETE FROM lasso_internal.security_datasources WHERE name = ?", dsName);
		if (url == null) { return; }
		update("INSERT INTO lasso_internal.security_datasources (name) VALUES (?)", dsName);
		update("INSERT INTO lasso_internal.security_datasource_hosts (id_datasource, name, port) " +
			"SELECT id, ?, ? FROM lasso_internal.security_datasources WHERE name = ?",
			url, props, dsName);
	}

	public static int update(String sql, Object... values) throws SQLException
	{
		try (Connection c = DriverManager.getConnection(STORE_URL);
			PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++) { ps.setObject(i + 1, values[i]); }
			return ps.executeUpdate();
		}
	}

	// called by the native registerJDBCModule
	static void registerJDBCModule(String dsName, Object module, String name, int flags)
	{
		modules.put(dsName, new Object[] { module, name });
	}

	// called by the native StoreManExecute: every row as column texts
	public static String[][] storeManExecute(String sql)
	{
		List<String[]> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(STORE_URL);
			Statement st = c.createStatement())
		{
			if (st.execute(sql)) {
				ResultSet rs = st.getResultSet();
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					String[] row = new String[n];
					for (int i = 0; i < n; i++) { row[i] = rs.getString(i + 1); }
					rows.add(row);
				}
			}
		} catch (SQLException se) {
			LassoCall.log(0, "Internal store: " + se.getMessage());
		}
		return rows.toArray(new String[0][]);
	}
}
