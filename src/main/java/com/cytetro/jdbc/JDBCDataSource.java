/*
 * Provides a JDBC data source module for the host, which calls DS_FUNC with a numbered action.
 * DS_FUNC borrows a pooled ConnInfo through getConnection when the action needs a database
 * session, dispatches to a do* or format* handler, and releases the connection in its finally
 * block. Search, add, update, delete and raw SQL either take caller-supplied SQL or build a
 * statement from addTarget, addSearchCriteria, addSortOrder and escapeLiteral, then run it through
 * doSQL. doSQL retries once after network-type failures and streams rows back within skip and max
 * limits. initialize fills the driver-quirk fields (quoting, catalogs, schemas, separator,
 * terminator) on first use, and the statement builders read them, so it must run before any
 * statement is built. The pool array is shared between threads and is only scanned or changed
 * while locked on itself.
 */
package com.cytetro.jdbc;

import com.cytetro.lassopro.FloatValue;
import com.cytetro.lassopro.IntValue;
import com.cytetro.lassopro.LassoCall;
import com.cytetro.lassopro.LassoDSModule;
import com.cytetro.lassopro.LassoTypeRef;
import com.cytetro.lassopro.LassoValue;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Each instance wraps one Driver instance and its own fixed array of ConnInfo slots; the quoting
 * and feature fields below belong to that driver and are shared by all threads that call DS_FUNC.
 */
final class JDBCDataSource extends LassoDSModule
{
	/**
	 * Native registration call made by registerLassoModule with the driver class name as the data
	 * source name and DS_FUNC as the entry name.
	 */
	private native void registerJDBCModule(String dsName, String name, int flags);

	/**
	 * Negative status codes handed back to the host; zero means success everywhere in this class,
	 * and doSQL can also return a driver's vendor error code through updateResultStatus.
	 */
	private static final int ERR_READ_PROPS = -10950;
	private static final int ERR_BAD_COMMAND= -10948;	
	private static final int ERR_BAD_URL =    -10949;
	private static final int ERR_BAD_CONN =    -609;
	private static final int ERR_NOT_FOUND =  -1728;
	private static final int ERR_BAD_PARAM =  -9956;
	private static final int ERR_DELETE =     -9957;	// bad delete
	private static final int ERR_UPDATE =     -9958; 
	private static final int ERR_ADD =        -9959; 	
	private static final int ERR_OTHER =     -3000;	// unknown/other error

	// extended actions
	private static final int ACTION_ACCEPTS_URL = 128;
	/**
	 * Together with ACTION_ACCEPTS_URL these extended opcodes sit above the standard 0 to 14
	 * range; DS_FUNC opens a connection only for 131 and up, so 128 to 130 query the driver
	 * without any database session.
	 */
	private static final int ACTION_PROPERTY_INFO = 129;
	private static final int ACTION_DRIVER_INFO = 130;
	private static final int ACTION_META_INFO = 131;
	private static final int ACTION_HOST_INFO = 132;
	
	/**
	 * Key order must match the map_data slots 0 to 4 that formatPropertyInfo fills for each
	 * property.
	 */
	private static final String[] PROPERTY_INFO_KEYS = { "name", "value", "required", 
		"description", "choices" };

    /**
     * Indexed by opcode for debug logging only; DS_FUNC prints " action N" for opcodes past the
     * end of this array.
     */
    private static final String[] DEBUG_ACTION_NAMES = {
		"ACTION_INIT", "ACTION_TERM", "ACTION_EXISTS", "ACTION_DB_NAMES",
		"ACTION_TABLE_NAMES", "ACTION_SEARCH", "ACTION_ADD", "ACTION_UPDATE",
		"ACTION_DELETE", "ACTION_INFO", "ACTION_SQL", "[ACTION_RANDOM]", 
		"ACTION_SCHEMA_NAMES", "ACTION_CLOSE", "ACTION_TICKLE" };

	/**
	 * Fixed-size slot array filled lazily by getConnection; it doubles as the lock object for
	 * every scan or change of the slots.
	 */
	private ConnInfo[] pool = null;
	/**
	 * Capacity of the pool array, set once in the constructor; getConnection never grows the pool
	 * and instead waits and rescans when every slot is busy.
	 */
	private int maxPoolSize = 10;

	private String fileName = null;
	private Driver driver = null;
	/**
	 * Set from the constructor's firstTime flag; registerLassoModule then inserts the driver into
	 * the internal drivers table.
	 */
	private boolean isNew = false;
	/**
	 * Lazy-initialization flag: most handlers call initialize on the first connection they get,
	 * and doInit returns at once when it is already true.
	 */
	private boolean _Inited = false;
	/**
	 * Left-hand identifier quote taken from the driver metadata or the internal table; an empty
	 * string means identifiers are written unquoted.
	 */
	private String _QuoteCharacter = "";
	private boolean _SupportsSchemas = false;
	private boolean _SupportsCatalogs = false;
	private boolean _SupportsConvert = true;
	/**
	 * Fallback schema chosen by initialize (a schema named dbo or named after the user);
	 * addTarget, doTableNames and getSchema use it when the call supplies none.
	 */
	private String _SchemaName = "";
	/**
	 * Placed between catalog, schema and table in addTarget; initialize resets it to "." when
	 * catalogs are off and the driver reports no separator.
	 */
	private String _CatalogSeparator = ".";
	/**
	 * Appended only to the column-probe query built by doInfo.
	 */
	private String _StatementTerminator = "";
	/**
	 * Prefix that escapeLiteral puts before quotes and before itself inside quoted literals; the
	 * default single quote doubles embedded quotes.
	 */
	private String _EscapeCharacter = "'";
	/**
	 * Right-hand identifier quote; initialize copies the final _QuoteCharacter into it, so both
	 * sides of an identifier always use the same character.
	 */
	private String _RQ = _QuoteCharacter;
	private Timer timer;
	private boolean isScrollable = false;
	private boolean _debugging = false;
	private boolean _useXConn = false;
	private long ticks;

	/**
	 * Loaded once in the static block; returnJavaObject uses it to spot result sets returned by
	 * reflected metadata calls.
	 */
	private static Class RESULTSET_CLASS = null;
	/**
	 * Null only when javax.sql.DataSource cannot be loaded; doSQL then uses executeQuery instead
	 * of execute plus an update-count check.
	 */
	private static Class DATASOURCE_CLASS = null;
	/**
	 * Timestamp format for dprintln lines.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

	
	
	// connection states
	private static final int CONN_NEW = -1;
	private static final int CONN_INVALID = -2;

	/**
	 * Each ifnull turns a SQL NULL into the text 'NULL', so initialize can tell an unset column
	 * from a real value; initialize appends the quoted driver class name and expects exactly seven
	 * columns back.
	 */
	private static String QRY_SELECT_INFO = 
		"SELECT ifnull(catalogs_supported, 'NULL'), " +
		"ifnull(schemas_supported, 'NULL'), " +
		"ifnull(quote_identifier, 'NULL'), " +
		"ifnull(quote_escape, 'NULL'), " +
		"ifnull(catalog_separator, 'NULL'), " +
		"ifnull(statement_terminator, 'NULL'), " +
		"ifnull(typeconvert_supported, 'NULL') " +
		"FROM lasso_internal.jdbc_drivers WHERE driver_name = ";

	/**
	 * Native call that runs SQL against the host's internal store and returns rows of column
	 * strings, which callers read as [row][column].
	 */
	private static native String[][] StoreManExecute( String queryString );

	/**
	 * Registers under the driver's class name; on the first load it also records the driver with
	 * certification level 'N'.
	 */
	public void registerLassoModule()
	{
		registerJDBCModule(driver.getClass().getName(), "DS_FUNC", 0);
		if (isNew) { addNewDriverInfo('N'); }
	}

    static {
		// A failed lookup is swallowed and leaves the field null, which doSQL tests to choose its
		// execution style.
		try {
			RESULTSET_CLASS = Class.forName("java.sql.ResultSet");					
		} catch( ClassNotFoundException cce ) {
		}
		try {
			DATASOURCE_CLASS = Class.forName("javax.sql.DataSource");		
		} catch( ClassNotFoundException cce ) {
		}
    }

	/**
	 *  driver_id  -- class of the jdbc driver
	 */
	public JDBCDataSource(Class driver_id, String path, boolean firstTime, 
		boolean debugging) 
		throws InstantiationException, IllegalAccessException, SQLException, 
			FileNotFoundException
	{
		_debugging = debugging;

		// newInstance needs a public no-argument constructor on the driver class; the pool starts
		// with maxPoolSize empty slots, and registering with DriverManager lets the driver take
		// part in DriverManager lookups.
		driver = (Driver)driver_id.newInstance();
		pool = new ConnInfo[maxPoolSize];
		isNew = firstTime;
		fileName = path;
		DriverManager.registerDriver(driver);
	}

	/**
	 * Entry point for every host action: returns 0 on success or a negative or vendor status,
	 * reports SQLExceptions through updateResultStatus, and frees any borrowed connection in the
	 * finally block, so handlers never free the conn they are given.
	 */
	int DS_FUNC(LassoCall call, int opcode, LassoValue param)
	{
		int status = ERR_BAD_COMMAND;
		long t0 = System.currentTimeMillis();
		ConnInfo conn = null;

		// The ternary keeps opcodes 128 and up from indexing past the end of DEBUG_ACTION_NAMES.
		dprintln("[JDBC] Executing " + 
			(opcode < DEBUG_ACTION_NAMES.length ? DEBUG_ACTION_NAMES[opcode] : 
				" action " + opcode) + " with params: " + param);

		// Opcodes 0, 1 and 128 to 130 run without a connection; every other opcode, unknown ones
		// included, borrows one first. Example: opcode 9 (info) takes a slot, opcode 130 (driver
		// info) does not.
		try {
			// get connection if needed
			if ((opcode > 1 &&
				opcode < ACTION_ACCEPTS_URL) || opcode >= ACTION_META_INFO )
			{
				conn = getConnection(call);
				// getConnection returns null both when the wait for a free slot times out and when
				// the call carries no host name; both cases are reported as an exhausted pool.
				if (conn == null) {
					String msg = "JDBC Connector pool exhausted: max "+
						maxPoolSize + ", none available";
					LassoCall.log(1, msg);
					call.setResultMessage(msg);
					return ERR_BAD_CONN;
				} else if (conn.connection() == null) {
					conn.free();
					return ERR_BAD_CONN;
				}
			}

			// Opcode 11 has no case and, like any unlisted opcode, leaves status at
			// ERR_BAD_COMMAND.
			switch (opcode) {
				case 0: // ACTION_INIT
					status = doInit(call); break;
				case 1: // ACTION_TERM
					status = doTerm(call); break;
				case 2: // ACTION_EXISTS
					status = doExists(call, param.data(), conn); break;
				case 3: // ACTION_DB_NAMES
					status = doDBNames(call, conn); break;
				case 4: // ACTION_TABLE_NAMES
					status = doTableNames(call, param.data(), conn); break;
				case 5: // ACTION_SEARCH
					status = doSearch(call, param.data(), conn); break;
				case 6: // ACTION_ADD
					status = doAdd(call, param.data(), conn); break;
				case 7: // ACTION_UPDATE
					status = doUpdate(call, param.data(), conn); break;
				case 8: // ACTION_DELETE
					status = doDelete(call, param.data(), conn); break;
				case 9: // ACTION_INFO
					status = doInfo(call, param.data(), conn); break;
				case 10: // ACTION_SQL
					status = doSQL(call, param.data(), conn, true); break;
				case 12: // ACTION_SCHEMA_NAMES
					status = doSchemaNames(call, conn); break;
				case 13: // ACTION_CLOSE
					status = doClose(call); break;
				case 14: // ACTION_TICKLE
					status = doTickle(call); break;
				case ACTION_ACCEPTS_URL:
					status = formatAcceptsURL(call, param.data()); break;
				case ACTION_DRIVER_INFO:
					status = formatDriverInfo(call); break;
				case ACTION_PROPERTY_INFO:
					status = formatPropertyInfo(call, param); break;
				case ACTION_META_INFO:
					status = formatMetaInfo(call, conn); break;
				case ACTION_HOST_INFO:
					status = formatHostInfo(call, conn); break;
				default:
					break;
			}
		} catch (SQLException se) {
			if (_debugging) { se.printStackTrace(); }
			// The returned status is the driver's vendor error code, and the message has already
			// been placed on the call.
			status = updateResultStatus(call, se);
		} finally {
			// Runs on every path, including early returns, so the borrowed slot always goes back
			// to the pool.
			if (conn != null) { conn.free(); }
		}
	
		dprintln("[JDBC] Action exec time: " + (System.currentTimeMillis() - t0) +
			" msec");
		return status;
	}

