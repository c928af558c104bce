/*
 * Stand-in for the host program: the texts of the user's web session. They are the wiki's message
 * texts, read once from the classpath resource wikimessages.properties.
 */
package com.sytavia.cube.server.session.objects;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Localization {
	private static final Logger LOG = Logger.getLogger(Localization.class);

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
			texts = new Properties();
			InputStream in = Localization.class.getClassLoader().getResourceAsStream(RESOURCE);
			if (in == null) {
				LOG.warn("No " + RESOURCE + " on the classpath; every text is missing");
			} else {
				try {
					texts.load(in);
				} catch (IOException e) {
					LOG.error("Cannot read " + RESOURCE, e);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						LOG.debug("", e);
					}
				}
			}
		}
		return texts;
	}
}
