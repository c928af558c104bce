/*
 * Stand-in for the host program: the application-wide host object, one per web app, holding the
 * global properties.
 */
package com.sytavia.evITAWeb.framework;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class EvitaWebSession {

	private static EvitaWebSession instance;

	private final GlobalProperties globalProperties = new GlobalProperties();

	/** The web app's context, known once a servlet was initialised with its config. */
	private ServletContext servletContext;

	/**
	 * The web app's EvitaWebSession. The host's own classes pass a null config when they have
	 * none; the first non-null config records the servlet context.
	 */
	public static synchronized EvitaWebSession getEvitaWebSession(ServletConfig config) {
		if (instance == null) {
			instance = new EvitaWebSession();
		}
		if (config != null && instance.servletContext == null) {
			instance.servletContext = config.getServletContext();
		}
		return instance;
	}

	public GlobalProperties getGlobalProperties() {
		return globalProperties;
	}

	ServletContext getServletContext() {
		return servletContext;
	}
}