	/**
	 * Returns a busy ConnInfo for the call's host, URL properties and user, or null. It first
	 * tries a connection stored on the call, then scans the pool under lock for a matching idle
	 * slot, an empty slot, or a slot to reclaim, retrying until the login timeout runs out. Only
	 * slots that were newly created or reclaimed get their credentials and URL properties applied
	 * here before connecting.
	 */
	private ConnInfo getConnection(LassoCall call) throws SQLException
	{
		ConnInfo conn = null;
		Object connObj = null;

		// check to verify if its an active one
		if (_useXConn) {
			connObj = call.getDSConnection();	
		}
		// A stored connection exists only when _useXConn is set; the cast guard logs instead of
		// failing when the host hands back some other object.
		if (connObj != null) {
			if (_debugging) {
				println("Found stored connection: " + connObj);
			}
			try {
				conn = (ConnInfo)connObj;
			} catch (ClassCastException cce) {
				println("ConnInfo cast failed.");
			}
		} else {
			if (_debugging) { 
				println("No stored connections found"); 
			}
		}

		// check connection
		if (conn != null) {
			// A stored connection that is still open is returned without touching the pool scan or
			// its busy flag.
			if (conn.connection() != null && !conn.isClosed()) {
				return conn;
			}
			// reconnect returns null when the driver cannot connect, and the code then falls back
			// to the pool.
			if (conn.reconnect() != null) {
				return conn;
			}
			LassoCall.log(1, "Found saved connection, but it was closed.");
			conn.free();
			conn = null;
		}

		// fetch the data source info
		LassoValue host = new LassoValue();
		LassoValue user = new LassoValue();
		String username = "";
		String password = "";

		// host.name() is the JDBC URL passed to Driver.connect, host.data() is an &-separated
		// property string, and user holds the user name in name() and the password in data().
		if (call.getDataHost(host, user) != 0 || host.name() == null || 
			host.name().length() == 0 ) 
		{// no connection info?
			dprintln("[JDBC] Missing host info: " + host + ", " + user);
			return null;
		} 

		// acquire a pooled connection
		ConnInfo inst, cinfo = null;
		username = user.name();
		password = user.data();

		// check if we have an idle connection-- even if it's invalid
		int indx = -2, j = 0, leastBusy = -2;
		long earliestTS = Long.MAX_VALUE;
		// Uses the same formula as ConnInfo.rehash, because slots are built with host.name() as
		// host, host.data() as port and the user name as user, so equal credentials give equal
		// slot hashes.
		int hash = host.name().hashCode() + host.data().hashCode() + 
				username.hashCode();
		int max = pool.length;
		// Example: a login timeout of 0 becomes 10 seconds, so the scan keeps retrying until now +
		// 10000 ms.
		long maxwait = DriverManager.getLoginTimeout();
		if (maxwait == 0) { maxwait = 10; }
		maxwait *= 1000; maxwait += System.currentTimeMillis();
		while (System.currentTimeMillis() < maxwait) {
			// Every pass after the first yields before rescanning, giving other threads a chance
			// to free a slot.
			if (j++ > 0) { 
				Thread.yield();
				if (_debugging) {
					println("[JDBC] Yielding to other threads.");
				}
			}
	
			// see if there's a free connection
			synchronized( pool ) {
				// Slot cases, checked in order: a matching idle slot with no connection, a
				// matching idle slot to reuse directly, an idle slot for other credentials, a busy
				// slot, and an empty slot. The empty slot and the first case stop the scan.
				for( int i = 0; i < max; i++ ) {
					inst = pool[i];				
					indx = i;
					if (inst != null) {
						// A matching idle slot that never connected: the scan stops and the slot
						// goes through the reclaim path below, which refreshes its properties and
						// connects it.
						if (inst.connection() == null && inst.hashCode() == hash &&
							inst.available())
						{
							if (_debugging) {
								println("[JDBC] Bringing up existing connection ("+
									indx + "): "+ inst.connection());
							}
							cinfo = inst;
							leastBusy = i;
							break;
						} else if (inst.available()) {
							// Only the first case takes available same-key slots whose connection
							// is null, so isClosed here always sees a real connection object.
							if (inst.hashCode() == hash) {
								if (inst.isClosed()) {
									inst.reconnect();
									if (_debugging) {
										println("[JDBC] Resetting dead " +
											"connection (" + indx + "): " + 
											inst.connection());
									}
								}
								// Returns straight from inside the lock with the slot marked busy;
								// the properties set when it last connected are kept.
								inst.stamp();
								inst.setInUse(true);
								if (_debugging) {
									println("[JDBC] Reusing pooled connection (" + 
										indx + "): " + inst.connection() );
								}
								if (_useXConn) {
									int status = call.setDSConnection(inst);
									if (_debugging) {
										println("lasso.setDSConnection(" + inst + 
											") = " + status);
									}
								}
								return inst;
							} else if (inst.getTS() < earliestTS) {
								// An idle slot for other credentials becomes a candidate when its
								// timestamp is the oldest seen so far in this pass.
								earliestTS = inst.getTS();
								leastBusy = i;
							}
						} else {
							try {
								// A busy slot whose connection is closed, or whose check throws,
								// is marked as a candidate for reclaiming; the candidate is
								// whichever slot the scan recorded last.
								if (j > 0 && inst.connection() != null &&
									inst.connection().isClosed())
								{
									// possible dead connection
									if (_debugging) {
										println("[JDBC] Found abandoned closed " +
											"connection (" + i + "):" + 
												inst.connection());
									}
									leastBusy = indx;
								} 
							} catch (SQLException se) {
								LassoCall.log(1,
									"[JDBC] Found abandoned open connection (" +
										i + "):" + inst.connection());
								if (_debugging) { se.printStackTrace(); }
								leastBusy = indx;
							}
						}
					} else { /* if (inst == null) */
						// An empty slot is filled with a new ConnInfo for these credentials, and
						// -1 marks that no reclaim is needed.
						pool[i] = cinfo = new ConnInfo(this, host.name(), host.data(), 
							username, password);
						if (_debugging) {
							println("[JDBC] Created new pooled connection (" +
								i + "): " + cinfo.connection());
						}
						leastBusy = -1;
						break;
					}
				}
				// -2 means every slot is busy and healthy: leave the lock and rescan until the
				// deadline.
				if (leastBusy == -2) {
					dprintln("[JDBC] Reached the pool end.");
					continue; 
				} else if (leastBusy > -1) {
					// Reclaiming: an open connection held for other credentials is closed, and
					// update resets the slot's key, timestamp and properties for this caller.
					cinfo = pool[leastBusy];
					if (cinfo.connection() != null && !cinfo.isClosed()) {
						if (_debugging) {
							println("[JDBC] Reusing the oldest available" +
								" connection: " + cinfo);
						}
						cinfo.connection().close();
					}
					cinfo.update(host.name(), host.data(), username, password);
				}
				// Marking busy while still holding the lock keeps two threads from taking the same
				// slot.
				cinfo.setInUse(true);
				break;
			} 
		}
		// The deadline passed with no slot to take.
		if (leastBusy == -2) { return null; }

		// try creating a connection
		if (_debugging) {
			println("[JDBC] Updating conn info with credentials: " + 
				username + "/****");
		}
		// The user name is set under both "user" and "username" so drivers that expect either key
		// receive it; empty values are left out.
		if (username != null && username.length() > 0) {
			cinfo.setProperty("user", username);
			cinfo.setProperty("username", username);
		}
		if (password != null && password.length() > 0) {
			cinfo.setProperty("password", password);
		}

		// URL properties are applied after the credentials, so a "user" or "password" pair in the
		// query string replaces them.
		parsePropsURL(cinfo.properties(), host.data());
		if (_debugging) {
			println("[JDBC] Connecting to " + host.name() + " with props: " +
				cinfo.properties().keySet());
		}
		// If the driver refuses, the slot keeps a null connection and DS_FUNC reports
		// ERR_BAD_CONN.
		cinfo.reconnect();
		if (_useXConn) {
			indx = call.setDSConnection(cinfo);
			if (_debugging) {
				println("lasso.setDSConnection(" + cinfo + ") = " + indx);
			}
		}

		return cinfo;
	}

	/*
	 * returns a schema or catalog, depending on what the datasource
	 * supports.
 	 */
	private String getSchema(LassoCall call, boolean fetchHost)
	{
		// Tries the call's schema name unless fetchHost is set, then the name in the second value
		// filled by getDataHost, then the default _SchemaName; an empty value at a step counts as
		// a failure at that step.
		LassoValue schema = new LassoValue();
		int status = 0;
		
		if (fetchHost == false) {
			status = call.getSchemaName(schema);
			if (schema.data() == null || schema.data().length() == 0){
				status = ERR_OTHER;
			}
		} 
		if (fetchHost || status != 0) {
			status = call.getDataHost(null, schema, null);
			if (schema.name() == null || schema.name().length() == 0) {
				status = ERR_OTHER;
			} else {
				schema.setData(schema.name());
			}
		}
		if (status != 0) {
			return _SchemaName;
		}
		return schema.data();	
	}

	/**
	 * Copies URL-encoded key=value pairs separated by & into properties. Example:
	 * "ssl=true&name=a%20b&flag" sets ssl to "true" and name to "a b", and skips flag because it
	 * has no '='.
	 */
	private void parsePropsURL(Properties properties, String query)
	{
		if (query == null || query.length() == 0) {  return; }
		if (_debugging) { println("Parsing JDBC properties: " + query); }

		// A pair with an empty value, such as "k=", still sets k to the empty string.
		StringTokenizer tokenizer = new StringTokenizer(query, "&");
		String p = null;
		int indx = -1;
		while (tokenizer.hasMoreTokens()) {
			p = tokenizer.nextToken();
			indx = p.indexOf('=');
			if (indx != -1) {
				properties.setProperty(URLDecoder.decode(p.substring(0, indx)), 
					URLDecoder.decode(p.substring(indx + 1)));
			}
		}
	}

	private static String decode(String s)
	{
		char c; int v;
		int lastIndex = s.length() - 1;
		StringBuffer buffer = new StringBuffer(lastIndex);

		for (int i = 0; i <= lastIndex; i++) {
			c = s.charAt(i);
			if (c == '+') {
				buffer.append(' ');
			} else if (c == '%' && i < lastIndex) {
				// handle the escapees
				c = s.charAt(++i);
				if (c >= 'a' && c <= 'f') {
					v = c - 'a' + 10;
				} else if (c >= 'A' && c <= 'F') {
					v = c - 'A' + 10;
				} else if (c >= '0' && c <= '9') {
					v = c - '0';
				} else {
					return buffer.toString();
				}

				if (i < lastIndex) {
					c = s.charAt(++i);
					if (c >= 'a' && c <= 'f') {
						c = (char)(c - 'a' + 10);
					} else if (c >= 'A' && c <= 'F') {
						c = (char)(c - 'A' + 10);
					} else if (c >= '0' && c <= '9') {
						c -= '0';
					} else {
						v = Character.MAX_VALUE;
					}
	
					if (v != Character.MAX_VALUE) {
						 v = v * 16 + c;
					}
				}

				buffer.append((char)v);
			}
		}
		return buffer.toString();
	}

	/**
	 * Adds a new driver into lasso's jdbc_drivers table
	 */
	private void addNewDriverInfo(char certLevel)
	{
		// Builds one INSERT row holding the driver class, the file it came from, its major and
		// minor version, the current time from FormatAsSQLDate and the certification letter, all
		// as quoted text.
		StringBuffer fields = new StringBuffer(
			"INSERT INTO lasso_internal.jdbc_drivers " +
			"(driver_name,file_name,version_major,version_minor,last_updated," +
				"certified) VALUES ('");

		fields.append(driver.getClass().getName()).append("','");
		fields.append(fileName).append("','");
		fields.append(driver.getMajorVersion()).append("','");
		fields.append(driver.getMinorVersion()).append("','");
		fields.append(FormatAsSQLDate(new Date())).append("','");
		fields.append(certLevel).append("')");

		StoreManExecute( fields.toString() );
	}

	private static int getDataSourceID(String conn)
	{
		String query =
			"SELECT id FROM lasso_internal.security_datasources WHERE name='"
				+ conn + "'";
		String results[][] = StoreManExecute( query ); 
		if ( results.length > 0 && results[0].length > 0) {
			return Integer.parseInt(results[0][0]);
		}
		return 0;
	}

