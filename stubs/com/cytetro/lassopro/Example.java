/*
 * Stands in for the host application server: one short example of the host's
 * part. It records a datasource host for the MariaDB driver, loads and
 * registers the module, runs INIT and then a few actions on a table of its own.
 * Usage: Example [JDBC URL of a MariaDB database]
 */
package com.cytetro.lassopro;

public final class Example
{
	private static final String DS = "org.mariadb.jdbc.Driver";

	public static void main(String[] args) throws Exception
	{
		String url = args.length > 0 ? args[0] : "jdbc:mariadb://localhost:3306/test";
		LassoHost.setHost(DS, url, "user=root&password=");
		LassoHost.load(Class.forName(DS), null, false, false);

		LassoCall call = new LassoCall();
		run("INIT", call, 0, null);
		call.host = url;
		call.props = "user=root&password=";
		call.database = url.replaceAll("^[^/]*//[^/]*/([^?;]*).*$", "$1");
		call.table = "example_people";
		run("SQL", call, 10, "CREATE TABLE IF NOT EXISTS example_people " +
			"(id INT PRIMARY KEY, name VARCHAR(40))");
		call.inputs.add(new LassoValue("id", "1"));
		call.inputs.add(new LassoValue("name", "Ann"));
		run("ADD", call, 6, null);
		run("SEARCH", call, 5, "SELECT id, name FROM example_people");
		call.key = new LassoValue("id", "1");
		run("DELETE", call, 8, null);
		run("INFO", call, 9, null);
	}

	// performs one action and prints what the host reads back
	private static void run(String action, LassoCall call, int opcode, String sql)
		throws Exception
	{
		call.columns.clear();
		call.rows.clear();
		call.message = null;
		call.rowsFound = -1;
		int status = LassoHost.perform(DS, call, opcode, new LassoValue(null, sql));
		System.out.println(action + ": status " + status + ", message " + call.message +
			", rows found " + call.rowsFound);
		StringBuilder names = new StringBuilder("  columns:");
		for (Object[] column : call.columns) { names.append(' ').append(column[0]); }
		System.out.println(names);
		for (String[] row : call.rows) {
			System.out.println("  " + String.join(" | ", row));
		}
	}
}
