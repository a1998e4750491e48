/*
 * Stands in for the host application server: one request to a data-source
 * module. The host fills the request side before it calls the module and
 * reads the result side afterwards.
 */
package com.cytetro.lassopro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LassoCall
{
	// request side: the datasource host and the login
	public String host, props = "", user = "", password = "", hostSchema = "";
	// request side: what the action works on
	public String database, table, schema;
	public LassoValue key;
	public final List<LassoValue> inputs = new ArrayList<>();
	public final List<String> returns = new ArrayList<>();
	public final List<LassoValue> sorts = new ArrayList<>();
	public int logicalOp, skipRows, maxRows = 50;
	private final List<String> tagKeywords = new ArrayList<>();
	private final List<Object> tagValues = new ArrayList<>();

	// result side
	public final List<Object[]> columns = new ArrayList<>();
	public final List<String[]> rows = new ArrayList<>();
	public final List<String> dataSources = new ArrayList<>();
	public int rowsFound = -1, resultCode;
	public String message;
	public Object tagValue;
	private Object dsConnection;

	// a tag parameter: keyword null for an unnamed value
	public void addTagParam(String keyword, Object value)
	{
		tagKeywords.add(keyword);
		tagValues.add(value);
	}

	public static void log(int level, String msg)
	{
		System.err.println("[host log " + level + "] " + msg);
	}

	public Object getDSConnection() { return dsConnection; }

	public int setDSConnection(Object o)
	{
		dsConnection = o;
		return 0;
	}

	public int getDataHost(LassoValue h, LassoValue u)
	{
		return getDataHost(h, null, u);
	}

	public int getDataHost(LassoValue h, LassoValue s, LassoValue u)
	{
		if (host == null) { return -1; }
		if (h != null) { new LassoValue(host, props).copyTo(h); }
		if (s != null) { new LassoValue(hostSchema, null).copyTo(s); }
		if (u != null) { new LassoValue(user, password).copyTo(u); }
		return 0;
	}

	public int getDataSourceName(LassoValue db, LassoValue s, LassoValue h)
	{
		return found(database, db);
	}

	public int getTableName(LassoValue t) { return found(table, t); }

	public int getSchemaName(LassoValue s) { return found(schema, s); }

	private static int found(String data, LassoValue v)
	{
		if (data == null) { return -1; }
		v.data = data;
		return 0;
	}

	public int getPrimaryKeyColumn(LassoValue v)
	{
		return key == null ? -1 : key.copyTo(v);
	}

	public int getInputColumnCount(IntValue n) { return count(inputs, n); }

	public int getInputColumn(int i, LassoValue v) { return item(inputs, i, v); }

	public int findInputColumn(String name, LassoValue v)
	{
		for (LassoValue in : inputs) {
			if (name.equalsIgnoreCase(in.name)) { return in.copyTo(v); }
		}
		return -1;
	}

	public int getReturnColumnCount(IntValue n) { return count(returns, n); }

	public int getReturnColumn(int i, LassoValue v)
	{
		return i < returns.size() ? found(returns.get(i), v) : -1;
	}

	public int getSortColumnCount(IntValue n) { return count(sorts, n); }

	public int getSortColumn(int i, LassoValue v) { return item(sorts, i, v); }

	private static int count(List<?> list, IntValue n)
	{
		n.value = list.size();
		return 0;
	}

	private static int item(List<LassoValue> list, int i, LassoValue v)
	{
		return i < list.size() ? list.get(i).copyTo(v) : -1;
	}

	public int getLogicalOp(IntValue n) { return set(n, logicalOp); }

	public int getSkipRows(IntValue n) { return set(n, skipRows); }

	public int getMaxRows(IntValue n) { return set(n, maxRows); }

	private static int set(IntValue n, long value)
	{
		n.value = value;
		return 0;
	}

	public int getTagParamCount(IntValue n) { return set(n, tagValues.size()); }

	// unnamed: name is the value's text; named: the keyword, data the text
	public int getTagParam(int i, LassoValue v)
	{
		if (i >= tagValues.size()) { return -1; }
		String text = text(tagValues.get(i));
		if (tagKeywords.get(i) == null) {
			new LassoValue(text, null).copyTo(v);
		} else {
			new LassoValue(tagKeywords.get(i), text).copyTo(v);
		}
		return 0;
	}

	public int tagParamIsDefined(String keyword)
	{
		return tagParam(keyword) < tagValues.size() ? 0 : -1;
	}

	public int findTagParam(String keyword, LassoValue v)
	{
		return getTagParam(tagParam(keyword), v);
	}

	public int getTagParam2(int i, LassoTypeRef ref)
	{
		if (i >= tagValues.size()) { return -1; }
		ref.value = tagValues.get(i);
		return 0;
	}

	public int findTagParam2(String keyword, LassoTypeRef ref)
	{
		return getTagParam2(tagParam(keyword), ref);
	}

	// the index of the named parameter, or past the end when absent
	private int tagParam(String keyword)
	{
		int i = 0;
		while (i < tagKeywords.size() && 
			!keyword.equalsIgnoreCase(tagKeywords.get(i))) 
		{
			i++;
		}
		return i;
	}

	// result side

	public int addColumnInfo(String name, int nullable, int type, int opType)
	{
		columns.add(new Object[] { name, nullable, type, opType });
		return 0;
	}

	public int addResultRow(String[] row)
	{
		rows.add(row.clone());
		return 0;
	}

	public int setNumRowsFound(int n)
	{
		rowsFound = n;
		return 0;
	}

	public int addDataSourceResult(String name)
	{
		dataSources.add(name);
		return 0;
	}

	public int setResultMessage(String s)
	{
		message = s;
		return 0;
	}

	public int setResultCode(int n)
	{
		resultCode = n;
		return 0;
	}

	public int returnTagValue(LassoTypeRef ref)
	{
		tagValue = ref.value;
		return 0;
	}

	// values: the module reuses its refs, so arrays and maps keep copies

	public int typeAllocNull(LassoTypeRef ref) { return alloc(ref, null); }

	public int typeAllocString(LassoTypeRef ref, String s) { return alloc(ref, s); }

	public int typeAllocInteger(LassoTypeRef ref, long n) { return alloc(ref, n); }

	public int typeAllocDecimal(LassoTypeRef ref, double d) { return alloc(ref, d); }

	public int typeAllocBoolean(LassoTypeRef ref, boolean b) { return alloc(ref, b); }

	public int typeAllocReference(LassoTypeRef ref, LassoTypeRef to)
	{
		return alloc(ref, to.value);
	}

	public int typeAllocArray(LassoTypeRef ref, LassoTypeRef[] elements)
	{
		List<Object> list = new ArrayList<>();
		for (int i = 0; elements != null && i < elements.length; i++) {
			list.add(elements[i].value);
		}
		return alloc(ref, list);
	}

	public int typeAllocMap(LassoTypeRef ref, LassoTypeRef[] keys, 
		LassoTypeRef[] values)
	{
		Map<Object, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i].value, values[i].value);
		}
		return alloc(ref, map);
	}

	private static int alloc(LassoTypeRef ref, Object value)
	{
		ref.value = value;
		return 0;
	}

	public int arraySetElement(LassoTypeRef array, int i, LassoTypeRef element)
	{
		if (!(array.value instanceof List)) { return -1; }
		List<Object> list = (List<Object>)array.value;
		while (list.size() <= i) { list.add(null); }
		list.set(i, element.value);
		return 0;
	}

	public int arrayGetSize(LassoTypeRef array, IntValue n)
	{
		if (!(array.value instanceof List)) { return -1; }
		return set(n, ((List<?>)array.value).size());
	}

	public int arrayGetElement(LassoTypeRef array, int i, LassoTypeRef element)
	{
		if (!(array.value instanceof List) || i >= ((List<?>)array.value).size()) {
			return -1;
		}
		return alloc(element, ((List<?>)array.value).get(i));
	}

	public int typeGetName(LassoTypeRef ref, LassoValue v)
	{
		Object o = ref.value;
		v.name = o == null ? "null" : o instanceof String ? "string" :
			o instanceof Long ? "integer" : o instanceof Double ? "decimal" :
			o instanceof Boolean ? "boolean" : o instanceof List ? "array" : "map";
		return 0;
	}

	public int typeGetString(LassoTypeRef ref, LassoValue v)
	{
		v.name = text(ref.value);
		return 0;
	}

	public int typeGetInteger(LassoTypeRef ref, IntValue n)
	{
		if (!(ref.value instanceof Number)) { return -1; }
		return set(n, ((Number)ref.value).longValue());
	}

	public int typeGetBoolean(LassoTypeRef ref, IntValue n)
	{
		if (!(ref.value instanceof Boolean)) { return -1; }
		return set(n, (Boolean)ref.value ? 1 : 0);
	}

	public int typeGetDecimal(LassoTypeRef ref, FloatValue f)
	{
		if (!(ref.value instanceof Number)) { return -1; }
		f.value = ((Number)ref.value).doubleValue();
		return 0;
	}

	private static String text(Object value)
	{
		return value == null ? null : value.toString();
	}
}