 	/**
 	 * Reads the driver's metadata into the quoting and feature fields, catching each probe's
 	 * SQLException separately so one unsupported call only clears that feature. Values from the
 	 * internal jdbc_drivers table are applied last and win over what the driver reports.
 	 */
 	private void initialize( DatabaseMetaData dmd ) throws SQLException
	{
		// first, get the DatabaseMetaData information for this connector
		// this includes the quoting, schemas, catalogs
		LassoCall.log(2, "Connected to " + dmd.getDatabaseProductName() +
			", " + dmd.getDatabaseProductVersion());

		try {
			_QuoteCharacter = dmd.getIdentifierQuoteString();
		} catch (SQLException se) {
			if (_debugging) println("[JDBC] quoted identifiers not supported");
		}

		try {
			// Schemas count only when DML supports them and the reported maximum schema name
			// length is at least 1.
			_SupportsSchemas = dmd.supportsSchemasInDataManipulation();
			if (dmd.getMaxSchemaNameLength() < 1) { _SupportsSchemas = false; }
		} catch (SQLException se) { 
			_SupportsSchemas = false;
			if (_debugging) println("[JDBC] schemas not supported");
		}

		if (_SupportsSchemas) {
			// take the first schema named dbo or after the user
			try {
				// The first schema whose name equals dbo or the connected user, ignoring case,
				// becomes _SchemaName; if none matches it stays empty.
				String userName = dmd.getUserName();
				ResultSet rs = dmd.getSchemas();
				if (rs != null) {
					String name = null;
					while (rs.next()) {
						name = rs.getString(1);
						if (name.equalsIgnoreCase("dbo") ||
							name.equalsIgnoreCase(userName))
						{
							_SchemaName = name; 
							break;
						}
					}
					rs.close();
				} else { 
					if (_debugging) println("Error retrieving schemas");
				}										
			} catch (SQLException se) {
				if (_debugging) println("[JDBC] could not guess default schema");
			}
		}

		try {
			// Catalog support starts from the DML flag; a missing separator then clears it.
			_SupportsCatalogs = dmd.supportsCatalogsInDataManipulation();
		} catch (SQLException se) {
			if (_debugging) println("[JDBC] catalog names not supported");
		}		

		try {
			_CatalogSeparator = dmd.getCatalogSeparator();
			if (_CatalogSeparator == null || _CatalogSeparator.length() < 1) {
				_SupportsCatalogs = false;
			}
		} catch (SQLException se) {
			_SupportsCatalogs = false;
			if (_debugging) println("[JDBC] catalog separators not supported");
		}

		try {
			// A positive maximum catalog name length turns catalog support back on; any
			// SQLException here, including from isCatalogAtStart, turns it off.
			if (dmd.getMaxCatalogNameLength() > 0) { _SupportsCatalogs = true; }
			dmd.isCatalogAtStart();
		} catch (SQLException sse) {
			_SupportsCatalogs = false;
			if (_debugging) println("[JDBC] max catalog name length not reported");
		}

		// if catalogs not supported, then set separator to '.'
		if (_SupportsCatalogs == false && (_CatalogSeparator == null ||
			_CatalogSeparator.length() == 0)) 
		{
			// Only a missing separator is replaced, so a driver without catalogs that still
			// reports a separator keeps it.
			_CatalogSeparator = ".";
		} 

		try {
			// Implicit conversion counts only if general conversion and all four integer, decimal
			// and varchar round trips are supported.
			if ( ! dmd.supportsConvert() ||
				 ! dmd.supportsConvert(Types.INTEGER, Types.VARCHAR) ||
				 ! dmd.supportsConvert(Types.VARCHAR, Types.INTEGER) ||
				 ! dmd.supportsConvert(Types.DECIMAL, Types.VARCHAR) ||
				 ! dmd.supportsConvert(Types.VARCHAR, Types.DECIMAL))
			{
				_SupportsConvert = false;
			} 
		} catch (SQLException se) {
			_SupportsConvert = false;
			if (_debugging) println("[JDBC] implicit type conversion not supported");
		}

		// JDBC reports a single space when identifier quoting is not supported, so it becomes an
		// empty quote.
		if (_QuoteCharacter.equals(" ")) {
			_QuoteCharacter = "";  // hack
		}
		// Set before the internal-table lookup so the lookup's result cannot block initialization.
		_Inited = true;

		// try to fetch some information from the internal database
		String results[][] = StoreManExecute( QRY_SELECT_INFO+"'"+
			driver.getClass().getName()+"'");
		// A row counts only with exactly seven columns; "NULL" keeps the detected value, "Y" means
		// true and any other text means false for the flag columns.
		if (results != null && results.length > 0 && results[0].length == 7) {
			String val;
			if ((val = results[0][0]) != null && !val.equalsIgnoreCase("NULL")) {
				_SupportsCatalogs = val.equalsIgnoreCase("Y");
			} 
			if ((val = results[0][1]) != null && !val.equalsIgnoreCase("NULL")) {		
				_SupportsSchemas = val.equalsIgnoreCase("Y");
			} 
			if ((val = results[0][2]) != null && !val.equalsIgnoreCase("NULL")) {
				_QuoteCharacter = val;
			} 
			if ((val = results[0][3]) != null && !val.equalsIgnoreCase("NULL")) {
				_EscapeCharacter = val;
			} 
			if ((val = results[0][4]) != null && !val.equalsIgnoreCase("NULL")) {
				_CatalogSeparator = val;
			} 
			if ((val = results[0][5]) != null && !val.equalsIgnoreCase("NULL")) {
				_StatementTerminator = val;
			} 
			if ((val = results[0][6]) != null && !val.equalsIgnoreCase("NULL")) {
				_SupportsConvert = val.equalsIgnoreCase("Y");
			}
		}
		// Copied after the overrides so the closing quote matches whichever quote character won.
		_RQ = _QuoteCharacter;

		if (_debugging) {
			println("[JDBC] " + driver.getClass().getName() +
				" properties:\n" +
				"  separator=" + _CatalogSeparator + "\n" +
				"  quote_char=" + _QuoteCharacter + "\n" +
				"  terminator=" + _StatementTerminator + "\n" +
				"  use_schema=" + _SupportsSchemas + "\n" +
				"  use_catalogs=" + _SupportsCatalogs + "\n" +
				"  can_convert=" + _SupportsConvert);
		}
	}

	/**
	 * Connects once to the first host row recorded for this driver, only to run initialize; pooled
	 * connections are opened separately by getConnection.
	 */
	private int doInit(LassoCall call) throws SQLException
	{
		if (_Inited) { return 0; }

		if (_debugging) {
			LassoCall.log(2, "Initializing datasource " + driver.getClass().getName());
		}

		// grab a hostname and props for the db
		StringBuilder query = new StringBuilder(
			"SELECT h.name, h.port FROM lasso_internal.security_datasource_hosts h, " +
				"lasso_internal.security_datasources d WHERE d.name ='" );
		query.append(driver.getClass().getName()).append(
			"' AND d.id = h.id_datasource");
		// The datasource row is matched by the driver's class name.
		String results[][] = StoreManExecute(query.toString());
		if (results == null || results.length == 0) { return ERR_OTHER; }
		// The host name is the URL and the port column holds extra URL text. Example: name N and
		// port P give "N?P", and an empty port leaves plain "N".
		String url = results[0][0];
		if (results[0][1] != null && results[0][1].length() > 0) {
			url += '?' + results[0][1];
		}

		Connection conn = null;
		try {
			// Connects with empty Properties, so any credentials must already be in the URL; a
			// SQLException is logged in debug mode and treated like a null connection.
			conn = driver.connect( url, new Properties() );
		} catch (SQLException se) {
			if (_debugging) {
				println("[JDBC] driver.connect() exception:"+se);
			}
		}

		if (conn == null) {
			LassoCall.log(0, "JDBC Connnector init failed: could not connect" +
				" to datasource " + driver.getClass().getName());
			return ERR_OTHER;
		}

		// initialize the meta data
		initialize( conn.getMetaData() );
		conn.close();
		return _Inited == false ? -1 : 0;
	}

	/**
	 * Closes every pooled connection and empties its slot; any exception, including from a slot
	 * that never connected, is swallowed so the rest of the pool is still cleared.
	 */
	private int doTerm(LassoCall call) throws SQLException
	{
		int max = pool.length;
		for( int i = 0; i < max; i++ ) {
			if (pool[i] != null) {
				try {
					pool[i].connection().close();
				} catch (Exception e) {}
				pool[i] = null;
			}
		}

		return 0;
	}


	/**
	 * Closes the physical connection stored on the call and releases its slot; the slot stays in
	 * the pool, and getConnection reconnects it when the same credentials come back.
	 */
	private int doClose(LassoCall call) throws SQLException
	{
		ConnInfo ci = (ConnInfo)call.getDSConnection();
		if (ci != null) {
			if (ci.isClosed() == false) {
				ci.connection().close();
			}
			ci.free();
		}
		return 0;
	}

	/**
	 * Keeps a connection alive. A dead stored connection is only reconnected, with no query sent;
	 * with no stored connection one is borrowed from the pool and freed again at the end.
	 */
	private int doTickle(LassoCall call) throws SQLException 
	{
		ConnInfo ci = (ConnInfo)call.getDSConnection(), taken = null;
		if (ci != null) {
			if (ci.connection() == null || ci.isClosed()) {
				ci.reconnect();
			 	return 0;
			}
		} else {
			ci = taken = getConnection(call);
		}
		if (ci != null && ci.connection() != null) {
			try {
				Statement statement = ci.connection().createStatement();
				// A trivial query touches the server; failures are only logged in debug mode and
				// the action still returns 0.
				statement.execute("SELECT 1 AS COL");
				statement.close();
			} catch (SQLException se) {
				if (_debugging) {
					println("Exeption in doTickle:");
					se.printStackTrace();
				}
			} 
		}
		if (taken != null) { taken.free(); }
		return 0;
	}

	/**
	 * Returns 0 when database matches, ignoring case, an entry in the catalog list, or in the
	 * schema list when catalogs are off, or else the connection's current catalog; otherwise
	 * ERR_OTHER.
	 */
	private int doExists(LassoCall call, String database, ConnInfo conn)
		throws SQLException
	{
		Connection connection = conn.connection();
		if (_Inited == false) { initialize(connection.getMetaData()); }

		int status = ERR_OTHER;
		ResultSet rs = null;

		if (_SupportsCatalogs) {
			rs = connection.getMetaData().getCatalogs();
		} else if (_SupportsSchemas) {
			rs = connection.getMetaData().getSchemas();
		} else {
			// Without catalogs or schemas only the current catalog can match, and an error reading
			// it counts as no match.
			try {
				if (database.equalsIgnoreCase(connection.getCatalog())) {
					status = 0;
				} 
			} catch (SQLException sse) {}
			return status; 
		}
		while (rs.next()) {
			if (database.equalsIgnoreCase(rs.getString(1))) {
				status = 0;
				break;
			}		   	
		}
		rs.close();	

		return status;
	}

	/**
	 * Adds each database name as a data source result: all catalogs when supported, otherwise the
	 * chosen schema, otherwise the current catalog, otherwise the fixed name DATABASE.
	 */
	private int doDBNames(LassoCall call, ConnInfo conn) throws SQLException
	{
		int status = 0;
		Connection connection = conn.connection();
		if (_Inited == false) { initialize(connection.getMetaData()); }
		
		if (_SupportsCatalogs) {
			ResultSet rs = connection.getMetaData().getCatalogs();
			if (_debugging) {
				println("Catalogs: ");
			}
			// Stops at the first nonzero status from addDataSourceResult, and that status is
			// returned.
			while (rs.next() && status == 0) {
				status = call.addDataSourceResult( rs.getString(1) );
				if (_debugging) {
					println("  " + rs.getString(1));
				} else {
					// Outside debug mode each name prints a dot as progress on standard output.
					System.out.print(".");
				}
			}
			println("");
			rs.close();
		} else {
			if (_SupportsSchemas) {
				String dbname = getSchema(call, false);
				status = call.addDataSourceResult( dbname );
				if (_debugging) {
					println("Catalogs (not supported, using schema):  " + dbname); 
				}
			} else {
				if (connection.getCatalog() != null) {
					status = call.addDataSourceResult( connection.getCatalog() );
					if (_debugging) {
						println("Catalogs:  " + connection.getCatalog()); 
					}
				} else {
					// report a dummy database name
					status = call.addDataSourceResult("DATABASE");
					if (_debugging) {
						println("Catalog (dummy):  DATABASE"); 
					}
				}
			}
		}

		return status;
	}

