package com.tibco.palette.bw6.sharepointrest;

/**
 * Plug-in properties, read from the JVM's system properties.
 */
public class PluginConfiguration {
	private static final PluginConfiguration INSTANCE = new PluginConfiguration();

	private PluginConfiguration() {
	}

	public static PluginConfiguration getObject() {
		return INSTANCE;
	}

	/**
	 * Returns the property's value, or null when it is not set.
	 */
	public String getProperty(String name) {
		return System.getProperty(name);
	}
}
