/*
 * Stands in for the host application server: the base class of a
 * data-source module that the host loads.
 */
package com.cytetro.lassopro;

public abstract class LassoDSModule
{
	// the host calls this once the module is constructed
	public abstract void registerLassoModule();
}
