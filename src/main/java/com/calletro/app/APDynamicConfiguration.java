/*
 * Holds a process-wide dirty flag that starts as true and is read and written through static
 * accessors. Each accessor first calls the synchronized getInstance, which creates the singleton
 * on first use. The flag itself is a static field, so every instance sees the same value.
 */
package com.calletro.app;

/**
 * APDynamicConfiguration holds app-wide dynamic configuration state, such as the dirty flag,
 * behind a singleton instance.
 */
public class APDynamicConfiguration
{
	public static APDynamicConfiguration instance = null;

	// flags
	public static boolean dirty = true;

	/**
	 * This method would be called to get the single instance of APDynamicConfiguration
	 */
	public synchronized static APDynamicConfiguration getInstance()
	{
		if(instance == null)
		{
			instance = new APDynamicConfiguration();
		}
		return instance;
	}

	/**
	 * Constructor for APDynamicConfiguration
	 */
	private APDynamicConfiguration()
	{
	}

	public void reset()
	{
	}

	public static boolean isDirty()
	{
		return getInstance().dirty;
	}

	public static void setDirty(boolean dirty)
	{
		getInstance().dirty = dirty;
	}
}
