/*
 * Exercises the JDBC data-source module end to end against a live MariaDB, and in one test
 * PostgreSQL. Each test loads the module through LassoHost, which registers it under the driver
 * class name. It then drives actions by opcode through LassoHost.perform, passing a LassoCall that
 * carries the request and collects columns, rows, messages and tag values. Before each test the
 * datasource host is recorded in the internal store, any stored MariaDB driver record is removed
 * and test.people is refilled with four fixed rows. Most assertions compare comma-joined first
 * columns built by the helpers firsts, where and people.
 */
package com.cytetro.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.cytetro.lassopro.LassoCall;
import com.cytetro.lassopro.LassoHost;
import com.cytetro.lassopro.LassoValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// every job goes through the host's path: the module is loaded and
// registered by the host stand-in, and each request reaches it by the
// name it registered
class JDBCDataSourceTest
{
	/**
	 * The driver class name is also the datasource name that the module registers under and that
	 * perform looks up.
	 */
	static final String MARIA = "org.mariadb.jdbc.Driver";
	static final String URL = "jdbc:mariadb://localhost:3306/test";
	static final String PROPS = "user=root&password=";
	/**
	 * The operator code set as an input's type for the equality searches below; for example, city
	 * Berlin with it selects ids 1 and 3.
	 */
	static final int EQ = 1025515552;

	@BeforeEach
	void table() throws Exception
	{
		// setHost deletes before it inserts, so repeated runs leave one host row for the driver.
		LassoHost.setHost(MARIA, URL, PROPS);
		// Without its stored record the driver counts as new on every load, and
		// newDriverIsRecordedAndItsQuoteApplies then finds only the row its own load wrote.
		LassoHost.update("DELETE FROM lasso_internal.jdbc_drivers WHERE driver_name = ?", MARIA);
		LassoHost.update("CREATE TABLE IF NOT EXISTS test.people (id INT PRIMARY KEY, " +
			"name VARCHAR(40) NOT NULL, city VARCHAR(40), age INT)");
		LassoHost.update("DELETE FROM test.people");
		// Dirk's NULL city is what the null search, the distinct city list and the CONCAT_WS
		// output of people() rely on.
		LassoHost.update("INSERT INTO test.people VALUES (1, 'Ann', 'Berlin', 25), " +
			"(2, 'Bob', 'Paris', 35), (3, 'Alice', 'Berlin', 41), (4, 'Dirk', NULL, 30)");
	}

	// loads and registers a module for the driver as the host does, then INIT
	static int load(String driver) throws Exception
	{
		LassoHost.load(Class.forName(driver), "/drivers/driver.jar", false, false);
		// Opcode 0 with an empty call; the status is 0 when a host is recorded for the driver and
		// -3000 after setHost with a null url.
		return LassoHost.perform(driver, new LassoCall(), 0, new LassoValue());
	}

	static Driver maria() throws Exception
	{
		return (Driver)Class.forName(MARIA).getDeclaredConstructor().newInstance();
	}

	static LassoCall call()
	{
		// A fresh call per action, because the module writes its results into the call and a
		// reused call would mix them.
		LassoCall c = new LassoCall();
		c.host = URL;
		c.props = PROPS;
		c.database = "test";
		c.table = "people";
		return c;
	}

	static int run(LassoCall c, int opcode, String data) throws Exception
	{
		return LassoHost.perform(MARIA, c, opcode, new LassoValue(null, data));
	}

	static LassoValue in(String name, String data, int op)
	{
		LassoValue v = new LassoValue(name, data);
		v.setType(op);
		return v;
	}

	// the first column of each row, after the action succeeded
	static String firsts(LassoCall c, int opcode, String data) throws Exception
	{
		// Passing c.message as the failure text shows the module's error when the status is not 0.
		assertEquals(0, run(c, opcode, data), c.message);
		// Joining turns a null first column into the text "null", which the distinct city test
		// expects.
		return c.rows.stream().map(r -> r[0]).collect(Collectors.joining(","));
	}

	// the rows of people, each as "id name city age"
	static String people() throws Exception
	{
		// CONCAT_WS skips NULLs, so row 4 reads "4 Dirk 30" and an added row with only id and name
		// reads "5 O'Hara".
		return firsts(call(), 10, "SELECT CONCAT_WS(' ', id, name, city, age) FROM people ORDER BY id");
	}