	/**
	 * Lists every schema the driver reports; any SQLException, including one from getSchemas
	 * itself, yields -1 rather than propagating.
	 */
	private int doSchemaNames(LassoCall call, ConnInfo conn) 
		throws SQLException
	{
		Connection connection = conn.connection();
		if (_Inited == false) { initialize(connection.getMetaData()); }
		int status = 0;

		try {
			ResultSet rs = connection.getMetaData().getSchemas();
			if (_debugging) { println("Schemas: "); }
			while (rs.next() && status == 0) {
				status = call.addDataSourceResult(rs.getString(1));
				if (_debugging) {
					println("  " + rs.getString(1));
				} else {
					System.out.print(".");
				}
			}
			println("");
			rs.close();
		} catch( SQLException sse ) {
			status = -1;
		}

		return status;
	}

	/**
	 * Lists table names for a database. Without catalog support the catalog filter is null, so
	 * every catalog matches.
	 */
	private int doTableNames(LassoCall call, String database, ConnInfo conn) 
		throws SQLException
	{
		DatabaseMetaData md = conn.connection().getMetaData();
		if (_Inited == false) { initialize(md); }

		int status = 0;
		String schema = null;
		if ( ! _SupportsCatalogs) {
			if (_SupportsSchemas) { schema = database; }
			database = null;
		}

		// find the schema via the hostname field
		if (_SupportsSchemas) {
			// With schemas on, the schema comes from the second value filled by getDataHost, and
			// _SchemaName is the fallback.
			LassoValue host = new LassoValue();
			status = call.getDataHost( new LassoValue(), host, 
				new LassoValue() );
			if (status == 0 && host.name() != null && host.name().length() > 0) {
				schema = host.name();
			} else {
				schema = _SchemaName;
			}
		}

		// "%" with a null type array asks for every table of every type; column 3 of the JDBC
		// getTables result is TABLE_NAME.
		ResultSet tables = md.getTables(database, schema, "%", null);
		if (_debugging) { println("Tables: "); }
		while (tables.next() && status == 0) {
			status = call.addDataSourceResult( tables.getString(3) );
			if (_debugging) {
				println("  " + tables.getString(3) );
			} else {
				System.out.print(".");
			}
		}
		println("");
		tables.close();

		return status;
	}
	
	/**
	 * A non-empty query runs as-is. Otherwise it builds SELECT [DISTINCT] fields FROM target, then
	 * search criteria and ORDER BY; passing 1853189228 to addSearchCriteria keeps each criterion's
	 * own operator.
	 */
	public int doSearch(LassoCall call, String query, ConnInfo conn)
		throws SQLException
	{
		if (query != null && query.length() > 0) { 
			return doSQL(call, query, conn, true); 
		}

		//create the query columns
		StringBuffer q = new StringBuffer("SELECT ");
		LassoValue value = new LassoValue();

		// identify the distinct return fields
		if (call.findInputColumn("-distinct", value) == 0) {
			q.append("DISTINCT ");
		}	

		// look for the list of return columns
		addReturnFields(call, q);

		// get the schema and table
		q.append( " FROM " );
		// addTarget fails when the table or data source name is missing, and no SQL is run then.
		if (!addTarget(call, q)) { return ERR_BAD_PARAM; }
	
		// either select the primary key column, or iterate over
		// the search parameters, each with its own operator
		addSearchCriteria(call, q, 1853189228);

		// sort fields
		addSortOrder( call, q );
		return doSQL(call, q.toString(), conn, true);
	}
	
  /**
   * update the keyed record with the input columns
   */
	public int doUpdate(LassoCall call, String query, ConnInfo conn) 
		throws SQLException
	{
		if ( query != null && query.length() > 0 ) {
			return doSQL( call, query, conn, false );
		}
		StringBuffer q = new StringBuffer("UPDATE ");
		if ( ! addTarget( call, q ) ) { return ERR_BAD_PARAM; }
		q.append("SET ");

		LassoValue value = new LassoValue();
		IntValue count = new IntValue();
		int max = 0;
		// A failed count lookup leaves max at 0, so no SET pairs are added.
		if ( call.getInputColumnCount( count ) == 0 ) { 
			max = count.intValue(); 
		}
		for (int i = 0; i < max; i++) {
			if (call.getInputColumn( i, value ) != 0) { break; }
			if (i > 0) { q.append(", "); }
			// Column names are written unquoted; values go through escapeLiteral and are always
			// quoted as text.
			q.append(value.name()).append(" = '")
				.append(escapeLiteral(value.data())).append("'");
		}
		// An update without a usable key value is refused with ERR_UPDATE, and its partly built
		// text is dropped.
		if (! addPrimaryKeySearch(call, q)) {
			return ERR_UPDATE;
		}
		return doSQL( call, q.toString(), conn, false );
	}

  /**
   * delete the record from the db
   */
	public int doDelete(LassoCall call, String query, ConnInfo conn)
		throws SQLException
	{
		if ( query != null && query.length() > 0 ) {
			return doSQL(call, query, conn, false);
		}

		// perform the search
		StringBuffer q = new StringBuffer("DELETE FROM ");
		if ( ! addTarget( call, q ) ) { return ERR_BAD_PARAM; }
		if (! addPrimaryKeySearch(call, q)) {
			return ERR_DELETE;
		}
	
		return doSQL( call, q.toString(), conn, false );
	}

  /**
   * insert a new record into the table
   */
	public int doAdd( LassoCall call, String query, ConnInfo conn) 
		throws SQLException
	{
		// take the given query first
		if (query == null || query.length() == 0) {
			StringBuffer q = new StringBuffer("INSERT INTO ");
			StringBuffer v = new StringBuffer("");

			// add the table, then iterate over the values
			if ( ! addTarget( call, q ) ) {	return ERR_BAD_PARAM; }
			q.append(" (");

			LassoValue value = new LassoValue();
			IntValue count = new IntValue();
			int max = 0;
			if ( call.getInputColumnCount( count ) == 0 ) { 
				max = count.intValue(); 
			}

			// A failed getInputColumn stops the loop early, so only the columns read so far are
			// inserted.
			for (int i = 0; i < max; i++) {
				if (call.getInputColumn( i, value ) != 0) { break; }
				if (i > 0) { 
					q.append(",");
					v.append(",");
				}
				q.append(value.name());
				v.append("'").append(escapeLiteral(value.data())).append("'");
			}	
			q.append(") VALUES (").append(v).append(")");
			query = q.toString();
		}
		return doSQL(call, query, conn, false);
	}

  /**
   * Raw SQL query to the attached database
   */
	private int doSQL(LassoCall call, String query, ConnInfo c, boolean returnsRows) 
		throws SQLException
	{
		if ( query == null || query.length() == 0) { 
			return ERR_BAD_PARAM; 
		}

		int status = 0, i = 0, rows = 0, skiprows = 0;
		// Default page of 50 rows when the call gives no maximum.
		int maxrows = 50;

		Connection connection = c.connection();
		Statement statement = null;
		ResultSet rs = null;
		IntValue count = new IntValue();
		// Skip and max come from the call; a negative max never reaches 0, so every row after the
		// skip is added.
		if (call.getSkipRows(count) == 0) { skiprows = count.intValue(); }
		if (call.getMaxRows(count) == 0) {
			maxrows = count.intValue();
		} 

		if (_Inited == false) { initialize(connection.getMetaData()); }

		try {
			boolean hasResultSet = true;
			// one retry after a lost connection
			int tryagain = 2;
			// At most two attempts. After the first retryable failure tryagain is 1 and the loop
			// runs once more; after a second failure tryagain is 0, so the exception is rethrown.
			while (tryagain-- > 0) {
				try {
					statement = connection.createStatement();
					// Statements that return no rows use executeUpdate, and the status from
					// setNumRowsFound is returned.
					if( returnsRows == false ) {
						status = call.setNumRowsFound( statement.executeUpdate(query) );
						statement.close(); statement = null;
						return status;
					}
					// fetch the resultset
					if( DATASOURCE_CLASS == null ) {				
						rs = statement.executeQuery(query);
					} else {
						// execute handles statements that may return either rows or an update
						// count; the branch after the loop handles the count.
						hasResultSet = statement.execute(query);
					}
					tryagain = 0;
				} catch (Exception e) {
					// Only an IOException, SQLSTATE 08S01 or S0002, or a message containing
					// "etwork" is retried; everything else is rethrown to the catch blocks below.
					if (e instanceof IOException == false &&
							((e instanceof SQLException == false) || 
							"08S01".equalsIgnoreCase(((SQLException)e).getSQLState()) ==
									false) &&
							"S0002".equalsIgnoreCase(((SQLException)e).getSQLState()) ==
									false &&
							e.getMessage().indexOf("etwork") == -1)
					{
						throw e;
					}

					// clean up and retry
					if (_debugging) {
						if (e instanceof SQLException) {
							println("[JDBC] SQLException SQLSTATE=" +
								((SQLException)e).getSQLState()+". Retrying...");
						} else {
							println("[JDBC] Exception:"+e.getMessage()+". Retrying...");
						}
					}
					if( rs != null ) { rs.close(); rs = null; }
					if( statement != null ) { statement.close(); }
					statement = null;
					// reconnect(true) closes even a connection that still reports open and opens a
					// fresh one, since the old one just failed.
					connection = c.reconnect(true);				
					// rethrow after the second failure
					if (tryagain < 1) {
						throw e;
					}
				}
			}

			// get the number of rows affected
			if( DATASOURCE_CLASS != null && hasResultSet == false ) {
				// execute reported an update count instead of rows.
				status = call.setNumRowsFound( statement.getUpdateCount() );
				statement.close();
				statement = null;
				return status;
			} 
			// Covers the execute path, where the rows still have to be fetched from the statement.
			if (rs == null) {
				rs = statement.getResultSet();
				if (rs == null) {
					statement.close();
					statement = null;
					call.setResultMessage("Could not retrieve resultset.");
					return -1;
				}
			}

			// now get the actual column count
			ResultSetMetaData rsmd = rs.getMetaData();
			// Column info is sent before any row so the host knows the row layout.
			int columns = rsmd.getColumnCount();

			// add the column info
			addColumnInfo(call, rsmd);
			String[] row = new String[columns];

			// Example: skip 10 and max 5 over 100 rows: rows 1 to 10 are skipped, rows 11 to 15
			// are added, then max reaches 0 and the drain loop counts the other 85, so 100 rows
			// are reported found.
			while ( maxrows != 0 && rs.next() ) {
				if ( rows++ < skiprows ) { continue; }
				for ( i = 0; i < columns; i++ ) {
					row[i] = rs.getString( i + 1 );   
				}
				// The same row array is refilled for every row; when the host refuses a row its
				// status is returned and the remaining rows are only counted.
				if ( ( status = call.addResultRow( row ) ) == 0 ) {
					maxrows--; continue;
				} 
				call.setResultMessage("Couldn't add result row");
				break;
			}
			// Counts the rest of the result so the total reflects every row, not just the page.
			while (rs.next()) { rows++; }

			// update the total rows found
			call.setNumRowsFound(rows);	

			// close the statement/resultset
			rs.close();
			statement.close();
			statement = null;
		} catch (SQLException se) {
			if (_debugging) { se.printStackTrace(); }
			status = updateResultStatus(call, se);
		} catch (Throwable t) {
			// Non-SQL failures, including rethrown I/O errors, become -1 with the exception's
			// message.
			t.printStackTrace();
			call.setResultMessage(t.getMessage());
			status = -1;
		} finally {
			// Closes the statement on paths that left the try early, such as exceptions.
			if (statement != null) {
				statement.close();
				if (_debugging) {
					println("[JDBC] Closing statement "+statement.toString());
				}
			}
		}

		return status;
	}

  /**
   * returns the schema information for the given table
   */
	private int doInfo(LassoCall call, String table, ConnInfo conn)
		throws SQLException
	{
		Connection connection = conn.connection();
		if (_Inited == false) { initialize(connection.getMetaData()); }

		// use a "dummy" query for now
		if (table == null || table.length() == 0) {
			// WHERE 0=1 matches no row, so the query yields only metadata; addTarget's trailing
			// space separates the table from WHERE.
			StringBuffer q = new StringBuffer("SELECT * FROM ");
			if (! addTarget(call, q)) { return ERR_BAD_PARAM; }
			q.append("WHERE 0=1").append(_StatementTerminator);
			table = q.toString();
		}
	   	
		Statement statement = connection.createStatement();
		try {
			// A non-empty table argument is run as SQL text, not as a table name.
			ResultSet rs = statement.executeQuery(table);
			ResultSetMetaData rsmd = rs.getMetaData();
			addColumnInfo( call, rsmd );
			rs.close();
		} finally {
			statement.close();
		}

		return 0;
	}

