/*
 * Stand-in for the host program: the host's settings service. Quick-search settings come from
 * host.properties: host.quickSearch.<setting>, overridden per quick-search definition by
 * host.quickSearch.<definition id>.<setting> and per shortcut by
 * host.quickSearch.<shortcut id>.<setting>.
 */
package com.sytavia.cube.server.common;

import com.sytavia.cube.client.objects.SettingsView;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.evITAWeb.framework.GlobalProperties;

public class CommonServiceImpl {

	/**
	 * Settings: maximumHits, hitLimit, maximumDuration (seconds), startDate and endDate (in the
	 * user's date format; unset = open range), searchMode (2 = wildcard), userMaxHits. The flag
	 * is not used.
	 */
	public static SettingsView generateSettingsForQuickSearch(String quickSearchDefinitionId, String shortcutDefinitionId,
			WebSession webSession, boolean flag) {
		GlobalProperties properties = webSession.getEvitaWebSession().getGlobalProperties();
		String[] prefixes = new String[] { "host.quickSearch." + shortcutDefinitionId + ".",
				"host.quickSearch." + quickSearchDefinitionId + ".", "host.quickSearch." };
		String startDate = get(properties, prefixes, "startDate");
		String endDate = get(properties, prefixes, "endDate");
		return new SettingsView(getInt(properties, prefixes, "maximumHits", 500), getInt(properties, prefixes, "hitLimit", 500),
				getInt(properties, prefixes, "maximumDuration", 60), startDate == null, startDate, endDate == null, endDate,
				getInt(properties, prefixes, "searchMode", 0), getInt(properties, prefixes, "userMaxHits", 0));
	}

	private static String get(GlobalProperties properties, String[] prefixes, String name) {
		for (String prefix : prefixes) {
			String value = properties.getGlobalProperty(prefix + name);
			if (value != null && !value.trim().isEmpty()) {
				return value.trim();
			}
		}
		return null;
	}

	private static int getInt(GlobalProperties properties, String[] prefixes, String name, int defaultValue) {
		String value = get(properties, prefixes, name);
		return value == null ? defaultValue : Integer.parseInt(value);
	}
}
