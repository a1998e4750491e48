/*
 * Stands in for the host application server: a named value with a type
 * (an operator or sort code) passed between the host and a module.
 */
package com.cytetro.lassopro;

public class LassoValue
{
	String name;
	String data;
	int type;

	public LassoValue() {}

	public LassoValue(String name, String data)
	{
		this.name = name;
		this.data = data;
	}

	public String name() { return name; }

	public String data() { return data; }

	public int type() { return type; }

	public void setData(String data) { this.data = data; }

	public void setType(int type) { this.type = type; }

	// copies into v, as the host hands a value to the module
	int copyTo(LassoValue v)
	{
		v.name = name;
		v.data = data;
		v.type = type;
		return 0;
	}
}