	/**
	 * Returns a boolean telling whether the driver claims the URL.
	 */
	private int formatAcceptsURL(LassoCall call, String url) throws SQLException 
	{
		LassoTypeRef accepts = new LassoTypeRef();
		call.typeAllocBoolean(accepts, driver.acceptsURL(url));
		return call.returnTagValue(accepts);
	}

	/**
	 * Returns an array of driver class name, major version, minor version and JDBC-compliance
	 * flag; the && chain stops at the first failed allocation and returns that status.
	 */
	private int formatDriverInfo(LassoCall call) throws SQLException 
	{
		int status = ERR_OTHER;

		if (driver == null) { return ERR_NOT_FOUND; }

		LassoTypeRef[] info = new LassoTypeRef[4];
		int i = 0; while (i < info.length) {
			info[i++] = new LassoTypeRef();
		}
		if ((status = call.typeAllocString(info[0], 
			 driver.getClass().getName())) == 0 &&
			(status = call.typeAllocInteger(info[1], 
			 driver.getMajorVersion())) == 0 &&
			(status = call.typeAllocInteger(info[2], 
			 driver.getMinorVersion())) == 0 &&
			(status = call.typeAllocBoolean(info[3], 
			 driver.jdbcCompliant())) == 0)
		{
			LassoTypeRef result = new LassoTypeRef();
			if ((status = call.typeAllocArray(result, info)) == 0) {
				status = call.returnTagValue(result);
			}
		}
		return status;
	}

	/**
	 * value.name() is the URL and value.data() is text in java.util.Properties format. Returns one
	 * map per driver property, followed by one for each pool property from getPoolProperties, each
	 * keyed by PROPERTY_INFO_KEYS.
	 */
	private int formatPropertyInfo(LassoCall call, LassoValue value)
		throws SQLException 
	{
		int status = ERR_OTHER;
		if (value.name() == null || value.data() == null) {
			return status;
		}

		// parse the properties string
		ByteArrayInputStream bais = 
			new ByteArrayInputStream(value.data().getBytes());
		// Properties.load reads key=value lines, so the data is expected one property per line.
		Properties props = new Properties();
		try {
			props.load(bais);
		} catch (IOException ioe) {
			return ERR_READ_PROPS;
		}

		// A null answer from the driver means it offers no property info for this URL.
		DriverPropertyInfo[] info = 
			driver.getPropertyInfo(value.name(), props);
	
		// return if the properties not supported
		if (info == null) { return ERR_NOT_FOUND; }
	
		// fetch the pool properties, then build the map  
		int i = 0, n = 0; 
		boolean fetchPoolProps = true;
		LassoTypeRef[] key_names = new LassoTypeRef[PROPERTY_INFO_KEYS.length];
		LassoTypeRef[] map_data = new LassoTypeRef[key_names.length];
		// Sized for both passes: the driver's properties plus the five pool properties.
		LassoTypeRef[] map_array = 
			new LassoTypeRef[info.length + getPoolProperties().length];

		// set the key names first
		while (i < key_names.length) {
			key_names[i] = new LassoTypeRef();
			if ((status = 
				call.typeAllocString(key_names[i], PROPERTY_INFO_KEYS[i]))
					!= 0) 
			{
				return status;
			}
			i++;
		}
		i = 0; while (i < map_data.length) {
			map_data[i++] = new LassoTypeRef();
		}

		// iterate for the pool props
		while (info != null) {
			// First pass walks the driver's properties, the second the pool properties, and then
			// info becomes null to end the loop.
			i = 0; 
			while (i < info.length) {
				// set some values
				// {name, value, required, description, choices};
				if ( (status =
				call.typeAllocString( map_data[0], info[i].name ) ) != 0 ||
				(status = 
				call.typeAllocString( map_data[1], info[i].value ) ) != 0 ||
				(status = 
				call.typeAllocBoolean( map_data[2], info[i].required ) ) != 0 ||
				(status = 
				call.typeAllocString( map_data[3], info[i].description ) ) != 0)
				{
					return status;
				}
				// No choices are reported as a null value rather than an empty array.
				if (info[i].choices == null || info[i].choices.length == 0) {
					call.typeAllocNull(map_data[4]);
				} else {
					int j = 0;
					LassoTypeRef[] choices = 
						new LassoTypeRef[info[i].choices.length];
					while (j < choices.length) {
						choices[j] = new LassoTypeRef();
						if ((status = 
							call.typeAllocString(choices[j], info[i].choices[j++]))
								!= 0) 
						{
							return status;
						}
					}
					if ((status = 
						call.typeAllocArray(map_data[4], choices)) != 0) 
					{
						return status;
					}
				}
				// The same key and value references are refilled for each property before the map
				// is built.
				map_array[n] = new LassoTypeRef();
				if ((status = 
					call.typeAllocMap(map_array[n++], key_names, map_data)) != 0) 
				{
					return status;
				}
				i++;
			}
			if (fetchPoolProps) {
				info = getPoolProperties();
				fetchPoolProps = false;
			} else {
				info = null;
			}
		}
	
		LassoTypeRef result = new LassoTypeRef();
		if ((status = call.typeAllocArray(result, map_array)) == 0) {
			status = call.returnTagValue(result);
		}
		return status;
	}

	/**
	 * Fixed defaults reported as extra properties by formatPropertyInfo; value units follow each
	 * description.
	 */
	private DriverPropertyInfo[] getPoolProperties()
	{
		DriverPropertyInfo[] info = new DriverPropertyInfo[5];

		info[0] = new DriverPropertyInfo("_max-connections", "20");
		info[1] = new DriverPropertyInfo("_max-idle-time", "6");
		info[2] = new DriverPropertyInfo("_max-active-time", "30");
		info[3] = new DriverPropertyInfo("_max-pool-time", "24");
		info[4] = new DriverPropertyInfo("_connection-wait-time", "10");

		info[0].description = "Maximum number of allowed connections";
		info[1].description = 
			"Maximum time an idle connection is kept in the pool (secs)";
		info[2].description = 
			"Maximum time a connection allowed to be active (hours)";
		info[3].description = 
			"Maximum time a connection is kept in the pool (hours)";
		info[4].description = 
			"How long to wait for an idle connection (minutes)";

		return info;
	}

	/**
	 * Exposes the driver's DatabaseMetaData through reflection. The -methods or -keywords flag
	 * lists method names, -returntype and -paramtypes describe the method named by the first tag
	 * parameter, and otherwise that method is invoked with arguments from -params or the second
	 * tag parameter, which must be an array.
	 */
	private int formatMetaInfo(LassoCall call, ConnInfo conn)
		throws SQLException
	{
		// defaults
		int status = ERR_BAD_PARAM;
		boolean mapJavaTypes = false;

		// fetch the reflection meta info
		DatabaseMetaData dmd = conn.connection().getMetaData();

		// getDeclaredMethods on the driver's concrete class lists the methods that class declares
		// itself, not inherited ones.
		Method[] methods = dmd.getClass().getDeclaredMethods();
		int max = methods.length;
		Method method = null;

		LassoTypeRef lassoType = new LassoTypeRef();

		// list all method names when -methods or -keywords is given
		if (call.tagParamIsDefined("-methods") == 0 || 
			call.tagParamIsDefined("-keywords") == 0) 
		{
			// The status starts as ERR_BAD_PARAM, so a class with no declared methods yields that
			// error instead of an empty array.
			LassoTypeRef[] data = new LassoTypeRef[max];
			for (int i = 0; i < max; ++i) {
				data[i] = new LassoTypeRef();
				if ((status = call.typeAllocString(data[i], 
					methods[i].getName())) != 0) {
					break;
				}
			}
			if (status == 0 && (status = 
				call.typeAllocArray(lassoType, data)) == 0)
			{
				status = call.typeAllocReference(lassoType, lassoType);
				status = call.returnTagValue(lassoType);
			}
			return status;
		}	

		// get the name of the method
		IntValue count = new IntValue();
		// The method name is read from the first tag parameter's name.
		call.getTagParamCount(count);
		if (count.intValue() < 1) {
			return status;
		}
		LassoValue name = new LassoValue();
		call.getTagParam(0, name);
		String methodName = name.name();

		// scan for the matching method
		for (int i = 0; i < max; ++i) {
			// Matching ignores case and takes the first hit, so overloads past the first cannot be
			// reached.
			if (methods[i].getName().equalsIgnoreCase(methodName)) {
				method = methods[i];
				break;
			}
		}	
		if (method == null) {
			if (_debugging) {
				println("Method " + methodName + 
					" not found in the DatabaseMetaData class");
			}
			return ERR_BAD_PARAM;
		}

		// get the return type of the method
		Class returnClass = method.getReturnType();

		// if calling for the return type
		if (call.tagParamIsDefined("-returntype") == 0) {
			// Java class names are returned unless -returntype has a value other than "java",
			// which maps them to type names. Example: a method returning java.sql.ResultSet
			// reports "array".
			if (call.findTagParam("-returntype", name) == 0) {
				mapJavaTypes = (name.data() != null && 
					name.data().equalsIgnoreCase("java") == false);
			}
			String returnType = returnClass.getName();
			if (mapJavaTypes) {
				returnType = mapJavaClassToLassoTypeName(returnType);
			}
			status = call.typeAllocString(lassoType, returnType);
			if (status == 0) {
				status = call.returnTagValue(lassoType);
			}
			return status;
		}	

		// some preparation for arguments
		Class arguments[] = method.getParameterTypes();
		int lassoCount = arguments.length;

		// get the parameter signature for the method
		if (call.tagParamIsDefined("-paramtypes") == 0) {
			// Same mapping rule as -returntype, applied to each parameter class in declaration
			// order.
			if (call.findTagParam("-paramtypes", name) == 0) {
				mapJavaTypes = (name.data() != null &&
					name.data().equalsIgnoreCase("java") == false);
			}
			LassoTypeRef[] data = new LassoTypeRef[lassoCount];		
			max = 0;
			while (max < lassoCount) {
				data[max] = new LassoTypeRef();
				call.typeAllocString(data[max], 
					mapJavaTypes ? 
						mapJavaClassToLassoTypeName(arguments[max].getName()) : 
						arguments[max].getName());
				max++;
			}
			if (call.typeAllocArray(lassoType, data) == 0) {
				if ((status = call.typeAllocReference(lassoType, lassoType)) == 0) {
					status = call.returnTagValue(lassoType);
				}
			}
			return status;
		}	

		// without -params the second tag parameter must be an array
		LassoTypeRef array = new LassoTypeRef();
		// Arguments come from a -params tag parameter, or else from the second tag parameter,
		// whose type name must be "array".
		if (call.findTagParam2("-params", array) != 0) {
			if (call.getTagParam2(1, array) != 0 ||
				(status = call.typeGetName(array, name)) != 0 ||
				name.name().equalsIgnoreCase("array") == false)
			{
				return status;
			}
		}
	
		// invoke the method with the converted parameters
		if (array.isNull() == false) { 
			// The array size must equal the method's parameter count, so a method with no
			// parameters matches only an empty array.
			Object[] data = LassoToJavaArray(call, array, arguments);
			if (data == null) {
				return ERR_BAD_PARAM;
			}
			try {
				// Reflection and driver exceptions are logged in debug mode and reported as
				// ERR_BAD_PARAM.
				status = returnJavaObject(call, 
					method.invoke(dmd, data));
			} catch (Exception e) {
				if (_debugging) {
					println("[JDBC] Could not invoke java method \"" + 
						methodName + "\":");
					e.printStackTrace();
				}
				status = ERR_BAD_PARAM;
			}
			return status;
		}

		return ERR_BAD_PARAM;
	}

	private int formatHostInfo(LassoCall call, ConnInfo c)
		throws SQLException 
	{
		return call.setResultMessage("Not implemented");
	}

