package com.sytavia.cubewiki.wiki.util.parser;

import com.sytavia.cubewiki.wiki.model.Menu;
import com.sytavia.cubewiki.wiki.model.MenuGroup;
import com.sytavia.cubewiki.wiki.model.MenuItem;

/**
 * Reads the user menu from the wiki text of the sidebar page: a line "* Group name" starts a group,
 * a line "** target|label|caption|icon" adds an item to it (label defaults to the target, caption
 * to the label, icon to ""). Other lines are ignored.
 */
public class WikiMenuParser {

	public Menu parse(String wikiText) {
		Menu menu = new Menu();
		MenuGroup group = null;
		// Empty text gives a menu with no groups.
		for (String line : wikiText.split("\r?\n")) {
			line = line.trim();
			// This check must come before the single "*" check, because every item line also
			// starts with "*".
			if (line.startsWith("**")) {
				// Limit -1 keeps trailing empty fields, so "a||" still gives three parts. part()
				// treats an empty field as absent.
				String[] parts = line.substring(2).split("\\|", -1);
				String url = parts[0].trim();
				String label = part(parts, 1, url);
				String caption = part(parts, 2, label);
				// Items that come before any group line are collected in an unnamed group.
				if (group == null) {
					group = new MenuGroup("");
					menu.addGroup(group);
				}
				group.addItem(new MenuItem(label, caption, url, part(parts, 3, "")));
			} else if (line.startsWith("*")) {
				group = new MenuGroup(line.substring(1).trim());
				menu.addGroup(group);
			}
		}
		return menu;
	}

	private static String part(String[] parts, int index, String fallback) {
		return parts.length > index && parts[index].trim().length() > 0 ? parts[index].trim() : fallback;
	}
}
