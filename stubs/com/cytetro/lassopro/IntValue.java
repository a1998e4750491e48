/*
 * Stands in for the host application server: an integer that the host
 * fills for the module.
 */
package com.cytetro.lassopro;

public class IntValue
{
	long value;

	public int intValue() { return (int)value; }

	public long longValue() { return value; }

	public short shortValue() { return (short)value; }

	public byte byteValue() { return (byte)value; }

	public boolean booleanValue() { return value != 0; }
}