	/**
	 * Converts each element of an array value to the Java type its position needs, reading
	 * integers, decimals, booleans and strings by class name. Returns null when the value is not
	 * an array or its size differs from classes.length; an element of null type, or one that fails
	 * to convert, stays null.
	 */
	private Object[] LassoToJavaArray(LassoCall call, LassoTypeRef array, 
		Class[] classes) 
	{
		Object[] result = null;

		IntValue size = new IntValue();
		FloatValue dec = new FloatValue();
		LassoValue typeData = new LassoValue();
		LassoValue stringData = new LassoValue();
		int status = 0;

		if ((status = call.arrayGetSize(array, size)) != 0) {
			if (_debugging) {
				println("-params parameter must be an array, err: " + status);
			}
			return null;
		}
		int max = size.intValue();
		if (classes.length != max) {
			if (_debugging) {
				println("LassoToJavaArray: expected " + classes.length + 
					" parameters, found " + max);
			}
			return null;
		}
		result = new Object[max];
		LassoTypeRef element = new LassoTypeRef();
		for (int i = 0; i < max; ++i) {
			call.arrayGetElement(array, i, element);
			call.typeGetName(element, typeData);
			call.typeGetString(element, stringData);
			String className = classes[i].getName();
			// A null element leaves its slot null.
			if (typeData.name().equalsIgnoreCase("null")) {
				// do nothing, default is fine			
			} else if (className.startsWith("[")) {
				// check for sub-arrays
				if (call.arrayGetSize(element, size) == 0) {
					// parse the format string
					if (className.startsWith("[L")) {
						// Object arrays lose "[L" and the trailing ';'. Example:
						// "[[Ljava.lang.String;" only loses its first "[", leaving
						// "[Ljava.lang.String;", which Class.forName loads and the recursive call
						// fills element by element.
						className = className.substring(2,className.length()-1);
					} else {
						className = className.substring(1);
					}
					// handle recursive calls to self
					Class[] classList = new Class[size.intValue()];
					try {
						Class element_class = Class.forName(className);
						for (int j = 0; j < size.intValue(); ++j) {
							classList[j] = element_class;
						}
						// Each element of the sub-array is converted to the component class, then
						// copied into a typed Java array of that class.
						Object[] list = LassoToJavaArray(call, element, classList);
						result[i] = Array.newInstance(element_class, list.length);
						System.arraycopy(list, 0, result[i], 0, list.length);
					} catch( ClassNotFoundException cce ) {
						println("Couldn't load class " + className);
					}
				}
			} else if (className.equals("java.lang.String")) {
				// fetch the string class.
				if (call.typeGetString( element, stringData ) == 0) {
					// The value is read from stringData.name().
					result[i] = new String(stringData.name());
				}
			} else if (className.equals("java.lang.Integer") || 
					className.equals("int")) 
			{
				if (call.typeGetInteger(element, size) == 0) {
					result[i] = new Integer(size.intValue());
				}
			} else if (className.equals("java.lang.Boolean") || 
					className.equals("boolean")) 
			{
				if (call.typeGetBoolean(element, size) == 0) {
					result[i] = new Boolean(size.booleanValue());
				}
			} else if (className.equals("java.lang.Float") || 
					className.equals("float")) 
			{
				if (call.typeGetDecimal(element, dec) == 0) {
					result[i] = new Float(dec.floatValue());
				}
			} else if (className.equals("java.lang.Long") || 
					className.equals("long")) 
			{
				if (call.typeGetInteger(element, size) == 0) {
					result[i] = new Long(size.longValue());
				}
			} else if (className.equals("java.lang.Short") || 
					className.equals("short")) 
			{
				if (call.typeGetInteger(element, size) == 0) {
					result[i] = new Short(size.shortValue());
				}
			} else if (className.equals("java.lang.Byte") || 
					className.equals("byte")) 
			{
				if (call.typeGetInteger(element, size) == 0) {
					result[i] = new Byte(size.byteValue());
				}
			} else if (className.equals("java.lang.Double") || 
					className.equals("double")) 
			{
				if (call.typeGetDecimal(element, dec) == 0) {
					result[i] = new Double(dec.doubleValue());
				}
			} else if (className.equals("java.lang.Character") || 
					className.equals("char")) 
			{
				if (call.typeGetString( element, stringData ) == 0) {
					// Only the first character of the string is used.
					result[i] = new Character(stringData.name().charAt(0));
				}
			} else {
				// The message and code are set on the call, but conversion continues and this slot
				// stays null.
				call.setResultMessage(
					"Connot convert parameter " + i + " to " +
					classes[i].getName());
				call.setResultCode(ERR_BAD_PARAM);
			}
		}
		return result;
	}

	/**
	 * Maps a Java class or type descriptor name to a host type name: "array", "boolean",
	 * "integer", "decimal", "string" or "null". Unmapped names come back unchanged; allocLassoType
	 * sends those to its string branch.
	 */
	private static String mapJavaClassToLassoTypeName(String className)
	{
		String name = className;
	
		// check arrays or other type that natives can't handle
		if (name.startsWith("[") || name.equals("java.sql.ResultSet")) {
			// Any array name and java.sql.ResultSet count as "array".
			return "array";
		}

		// Strips a descriptor's L and trailing ';'. Example: "Ljava.lang.Long;" becomes
		// "java.lang.Long", which maps to "integer".
		if (name.startsWith("L")) {
			name = name.substring(1,name.length() - 1);
		}

		// check primitives first, then check java.lang.*
		if(name.length() ==  1) {
			if (name.equals("V")) {
				return "null";
			} else if (name.equals("Z")) {
				return "boolean";
			} else if (name.equals("I") || 
					name.equals("S") ||
					name.equals("J") ||
					name.equals("B")) 
			{
				return "integer";
			} else if (name.equals("F") || name.equals("D")) {
				return "decimal";
			} else if (name.equals("C")) {
				return "string";
			} 
		} else if (name.startsWith("java.lang.")) {
			// java.lang classes are matched by suffix, so java.lang.StringBuffer maps to "string"
			// and java.lang.Number to "decimal".
			if (name.endsWith("String") || name.endsWith("StringBuffer") || 
				name.endsWith("Character")) 
			{
				return "string";
			} else if (name.endsWith("Boolean")) {
				return "boolean";
			} else if (name.endsWith("Integer") || name.endsWith("Long") ||
					name.endsWith("Byte") || name.endsWith("Short")) 
			{
				return "integer";
			} else if (name.endsWith("Float") || name.endsWith("Double") ||
					name.endsWith("Number")) 
			{
				return "decimal";
			} else if (name.endsWith("Void")) {
				return "null";
			}
		} else {
			// primitives
			if (name.equals("void")) {
				// Keyword names such as "int" and "void" come from Class.getName on primitive
				// classes.
				return "null";
			} else if (name.equals("boolean")) {
				return "boolean";
			} else if (name.equals("int") || name.equals("long") ||
					name.equals("short") || name.equals("byte")) 
			{
				return "integer";
			} else if (name.equals("float") || name.equals("double")) {
				return "decimal";
			} else if (name.equals("char")) {
				return "string";
			}
		}

		return name;
	}

	// allocate a lasso value of the given type name from a java object
	private LassoTypeRef allocLassoType(LassoCall call, String type, Object data)
	{
		// The == tests compare references, which works because mapJavaClassToLassoTypeName returns
		// these names as string literals; an equal but separately built string falls to the string
		// branch.
		LassoTypeRef lassoType = new LassoTypeRef();

		if (type == "integer") {
			call.typeAllocInteger(lassoType, ((Number)data).longValue());
		} else if (type == "decimal") {
			call.typeAllocDecimal(lassoType, ((Number)data).doubleValue());
		} else if (type == "boolean") {
			call.typeAllocBoolean(lassoType, ((Boolean)data).booleanValue());
		} else if (type == "array") {
			// recursively add the array
			int max = Array.getLength(data);
			// Drops one '[' to get the element descriptor. Example: int[] gives "I", mapped to
			// "integer"; String[] gives "Ljava.lang.String;", mapped to "string"; int[][] gives
			// "[I", mapped to "array", which recurses.
			String subType = mapJavaClassToLassoTypeName(
				data.getClass().getName().substring(1));
			LassoTypeRef[] refs = new LassoTypeRef[max];
			for (int i = 0; i < max; ++i) {
				refs[i] = allocLassoType(call, subType, Array.get(data, i));
			}
			if (call.typeAllocArray(lassoType, refs) == 0) {
				call.typeAllocReference(lassoType, lassoType);
			}
		} else if (type == "null") {
			// do nothing
		} else {
			// Types with no mapping, such as a Character mapped to "string" or an unmapped class,
			// are sent as their toString text.
			call.typeAllocString(lassoType, data.toString());
		}

		return lassoType;
	}

	/**
	 * Returns a reflected result to the caller. A ResultSet becomes an array whose first element
	 * is the column-name array, followed by one string array per row, and the result set is closed
	 * afterwards; other objects go through allocLassoType. A null result returns 0 and sends
	 * nothing.
	 */
	private int returnJavaObject(LassoCall call, Object result)
	{
		LassoTypeRef rtn = null;
		int status = 0;

		if (result != null) {
			// A runtime check is needed because the result's class is the driver's own ResultSet
			// implementation, which mapJavaClassToLassoTypeName would not recognize.
			if (RESULTSET_CLASS.isAssignableFrom(result.getClass())){
				try {
					ResultSet resultSet = (ResultSet)result;
					ResultSetMetaData rsmd = resultSet.getMetaData();
					int columns = rsmd.getColumnCount();
					LassoTypeRef aref = new LassoTypeRef();

					// allocate the column names
					LassoTypeRef[] ref = new LassoTypeRef[columns];
					int i = 0; while (i < columns) {
						ref[i] = new LassoTypeRef();
						status = call.typeAllocString(ref[i],
							rsmd.getColumnName(i+1));
						i++;
					}

					// write the resultset, the column names first
					int rowcnt = 0;
					rtn = new LassoTypeRef();				
					// Allocates an empty array, then fills it by index with arraySetElement.
					status = call.typeAllocArray( rtn, null );
	
					if( status == 0 ) {
						// The header row goes in at index 0, so data rows start at index 1.
						if ( ( status = call.typeAllocArray( aref, ref ) ) == 0 &&
							( status = call.typeAllocReference( aref, aref ) ) == 0 &&
							( status = call.arraySetElement( rtn, rowcnt++, aref ) ) == 0 ) 
						{
							// ref and aref are refilled for every row; a failed allocation ends
							// the loop and its status is returned.
							while( resultSet.next() ) {
								i = 0; while (i < columns) {
									status = call.typeAllocString( ref[i],
										resultSet.getString( i + 1 ));
									i++;
								}
								if (status != 0) { break; }
								if (( status = call.typeAllocArray( aref, ref ) ) != 0) {
									break;
								}
								status = call.arraySetElement( rtn, rowcnt++, aref );
							}
						}
					}
					resultSet.close();
					if( status == 0 ) { call.typeAllocReference( rtn, rtn ); }
				} catch( SQLException sse ) {
					System.err.println("Error converting ResultSet to array: "+
						sse.getMessage());
					sse.printStackTrace();
				}
			} else {
				// The class name decides the type. Example: a java.lang.Boolean result maps to
				// "boolean".
				rtn = allocLassoType(call, 
					mapJavaClassToLassoTypeName(result.getClass().getName()),
					result);
			}
		}

		if (status == 0 && rtn != null) {
			status = call.returnTagValue(rtn);
		}

		return status;
	}

	/**
	 * Puts the exception message on the call, logs it, and returns its vendor error code as the
	 * status; in debug mode it also prints the whole chain of next exceptions.
	 */
	private int updateResultStatus(LassoCall call, SQLException sse) 
	{
		int status = 0;

		if (sse != null) { 
			call.setResultMessage("JDBC Error: " + sse.getMessage());
			status = sse.getErrorCode();
			LassoCall.log(0,"JDBC Error: " + sse.getMessage());
			if (_debugging) {
				StringBuffer sb = new StringBuffer("[JDBC] ");
				SQLException nse = sse;
				// Follows getNextException so every chained message, SQLSTATE and code is printed.
				while (nse != null) {
					sb.append("Message: ").append(nse.getMessage()).append('\n');
					sb.append("SQLState: ").append(nse.getSQLState()).append('\n');
					sb.append("ErrorCode: ").append(nse.getErrorCode()).append('\n');
					nse = nse.getNextException();
				}
				println(sb.toString());
			}
		}
		
		return status;
	}
	
	/**
	 * Always prints, unlike dprintln.
	 */
	private void println(String s)
	{ 
		System.out.println(s); 
	}

	/**
	 * Prints only in debug mode, prefixed with a timestamp in df's format.
	 */
	private void dprintln(String s) 
	{
		if (_debugging) { 
			System.out.println("[" + df.format(new Date()) + "] "+ s); 
		}
	}

	/**
	 * Joins java.sql.Date and java.sql.Time text into yyyy-mm-dd hh:mm:ss in the JVM's default
	 * time zone.
	 */
	public static String FormatAsSQLDate(Date date)
	{
		return new java.sql.Date(date.getTime()).toString() + ' ' +
				new Time(date.getTime()).toString();
	}