	@Test
	void versionLine()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			JDBCDataSource.main(new String[0]);
		} finally {
			// Restoring System.out in finally keeps later tests printing normally even if main
			// throws.
			System.setOut(out);
		}
		// \R accepts any line break, so the single printed line matches on any platform.
		assertTrue(buf.toString().matches("JDBC Connector for .*, v1\\.33 \\(5/23/2004\\)\\R"), buf.toString());
	}

	@Test
	void loadAndRegister() throws Exception
	{
		Object module = LassoHost.load(Class.forName(MARIA), null, false, false);
		// The object the constructor returned is the one the registration stored under MARIA.
		assertSame(module, LassoHost.module(MARIA));
		LassoCall c = new LassoCall();
		// Opcode 130 answers without INIT, and the first element of its list is the driver class
		// name.
		assertEquals(0, LassoHost.perform(MARIA, c, 130, new LassoValue()));
		assertEquals(MARIA, ((List)c.tagValue).get(0));
	}

	@Test
	void newDriverIsRecordedAndItsQuoteApplies() throws Exception
	{
		// With firstTime true the load writes the driver's row: file name, major and minor
		// version, and N in the certified column.
		LassoHost.load(Class.forName(MARIA), "/drivers/maria.jar", true, false);
		Driver d = maria();
		List<String> rows = new ArrayList<>();
		for (String[] r : LassoHost.storeManExecute("SELECT driver_name, file_name, " +
			"version_major, version_minor, certified FROM lasso_internal.jdbc_drivers"))
		{
			if (r[0].equals(MARIA)) { rows.add(String.join(" ", r)); }
		}
		assertEquals(List.of(MARIA + " /drivers/maria.jar " + d.getMajorVersion() + " " +
			d.getMinorVersion() + " N"), rows);

		// A blank quote_identifier is read at the next INIT, and an inline search with no inputs
		// must still return all four ids.
		LassoHost.update("UPDATE lasso_internal.jdbc_drivers SET quote_identifier = '' " +
			"WHERE driver_name = ?", MARIA);
		assertEquals(0, load(MARIA));
		assertEquals("1,2,3,4", where(0));
	}

	@Test
	void initNeedsARecordedHost() throws Exception
	{
		assertEquals(0, load(MARIA));
		LassoHost.setHost(MARIA, null, null);
		// The host row was removed, so INIT now fails with -3000.
		assertEquals(-3000, load(MARIA));
	}

	@Test
	void termClosesPooledConnections() throws Exception
	{
		load(MARIA);
		String id = firsts(call(), 10, "SELECT CONNECTION_ID()");
		assertTrue(processes().contains(id));
		// Opcode 1 ends the module and should close its pooled connection.
		assertEquals(0, run(call(), 1, null));
		// Polls up to 50 times at 100 ms, because the server may list a closed session for a
		// moment after it is closed.
		for (int i = 0; i < 50 && processes().contains(id); i++) { Thread.sleep(100); }
		assertFalse(processes().contains(id));
	}

	static List<String> processes()
	{
		List<String> ids = new ArrayList<>();
		for (String[] row : LassoHost.storeManExecute("SELECT id FROM information_schema.processlist")) {
			ids.add(row[0]);
		}
		return ids;
	}

	@Test
	void existsDbNamesAndTableNames() throws Exception
	{
		load(MARIA);
		assertEquals(0, run(call(), 2, "test"));
		// Opcode 2 checks that a database exists: 0 for test, -3000 for an unknown name.
		assertEquals(-3000, run(call(), 2, "no_such_database"));
		LassoCall c = call();
		// Opcode 3 lists databases and opcode 4 lists the tables of the named database, both into
		// dataSources.
		assertEquals(0, run(c, 3, null));
		assertTrue(c.dataSources.containsAll(List.of("test", "lasso_internal")), "" + c.dataSources);
		c = call();
		assertEquals(0, run(c, 4, "test"));
		assertTrue(c.dataSources.contains("people"), "" + c.dataSources);
	}

	@Test
	void searchWithSqlSkipsAndLimits() throws Exception
	{
		load(MARIA);
		LassoCall c = call();
		c.skipRows = 1;
		c.maxRows = 2;
		// Skipping 1 and keeping 2 of ids 1 to 4 leaves 2 and 3.
		assertEquals("2,3", firsts(c, 5, "SELECT id, name FROM people ORDER BY id"));
		// rowsFound still counts all four matching rows, not only the two returned.
		assertEquals(4, c.rowsFound);
		// Each column entry is {name, nullable, type, opType}, as addColumnInfo stores it.
		assertEquals("id", c.columns.get(0)[0]);
	}

	// an inline search of people by the given input columns, sorted by id
	static String where(int logicalOp, LassoValue... inputs) throws Exception
	{
		LassoCall c = call();
		c.logicalOp = logicalOp;
		c.inputs.addAll(Arrays.asList(inputs));
		// A sort on id with type 0 gives a fixed order for the string comparisons.
		c.sorts.add(new LassoValue(null, "id"));
		return firsts(c, 5, null);
	}

	@Test
	void inlineSearchOperators() throws Exception
	{
		load(MARIA);
		assertEquals("1,3", where(0, in("city", "Berlin", EQ)));
		// The test expects rows 2 and 3, whose ages are 35 and 41.
		assertEquals("2,3", where(0, in("age", "30", 1042292768)));
		assertEquals("3", where(0, in("name", "li", 1668247156)));
		assertEquals("2", where(0, in("city", "Berlin", 1313821728)));
		// Null data with the equality code matches the NULL city, so only row 4.
		assertEquals("4", where(0, in("city", null, EQ)));
		// With this logicalOp either condition is enough: Ann gives row 1 and age 35 gives row 2.
		assertEquals("1,2", where(1330782240, in("name", "Ann", EQ), in("age", "35", EQ)));
		// Berlin plus the grouped name conditions: Ann is in Berlin but Dirk is not, so only row
		// 1.
		assertEquals("1", where(0, in("city", "Berlin", EQ), in("opbegin", "or", 0),
			in("name", "Ann", EQ), in("name", "Dirk", EQ), in("opend", null, 0)));
		// A -distinct input changes nothing here, because ids are already unique.
		assertEquals("1,3", where(0, in("-distinct", null, 0), in("city", "Berlin", EQ)));
		LassoCall c = call();
		// The expected result is row 2 although Bob's city is Paris, so with a key set the keyed
		// row is returned and the city input does not filter it out.
		c.key = new LassoValue("id", "2");
		c.inputs.add(in("city", "Berlin", EQ));
		assertEquals("2", firsts(c, 5, null));
	}

	@Test
	void inlineSearchReturnsDistinctSortsAndNeedsATable() throws Exception
	{
		load(MARIA);
		LassoCall c = call();
		c.inputs.add(new LassoValue("-distinct", null));
		c.returns.add("city");
		c.sorts.add(in(null, "city", 1));
		// Distinct cities under sort type 1 come back as Paris, Berlin, then NULL.
		assertEquals("Paris,Berlin,null", firsts(c, 5, null));
		assertEquals(List.of("city"), c.columns.stream().map(i -> i[0]).collect(Collectors.toList()));
		c = call();
		c.sorts.add(in(null, "age", 1));
		// Sort type 1 on age orders 41, 35, 30 and 25, giving ids 3, 2, 4 and 1.
		assertEquals("3,2,4,1", firsts(c, 5, null));
		c.table = null;
		// Without a table an inline search fails with -9956.
		assertEquals(-9956, run(c, 5, null));
	}

	@Test
	void inlineAdd() throws Exception
	{
		load(MARIA);
		LassoCall c = call();
		// The quote in O'Hara must reach the table intact.
		c.inputs.addAll(List.of(new LassoValue("id", "5"), new LassoValue("name", "O'Hara")));
		assertEquals(0, run(c, 6, null));
		// rowsFound reports the one inserted row.
		assertEquals(1, c.rowsFound);
		assertEquals("1 Ann Berlin 25,2 Bob Paris 35,3 Alice Berlin 41,4 Dirk 30,5 O'Hara", people());
	}

	@Test
	void inlineUpdate() throws Exception
	{
		load(MARIA);
		LassoCall c = call();
		c.inputs.addAll(List.of(new LassoValue("name", "Bo"), new LassoValue("city", "Rome")));
		c.key = new LassoValue("id", "2");
		assertEquals(0, run(c, 7, null));
		assertEquals(1, c.rowsFound);
		assertEquals("1 Ann Berlin 25,2 Bo Rome 35,3 Alice Berlin 41,4 Dirk 30", people());
		c.key = null;
		// An update without a key fails with -9958.
		assertEquals(-9958, run(c, 7, null));
	}

	@Test
	void inlineDelete() throws Exception
	{
		load(MARIA);
		LassoCall c = call();
		c.key = new LassoValue("id", "3");
		assertEquals(0, run(c, 8, null));
		assertEquals(1, c.rowsFound);
		assertEquals("1 Ann Berlin 25,2 Bob Paris 35,4 Dirk 30", people());
		c = call();
		c.key = new LassoValue("id", "");
		// A key with empty data fails a delete with -9957.
		assertEquals(-9957, run(c, 8, null));
	}

	@Test
	void info() throws Exception
	{
		load(MARIA);
		LassoCall c = call();
		assertEquals(0, run(c, 9, null));
		// id, a primary key, shows nullable 0; city shows 1.
		assertArrayEquals(new Object[] { "id", 0, 1819242087, 1852796517 }, c.columns.get(0));
		assertArrayEquals(new Object[] { "city", 1, 1413830740, 1852796517 }, c.columns.get(2));
		assertEquals(4, c.columns.size());
	}

	@Test
	void sqlErrors() throws Exception
	{
		load(MARIA);
		LassoCall c = call();
		// Rows 1 and 3 are in Berlin, so the update reports 2 affected rows.
		assertEquals(0, run(c, 10, "UPDATE people SET age = age + 1 WHERE city = 'Berlin'"));
		assertEquals(2, c.rowsFound);
		c = call();
		// A syntax error returns the server's error code as the status and a message prefixed
		// "JDBC Error: ".
		assertEquals(1064, run(c, 10, "SELEKT 1"));
		assertTrue(c.message.startsWith("JDBC Error: "), c.message);
	}

	@Test
	void postgresSchemaNamesAndSchemaTarget() throws Exception
	{
		String pg = "org.postgresql.Driver", url = "jdbc:postgresql://localhost:5432/test";
		LassoHost.setHost(pg, url, "user=postgres");
		assertEquals(0, load(pg));
		LassoCall[] c = new LassoCall[3];
		for (int i = 0; i < c.length; i++) {
			c[i] = call();
			c[i].host = url;
			c[i].props = "user=postgres";
			// hostSchema "public" is the schema these PostgreSQL actions work in.
			c[i].hostSchema = "public";
		}
		// Opcode 12 lists schemas into dataSources.
		assertEquals(0, LassoHost.perform(pg, c[0], 12, new LassoValue()));
		assertTrue(c[0].dataSources.containsAll(List.of("public", "information_schema")), "" + c[0].dataSources);
		// A single SQL action runs all three semicolon-separated statements.
		assertEquals(0, LassoHost.perform(pg, c[1], 10, new LassoValue(null, "DROP TABLE IF EXISTS people; " +
			"CREATE TABLE people (id INT PRIMARY KEY, age INT); INSERT INTO people VALUES (1, 25), (2, 35)")));
		c[2].inputs.add(in("age", "30", 1042292768));
		// Only the row with age 35 passes the age condition, and the search sets no message.
		assertEquals(0, LassoHost.perform(pg, c[2], 5, new LassoValue()));
		assertNull(c[2].message);
		assertArrayEquals(new String[] { "2", "35" }, c[2].rows.get(0));
		assertEquals(1, c[2].rows.size());
	}

	@Test
	void closeWithoutKeptConnection() throws Exception
	{
		load(MARIA);
		// Opcode 13 with no kept connection still returns 0.
		assertEquals(0, run(call(), 13, null));
	}

	@Test
	void driverQuestions() throws Exception
	{
		load(MARIA);
		LassoCall c = call();
		// Opcode 128 asks whether the driver accepts a URL and answers with a Boolean tag value.
		assertEquals(0, run(c, 128, URL));
		assertEquals(true, c.tagValue);
		assertEquals(0, run(c, 128, "jdbc:postgresql://localhost/test"));
		assertEquals(false, c.tagValue);
		assertEquals(0, run(c, 132, null));
		// Opcode 132 returns status 0 and only sets the message.
		assertEquals("Not implemented", c.message);
		assertEquals(0, run(c, 130, null));
		Driver d = maria();
		// The versions arrive as Long because the module allocates them as host integers.
		assertEquals(Arrays.asList(MARIA, (long)d.getMajorVersion(), (long)d.getMinorVersion(),
			d.jdbcCompliant()), c.tagValue);
	}

	@Test
	void propertyInfoHoldsDriverAndPoolProperties() throws Exception
	{
		LassoCall c = call();
		LassoHost.load(Class.forName(MARIA), null, false, false);
		// No INIT precedes opcode 129; the param name carries the URL and its data the properties,
		// which are echoed back as the user's value.
		assertEquals(0, LassoHost.perform(MARIA, c, 129, new LassoValue(URL, "user=root")));
		List<Map> maps = (List<Map>)c.tagValue;
		List<Object> names = maps.stream().map(m -> m.get("name")).collect(Collectors.toList());
		assertEquals("root", maps.get(names.indexOf("user")).get("value"));
		// The five pool settings come last, after the driver's own properties.
		assertEquals(List.of("_max-connections", "_max-idle-time", "_max-active-time",
			"_max-pool-time", "_connection-wait-time"), names.subList(names.size() - 5, names.size()));
		for (Map m : maps.subList(maps.size() - 5, maps.size())) {
			assertEquals(List.of("name", "value", "required", "description", "choices"),
				new ArrayList<>(m.keySet()));
			assertNotNull(m.get("value"));
			assertNotNull(m.get("description"));
		}
		// Null properties make opcode 129 fail with -3000.
		assertEquals(-3000, LassoHost.perform(MARIA, c, 129, new LassoValue(URL, null)));
	}

	@Test
	void metaInfo() throws Exception
	{
		load(MARIA);
		LassoCall c = call();
		// The -methods keyword alone makes opcode 131 list method names.
		c.addTagParam("-methods", null);
		assertEquals(0, run(c, 131, null));
		assertTrue(((List)c.tagValue).contains("getTables"));
		c = call();
		c.addTagParam(null, "getDatabaseProductName");
		// With -returntype java the result is the Java class name of the return type, not the
		// value.
		c.addTagParam("-returntype", "java");
		assertEquals(0, run(c, 131, null));
		assertEquals("java.lang.String", c.tagValue);
		c = call();
		c.addTagParam(null, "getDatabaseProductName");
		// An empty list as the second unnamed parameter calls the method with no arguments.
		c.addTagParam(null, new ArrayList<>());
		assertEquals(0, run(c, 131, null));
		assertEquals("MariaDB", c.tagValue);
		c = call();
		c.addTagParam(null, "getTables");
		// Opcode 131 calls getTables with these arguments; the first row returned is the column
		// headers, so TABLE_NAME sits at index 2.
		c.addTagParam("-params", Arrays.asList("test", null, "%", List.of("TABLE")));
		assertEquals(0, run(c, 131, null));
		List<List> tables = (List<List>)c.tagValue;
		assertEquals("TABLE_NAME", tables.get(0).get(2));
		assertTrue(tables.stream().anyMatch(t -> t.get(2).equals("people")));
		c = call();
		c.addTagParam(null, "noSuchMethod");
		// An unknown method name fails with -9956.
		assertEquals(-9956, run(c, 131, null));
	}

	@Test
	void poolRefusesNoHostAndABadLoginAndServesOthersAfterThem() throws Exception
	{
		load(MARIA);
		// while one request still connects to a server that never answers,
		// another host's request gets a slot of its own
		try (ServerSocket silent = new ServerSocket(0)) {
			LassoCall slow = call();
			slow.host = "jdbc:mariadb://localhost:" + silent.getLocalPort() + "/test";
			int[] status = new int[1];
			Thread t = new Thread(() -> {
				// Any exception is recorded as 1, so only a returned status can satisfy the -609
				// check.
				try { status[0] = run(slow, 10, "SELECT 1"); } catch (Exception e) { status[0] = 1; }
			});
			t.start();
			// accept completes the TCP connect but no reply is ever sent, so the slow request
			// stays blocked while the root request runs.
			try (Socket connecting = silent.accept()) {
				assertTrue(firsts(call(), 10, "SELECT CURRENT_USER()").startsWith("root@"));
			}
			t.join();
			// Once the socket closes at the end of the block, the blocked connect fails and
			// returns -609.
			assertEquals(-609, status[0]);
		}
		// A call with no host is refused with -609.
		assertEquals(-609, run(new LassoCall(), 10, "SELECT 1"));
		LassoCall c = call();
		c.props = "";
		c.user = "nobody";
		c.password = "wrong";
		assertEquals(-609, run(c, 10, "SELECT 1"));
		// A real user with SELECT rights, so a wrong password and a right one can be compared.
		LassoHost.update("CREATE OR REPLACE USER reader@'%' IDENTIFIED BY 'pw1'");
		LassoHost.update("GRANT SELECT ON test.* TO reader@'%'");
		c.user = "reader";
		c.password = "nope";
		assertEquals(-609, run(c, 10, "SELECT 1"));
		c.password = "pw1";
		assertTrue(firsts(c, 10, "SELECT CURRENT_USER()").startsWith("reader@"));
		c = call();
		// Nothing listens on port 1, so the connection is refused with -609.
		c.host = "jdbc:mariadb://localhost:1/test";
		assertEquals(-609, run(c, 10, "SELECT 1"));
		// After every refusal the pool still serves the default root login.
		assertTrue(firsts(call(), 10, "SELECT CURRENT_USER()").startsWith("root@"));
	}

	@Test
	void ticklesFreeTheirConnections() throws Exception
	{
		load(MARIA);
		long t0 = System.currentTimeMillis();
		// Twelve opcode 14 calls must finish within 5 seconds, which they can only do if each call
		// frees its connection.
		for (int i = 0; i < 12; i++) { assertEquals(0, run(call(), 14, null)); }
		assertTrue(System.currentTimeMillis() - t0 < 5000);
	}
}
