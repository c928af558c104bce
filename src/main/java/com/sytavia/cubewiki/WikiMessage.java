/*
 * Holds a localization key and optional string arguments, and turns them into text for a session:
 * getMessage looks the key up in the session's localization, falls back to the key itself, and
 * fills the placeholders with MessageFormat.
 */
package com.sytavia.cubewiki;

import com.sytavia.cube.server.session.objects.WebSession;

import java.text.MessageFormat;

/**
 * Diese Klasse bietet Hilfsmethoden für einfache Lokalisierungen.
 */

public class WikiMessage {
	private final String key;
	private String[] params = null;

	public WikiMessage(String key) {
		this.key = key;
	}

	public WikiMessage(String key, String param1) {
		this.key = key;
		this.params = new String[1];
		this.params[0] = param1;
	}

	public WikiMessage(String key, String param1, String param2) {
		this.key = key;
		this.params = new String[2];
		params[0] = param1;
		params[1] = param2;
	}

	public WikiMessage(String key, String[] params) {
		this.key = key;
		if (params != null) {
			this.params = new String[params.length];
			for (int i = 0; i < params.length; i++) {
				this.params[i] = params[i];
			}
		}
	}

	public String getKey() {
		return this.key;
	}

	public String[] getParams() {
		return this.params;
	}

	public String getMessage(WebSession webSession) {
		String msg = webSession.getLocalization().getLocaleString(key);

		if (msg == null) {
			msg = key;
		}

		// For example, the pattern "Saved {0}" with the param "Home" gives "Saved Home"; with no
		// params the placeholders stay as written, and single quotes in the pattern act as
		// MessageFormat quoting.
		MessageFormat msgFormat = new MessageFormat(msg);
		return msgFormat.format(params);

	}

}
