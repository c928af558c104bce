/*
 * Stand-in for the host program: the host's global settings, read from the classpath resource
 * host.properties. The same file holds the host's own settings (names starting with "host.").
 */
package com.sytavia.evITAWeb.framework;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class GlobalProperties {
	private static final Logger LOG = Logger.getLogger(GlobalProperties.class);

	static final String RESOURCE = "host.properties";

	private final Properties properties = new Properties();

	GlobalProperties() {
		properties.putAll(load(RESOURCE));
	}

	/**
	 * The properties of a classpath resource; empty, with a log line, if it is missing or unreadable.
	 */
	public static Properties load(String resource) {
		Properties loaded = new Properties();
		InputStream in = GlobalProperties.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			LOG.warn("No " + resource + " on the classpath");
			return loaded;
		}
		try {
			loaded.load(in);
		} catch (IOException e) {
			LOG.error("Cannot read " + resource, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				LOG.debug("", e);
			}
		}
		return loaded;
	}

	/**
	 * The configured value, or null if the name is not set.
	 */
	public String getGlobalProperty(String name) {
		return properties.getProperty(name);
	}

	/**
	 * Sets (or, with null, removes) a global property at run time, as the host's administrator
	 * would.
	 */
	public void setGlobalProperty(String name, String value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.setProperty(name, value);
		}
	}
}