	// unmapped sql types yield 0
	private int sqlToLassoType(int sqlType) 
	{
		int type = 0;
		switch (sqlType) {
			case Types.BIT: case Types.TINYINT: case Types.BIGINT:
			case Types.NUMERIC: case Types.INTEGER: case Types.SMALLINT:
				type = 1819242087; break; // integer
			case Types.LONGVARBINARY: case Types.BINARY:
			case Types.BLOB: case Types.CLOB:
				type = 1651273570; break; // blob
			case Types.LONGVARCHAR: case Types.CHAR:
				type = 1413830740; break; // text
			case Types.NULL:
				type = 1853189228; break; // null
			case Types.DECIMAL: case Types.FLOAT: case Types.REAL:
			case Types.DOUBLE:
				type = 1685026146; break; // decimal
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
				type = 1147237477; break; // date
			case Types.OTHER: case Types.JAVA_OBJECT:
				type = 1329744479; break; // object
			case Types.ARRAY:
				type = 1634890361; break; // array
			case Types.REF:
				type = 1919247967; break; // reference
			default: 
				break;
		}	
		
		return type;
	}

	/**
	 * Appends catalog, optional schema and table, always followed by a space; returns false
	 * without appending when the table or data source name is missing. Example with quote " and
	 * separator ".": db, schema dbo and table t give "db".dbo."t" with the schema unquoted.
	 */
	private boolean addTarget( LassoCall call, StringBuffer query) 
	{
		// get database/table
		LassoValue database = new LassoValue();
		LassoValue table = new LassoValue();
		if (call.getTableName(table) != 0 || table.data() == null ||
 				table.data().length() == 0) 
		{
			return false;
		}

		if (call.getDataSourceName(database, null, null) != 0 ||
			database.data() == null || database.data().length() == 0) 
		{
			return false;
		}

		// <db>.[<schema>.]<table>
		query.append( _QuoteCharacter ).append( database.data())
			.append( _RQ ).append( _CatalogSeparator );
		// The schema comes from the call's schema name, else the second value filled by
		// getDataHost, else _SchemaName.
		if ( _SupportsSchemas ) {
			LassoValue schema = new LassoValue();
			if ( call.getSchemaName( schema ) == 0 && 
				 	schema.data() != null && schema.data().length() != 0 ) 
			{
				query.append( schema.data() );
			} else if (call.getDataHost(null, schema, null) == 0 &&
				schema.name() != null && schema.name().length() > 0)  
			{
				query.append( schema.name() );
			} else {
				query.append( _SchemaName );
			}				
			query.append( _CatalogSeparator );
		} 
		query.append( _QuoteCharacter )
			.append( table.data() ).append( _RQ ).append( ' ' );

		return true;
	}

	private void addSearchField(StringBuffer query, LassoValue param, 
		int defaultop) 
	{
		String data = escapeLiteral( param.data() );
		switch (defaultop) {
			case 1008738336 /* opLessThan */: 
				query.append( " < '" ).append( data ).append( "'" );
				break;
			case 1010638880 /* opLessThanEquals */:
				query.append( " <= '" ).append( data ).append( "'" );
				break;
			case 1025515552 /* opEquals */:
				query.append( " = '" ).append( data ).append( "'" );
				break;
			case 1042292768 /* opGreaterThan */:
				query.append( " > '" ).append( data ).append( "'" );
				break;
			case 1044193312 /* opGreaterThanEquals */:
				query.append( " >= '" ).append( data ).append( "'" );
				break;
			case 1313821728 /* opNotEquals */:
				query.append( " <> '" ).append( data ).append( "'" );
				break;
			case 1701733491 /* opEndsWith */:
				query.append( " LIKE '%" ).append( data ).append( "'" );
				break;
			case 1668247156 /* opContains */:
				query.append( " LIKE '%" ).append( data ).append( "%'" );
				break;
			case 560295524 /* opDoesntEndWith */:
				query.append( " NOT LIKE '%" ).append( data ).append( "'" );
				break;
			case 560166003 /* opDoesntContain */:
				query.append( " NOT LIKE '%" ).append( data ).append( "%'" );
				break;
			case 560097139 /* opDoesntBeginWith */ :
				query.append( " NOT LIKE '" ).append( data ).append( "%'" );
				break;
			case 1095648288 /* AND Operator */:
				query.append( " AND " );
				break;
			case 1330782240 /* OR Operator */:
				query.append( " OR '" ).append( data ).append( "'" );
				break;
			default:
				query.append( " LIKE '" ).append( data ).append( "%'" );
				break;
		}
	}

	// doubles quotes and escape characters inside a quoted SQL literal
	private String escapeLiteral(String data)
	{
		if (data == null) { return null; }
		// Example with the default escape: O'Brien becomes O''Brien. With a backslash escape,
		// a'b\c becomes a\'b\\c, since both the quote and the escape character itself get a
		// prefix.
		String esc = (_EscapeCharacter == null || _EscapeCharacter.length() == 0)
			? "'" : _EscapeCharacter;
		StringBuffer sb = new StringBuffer(data.length() + 8);
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c == '\'' || esc.indexOf(c) != -1) { sb.append(esc); }
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Appends WHERE key = 'value' for the call's primary key. It returns false when the key name
	 * or value is missing, and callers then drop the buffer, so the partly appended text never
	 * runs.
	 */
	private boolean addPrimaryKeySearch(LassoCall call, StringBuffer q)
	{
		LassoValue primeKey = new LassoValue();
		if (call.getPrimaryKeyColumn( primeKey ) != 0 || 
			primeKey.name() == null || primeKey.name().length() < 1 ) 
		{
			return false;
		}
		q.append(" WHERE ").append(_QuoteCharacter )
			.append(primeKey.name()).append(_RQ)
			.append(" = ");

		if (primeKey.data() == null || primeKey.data().length() <= 0) {
			return false;
		}
		// Passing 1853189228 selects the plain quoted-value branch of addSearchValue, so the key
		// value is always compared as '...'.
		addSearchValue(q, primeKey.data(), 1853189228);

		return true;
	}

	/**
	 * Reports name, nullability, type code and read-only state for every result column. Only
	 * columns reported as columnNullable count as allowing nulls, so unknown nullability counts as
	 * not nullable.
	 */
	private void addColumnInfo(LassoCall call, ResultSetMetaData rsmd)
		throws SQLException
	{
		int columns = rsmd.getColumnCount(), allowNulls = 1;
		int sqlType = 0;
		int lassoType = 0;
		int opType = 0;
		for (int i = 1; i <= columns; i++) {
			sqlType = rsmd.getColumnType(i);
			
			// SQL types without a case, including CHAR, VARCHAR and binary types, are reported as
			// text.
			switch(sqlType) {
				case Types.BIT: case Types.TINYINT: case Types.BIGINT:
				case Types.NUMERIC: case Types.INTEGER: case Types.SMALLINT:
					lassoType = 1819242087; break; // integer
				case Types.NULL:
					lassoType = 1853189228; break; // null
				case Types.DECIMAL: case Types.FLOAT: case Types.REAL:
				case Types.DOUBLE:
					lassoType = 1685026146; break; // decimal
				case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
					lassoType = 1147237477; break; // date
				default:
					lassoType = 1413830740; break; // text
			}

			// determine if the column allows nulls
			allowNulls = rsmd.isNullable(i) == ResultSetMetaData.columnNullable ? 1 : 0;

			// pass column name, support nulls, null lass type
			if (rsmd.isReadOnly(i)) {
				opType = 1852665700;  // resultsonly
			} else {
				opType = 1852796517;  // resultsensitive
			}
			// isReadOnly chooses between the two labelled operation codes above.
			call.addColumnInfo(rsmd.getColumnName(i), allowNulls, lassoType, opType);
		}
	}

	/**
	 * Writes the right-hand side of a comparison. Null becomes NULL, so addOperator's IS or IS NOT
	 * gives col IS NULL; empty becomes ''; the LIKE operators labelled in addOperator add %
	 * wildcards. Example: contains with ab gives '%ab%', and begins-with gives 'ab%'.
	 */
	private void addSearchValue(StringBuffer query, String data, int lassoOp)
	{
		data = escapeLiteral(data);
		if (data == null) {
			query.append("NULL");
		} else if (data.length() == 0) {
			query.append("''");
		} else if (lassoOp == 1701733491 || lassoOp == 560295524 ||
			lassoOp == 1668247156 || lassoOp == 560166003 ||
			lassoOp == 1650947956 || lassoOp == 560097139 ) 
		{
			// Ends-with and doesn't-end-with put % in front, begins-with and doesn't-begin-with
			// put it after, and contains and doesn't-contain put it on both sides.
			query.append("'");
			if (lassoOp == 1701733491 || lassoOp == 560295524 ||
					lassoOp == 1668247156 || lassoOp == 560166003) 
			{
				query.append("%");
			}
			query.append(data);
			if (lassoOp == 1650947956 || lassoOp == 560097139 ||
					lassoOp == 1668247156 || lassoOp == 560166003 ) 
			{
				query.append("%");
			}
			query.append("'");
		} else {
			// Code 543585400 wraps the quoted value in parentheses; addSearchCriteria also leaves
			// out the column name for that code.
			query.append(lassoOp == 543585400 ? "(" : "").append("'")
				.append(data).append("'")
				.append(lassoOp == 543585400 ? ")" : "");
		}
	}

	/**
	 * Appends the quoted return columns separated by commas, or * when the call asks for none.
	 */
	private void addReturnFields(LassoCall call, StringBuffer q)
	{
		// look for the return fields
		IntValue count = new IntValue();
		call.getReturnColumnCount( count );
		// Zero covers both an explicit empty list and a count the call could not supply.
		if (count.intValue() == 0) {
			q.append( "*" );
			return;
		} 

		LassoValue field = new LassoValue();
		int max = count.intValue();
		for( int i = 0; i < max; i++ ) {
			if (call.getReturnColumn( i, field ) != 0) {
				break;
			}
			if ( i > 0 ) { q.append( "," ); }
			if ( field.data().length() > 0 ) {
				q.append( _QuoteCharacter ).append( field.data() )
					.append( _RQ );
			}
		}

		return;
	}

	/**
	 * Appends ORDER BY with unquoted column names, skipping empty ones. Example: a ascending and b
	 * with type 1 give " ORDER BY a,b DESC ".
	 */
	private void addSortOrder( LassoCall call, StringBuffer q ) 
	{
		boolean isFirst = false;
		IntValue max = new IntValue();
		LassoValue sort = new LassoValue();
		call.getSortColumnCount( max );
		int count = max.intValue();
		for( int i = 0; i < count; i++ ) {
			if ( call.getSortColumn( i, sort ) != 0) { 
				break; 
			}
			if ( sort.data() != null && sort.data().length() > 0) { 
				if ( isFirst == false ) {
					q.append( " ORDER BY " );
					isFirst = true;
				} else {
					q.append( "," );
				}
				q.append( sort.data() );
				// Type 1 marks descending; any other type uses the database's default ascending
				// order.
				if ( sort.type() == 1 ) { q.append( " DESC " ); }
			} 
		}
	}

	/**
	 * Writes the SQL comparison for an operator code; unrecognized codes fall back to " = ".
	 */
	private void addOperator(StringBuffer query, int lassoOp, String data)
	{
		switch (lassoOp) {
			case 1008738336 /* opLessThan */: query.append( " < " ); break;
			case 1010638880 /* opLessThanEquals */: query.append( " <= " ); break;
			// A null value turns equals into IS and not-equals into IS NOT, to pair with the NULL
			// written by addSearchValue.
			case 1025515552 /* opEquals */: if ( data == null ) {
					query.append(" IS ");
				} else {
					query.append( " = " ); 
				}
				break;
			case 1042292768 /* opGreaterThan */: query.append( " > " ); break;
			case 1044193312 /* opGreaterThanEquals */: query.append( " >= " ); break;
			case 1313821728 /* opNotEquals */:	
				if ( data == null ) {
					query.append(" IS NOT ");
				} else {
					query.append( " <> " ); 
				}
				break;
			case 560097139 /* opDoesntBeginWith */: 
			case 560166003 /* opDoesntContain */: 
			case 560295524 /* opDoesntEndWith */: 
				query.append( " NOT LIKE " ); 
				break; 
			case 1650947956 /* opBeginsWith */: 
			case 1668247156 /* opContains */: 
			case 1701733491 /* opEndsWith */: 
				query.append( " LIKE " ); 
				break;
			case 560884852 /* opNotIn */: query.append( " NOT IN " ); break;
			case 544107636 /* opIn */: query.append( " IN " ); break;
			default: query.append( " = " ); break;
		}
	}

	/**
	 * Group-open marker names used in the input columns, matched ignoring case.
	 */
	private boolean ISOPBEGIN(String name) {
		return (name.equalsIgnoreCase("opbegin") ||
			name.equalsIgnoreCase("operatorbegin"));
	}

	private boolean ISOPEND(String name) {
		return (name.equalsIgnoreCase("opend") ||
			name.equalsIgnoreCase("operatorend"));
	}

