/*
 * Stands in for the host application server: a reference to one host value,
 * held as null, String, Long, Double, Boolean, List or Map.
 */
package com.cytetro.lassopro;

public class LassoTypeRef
{
	Object value;

	public boolean isNull() { return value == null; }
}
