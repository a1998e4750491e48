/*
 * Stands in for the host application server: a decimal that the host
 * fills for the module.
 */
package com.cytetro.lassopro;

public class FloatValue
{
	double value;

	public float floatValue() { return (float)value; }

	public double doubleValue() { return value; }
}
