/*
 * Stand-in for the host program: the texts of the user's web session. They are the wiki's message
 * texts, read once from the classpath resource wikimessages.properties.
 */
package com.sytavia.cube.server.session.objects;

import java.util.Locale;
import java.util.Properties;

import com.sytavia.evITAWeb.framework.GlobalProperties;

public class Localization {
	private static final String RESOURCE = "wikimessages.properties";

	private static Properties texts;

	private final Locale locale;

	Localization(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The text for the key, or null if there is none.
	 */
	public String getLocaleString(String key) {
		return key == null ? null : getTexts().getProperty(key);
	}

	public Locale getLocale() {
		return locale;
	}

	private static synchronized Properties getTexts() {
		if (texts == null) {
			texts = GlobalProperties.load(RESOURCE);
		}
		return texts;
	}
}