	/**
	 * Builds the WHERE clause for a search. A primary key with name and value wins outright.
	 * Otherwise input columns become criteria grouped by opbegin and opend markers inside one
	 * implicit outer group, joined by AND or OR. defaultOp replaces each criterion's operator
	 * unless it is 1853189228.
	 */
	private void addSearchCriteria(LassoCall call, StringBuffer q, 
		int defaultOp) 
	{
		IntValue count = new IntValue();
		LassoValue query = new LassoValue();

		// A complete key yields a single equality test and the other inputs are ignored.
		call.getPrimaryKeyColumn( query );
		if ( query.name() != null && query.name().length() > 0 && 
			query.data() != null && query.data().length() > 0 ) 
		{

			q.append( " WHERE " ).append( _QuoteCharacter )
				.append(query.name()).append(_RQ)
				.append( " = '" ).append( escapeLiteral( query.data() ) ).append( "'" );
			return;
		}

		// fetch the input column count
		call.getInputColumnCount( count );
		int max = count.intValue();
		if ( max == 0 ) { 
			return; 
		}

		// create a new vector for storing the search data
		Vector vSearch = new Vector( max );
		int i = 0; 

		call.getLogicalOp( count );
		// The call's logical operator sets the outer group: the OR code makes an "or" group and
		// anything else an "and" group.
		int defop = count.intValue();

		LassoValue pair = new LassoValue( "opbegin", null );
		if (defop == 1330782240) 
			pair.setData( "or" );
		else 
			pair.setData( "and" );
		vSearch.addElement( pair );
		
		while( i < max ) {
			query = new LassoValue();
			if (call.getInputColumn( i, query ) != 0) { return; }
			// Close markers get a placeholder value so the non-empty filter below keeps them.
			if (ISOPEND( query.name())) { query.setData( "something" ); }
			// Criteria with empty values are dropped unless their operator is equals or
			// not-equals, which still compare against '' or NULL.
			if (( query.data() != null && query.data().length() > 0 ) ||
				query.type() == 1025515552 || query.type() == 1313821728 ) 
			{	
				// An opend right after an opbegin is an empty group, so both are discarded; only
				// the first input is exempt.
				if ( i == 0 || ISOPEND( query.name()) == false || ISOPBEGIN(
					((LassoValue)vSearch.lastElement()).name()) == false ) 
				{
					vSearch.addElement( query );
				} else {
					// an empty group: drop its opening operator
					vSearch.setSize( vSearch.size() - 1 );	
				}				
			}
			i++;
		}

		// Only the implicit opbegin left means nothing to filter on, so no WHERE is written.
		max = vSearch.size(); 
		if ( max <= 1 ) {
			return;
		}

		// Example with an "and" outer group and inputs a = 1, opbegin or, b = 2, c = 3, opend: the
		// loop writes " WHERE (a = '1' AND (b = '2' OR c = '3'))", and the last ')' comes from the
		// closing loop.
		q.append( " WHERE " );
		int type = 0, sp = -1;
		// stack of the logical operators of the open groups
		int[] opStack = new int[max];
		// opStack records each open group's operator, and sp indexes the innermost one.
		for ( i = 0; i < max; i++ ) {
			query = (LassoValue)vSearch.elementAt(i);
			if ( ISOPBEGIN( query.name()) ) {
				// A NOT group writes "NOT (" and pushes the NOT marker, which the join step skips
				// when it picks a connective.
				if ( query.data().equalsIgnoreCase("not") ) {
					q.append( "NOT (" );
					opStack[++sp] = 1313821728;
				} else {
					if ( query.data().equalsIgnoreCase("and") ) {
						 opStack[++sp] =  1095648288;
					} else if ( query.data().equalsIgnoreCase("or") ) {
						 opStack[++sp] =  1330782240;
					} else { 
						// Values other than and, or and not use the call's logical operator.
						opStack[++sp] = defop; 
					}
					q.append( "(" );
				}
			} else {
				if ( ISOPEND( query.name())) {
					q.append( ")" );
					sp--;
				} else {
					// Column names are written unquoted.
					if ( query.type() != 543585400) { q.append( query.name()); }
					// Set the default operator type
					if (defaultOp != 1853189228) {
						// This overwrites the criterion's own operator for the rest of this call.
						query.setType( defaultOp );
					} 
					addOperator( q, query.type(), query.data());
					addSearchValue( q, query.data(), query.type());
				}

				// join with the next criterion unless it closes a group,
				// using the nearest enclosing operator that isn't a NOT
				if (i + 1 < max && ISOPEND(
					((LassoValue)vSearch.elementAt(i + 1)).name()) == false ) 
				{
					// Example: inside a NOT group nested in an "or" group, criteria are joined
					// with OR; only the AND code gives AND, and any other code gives OR.
					type = opStack[sp];
					for (int j = sp - 1; j >= 0 && type == 1313821728; j--) {
						type = opStack[j];
					}
					if (type != 1095648288 ) {
						q.append( " OR " );
					} else {
						q.append( " AND " );
					}
				}
			}
		}

		// Closes every group still open, which always includes the implicit outer group.
		while (sp > -1) {
			q.append( ")" );
			sp--;
		}
	}

	//- INNER CLASSES -------------------

	// connection information body
	static class ConnInfo extends TimerTask implements PooledConnection {

		/**
		 * JDBC URL passed to Driver.connect; getConnection fills it with the host name.
		 */
		private String host;
		/**
		 * Holds the URL property string from getConnection rather than a port number, and is part
		 * of the pool key.
		 */
		private String port;
		private String user;
		private String pass;
		private Properties props; 
		private Connection conn;
		/**
		 * True while a caller holds the slot; getConnection reads and sets it under the pool lock.
		 */
		private boolean isBusy;
		private long ticks;
		/**
		 * Precomputed pool key from rehash; getConnection compares it with its own sum of the same
		 * three hash codes.
		 */
		private int hash;
		private ArrayList listeners;
		private final JDBCDataSource owner;

		/**
		 * update both stores the key fields and resets the properties, timestamp and hash; the
		 * slot has no connection until reconnect runs.
		 */
		ConnInfo(JDBCDataSource owner, String host, String port, 
			String user, String pass) 
		{
			this.owner = owner;
			props = new Properties();
			update( host, port, user, pass );
		}

		public void run()
		{

		}

		//- javax.sql.PooledConnection ----

		public Connection getConnection() throws SQLException {
			// Returns the current physical connection, which is null until reconnect succeeds.
			return conn;
		}

		/**
		 * An idle slot closes its physical connection; a busy one is only released, and the
		 * connection stays open for the next borrower.
		 */
		public void close() throws SQLException {
			if ( isBusy == false ) {
				conn.close();
				return;
			}
			free();
		}

		/**
		 * An error while checking counts as closed, so callers reconnect instead of using a
		 * doubtful connection.
		 */
		public boolean isClosed() {
			try {
				return conn.isClosed();
			} catch (SQLException sse) {
				if (owner._debugging) { sse.printStackTrace(); }
			}
			return true;
		}

		/**
		 * The listener list is created on first use; every listener registered here is notified by
		 * free.
		 */
		public void addConnectionEventListener(
				ConnectionEventListener listener)
		{
			if (listener == null) { return; }
			if (listeners == null) {
				listeners = new ArrayList();
			}
			synchronized( listeners ) { 
				listeners.add(listener); 
			}
		}

		public void removeConnectionEventListener(
				ConnectionEventListener listener)
		{
			if (listener == null || listeners == null) { return; }
			synchronized( listeners ) { 
				listeners.remove(listener); 
			}
		}

		public void addStatementEventListener(StatementEventListener listener)
		{
		}

		public void removeStatementEventListener(StatementEventListener listener)
		{
		}

		//- end javax.sql.PooledConnection ----



		Connection connection() { return conn; }

		/**
		 * Swaps in a new connection and hands back the previous one, which the caller then owns.
		 */
		Connection setConnection(Connection conn) {
			Connection old = this.conn;
			this.conn = conn;
			return old;
		}

		/**
		 * Clearing the properties drops the previous user's credentials and URL properties, so
		 * getConnection must set them again before reconnecting.
		 */
		void update(String host, String port, String user, String pass)
		{
			this.host = host; 
			this.port = port; 
			this.user = user;
			this.pass = pass;
			props.clear();
			stamp(); rehash();
		}

		void setProperty(String key, String value) {
			props.setProperty(key, value);
		}

		Properties properties() { return props; }

		/**
		 * Shows URL, property string and user but never the password.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder("connection[");
			sb.append(host).append("?")
				.append(port.length() > 0 ? port+',' : "")
				.append("user=").append(user).append(']');
			return sb.toString();
		}

		/**
		 * Must run after any change to host, port or user, or pool lookups will match the old
		 * credentials.
		 */
		void rehash() 
		{
			hash = host.hashCode() + port.hashCode() + user.hashCode();
		}

		/**
		 * Compares the host ignoring case while user and port must match exactly.
		 */
		public boolean equals(Object o) 
		{
			if (this == o) { return true; }
			if (! (o instanceof ConnInfo)) { return false; }
				ConnInfo that = (ConnInfo)o;

      return that.user.equals(user) && that.host.equalsIgnoreCase( host ) && 
				that.port.equals( port );
		}

		/**
		 * Returns the key cached by rehash.
		 */
		public int hashCode() { return hash; }

		/**
		 * Synchronized so the busy flag written here is visible to threads scanning the pool.
		 */
		synchronized void setInUse( boolean inuse ) { isBusy = inuse; }

		boolean available() { return (isBusy == false); }

		void stamp() { ticks = System.currentTimeMillis(); }

		long getTS() { return ticks; }

		/**
		 * Marks the slot available and notifies listeners. The event is built without an
		 * SQLException, so listeners always receive connectionClosed.
		 */
		void free() 
		{ 
			setInUse( false );
			if (listeners == null) { return; }

			ConnectionEvent cv = new ConnectionEvent(this); 
			synchronized (listeners) {
				Iterator iter = listeners.iterator();
				while (iter.hasNext()) {
					ConnectionEventListener listener = 
						(ConnectionEventListener)iter.next();
					if (cv.getSQLException() != null) {
						listener.connectionErrorOccurred(cv);
					} else {
						listener.connectionClosed(cv);
					}
				}
			}
		} 

		/**
		 * Keeps an open connection and opens one only when needed.
		 */
		Connection reconnect() throws SQLException {
			return reconnect(false);
		}

		/*
		 * Keeps an open connection unless retry is set, in which case it is
		 * closed and a fresh connection is opened.
		 */
		Connection reconnect(boolean retry) throws SQLException 
		{
			// if there's an existing connection, check state
			if (conn != null) {
				// An error while checking or closing the old connection is ignored and it is
				// dropped anyway.
				try {
					if (conn.isClosed() == false) {
						if (retry == false) { return conn; }
						conn.close();
					}
				} catch (SQLException sse) {
					if (owner._debugging) {
						sse.printStackTrace();
					}				
				}
				// Clearing conn first means a failed connect below leaves it null rather than
				// stale.
				conn = null;
			}	

			// try to connect
			try {
				if (owner._debugging) {
					owner.println("reconnecting to host ["+host+"] with props "+props.keySet());
				}
				// Connects with the URL and the properties collected for this slot; a SQLException
				// is swallowed and conn stays null.
				conn = owner.driver.connect(host, props);
			} catch (SQLException ex) {
				if (owner._debugging) {
					ex.printStackTrace();
				}
			}
			
			// A successful connect refreshes the timestamp and marks the slot busy, so
			// reconnecting also claims the slot.
			if ( conn != null ) { 
				stamp();
				isBusy = true;
			}

			return conn;
		}
	}

	static class Sweeper extends TimerTask {
		ConnInfo ci;
		private final JDBCDataSource owner;

		public Sweeper(JDBCDataSource owner, ConnInfo ci)
		{
			this.owner = owner;
			this.ci = ci;
		}

		public void run() {
			int max = owner.pool.length;			
			for (int i = 0; i < max; ++i) {
				ConnInfo inst = owner.pool[i];
				synchronized( owner.pool ) {
					if (inst.available()) {
						inst.setInUse(true);
					} else {
						continue;
					}
				}
				try {
					if (inst.isClosed())
						inst.reconnect();
				} catch (SQLException sqle) {
					inst.setInUse(false);
				}
			}
		}
	}

	class PoolSweep implements ConnectionEventListener {
		public void connectionClosed(ConnectionEvent event) {
		}
		public void connectionErrorOccurred(ConnectionEvent event) {
		}
	}

	/**
	 * Standalone entry point that only prints an identification line and touches no driver or pool
	 * state.
	 */
	public static void main(String[] argv)
	{
		System.out.println("JDBC Connector for Lasso Professional 7, v1.33 (5/23/2004)");
	}
}
