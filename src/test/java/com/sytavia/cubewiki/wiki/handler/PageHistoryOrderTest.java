/*
 * Checks that ValueComparator, built over a key-to-page map, orders keys by their pages' versions
 * compared as numbers, newest first, so "10.0" comes before "9.0", unlike in text order.
 */
package com.sytavia.cubewiki.wiki.handler;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.sytavia.cubewiki.wiki.model.WikiPage;

/** The order of the version history: ValueComparator sorts by descending version number. */
public class PageHistoryOrderTest {

	@Test
	public void versionsSortNewestFirstByNumberNotText() {
		Map<String, WikiPage> history = new HashMap<String, WikiPage>();
		for (String version : new String[] { "2.0", "1.0", "10.0", "1.1", "9.0" }) {
			WikiPage page = new WikiPage();
			page.setVersion(version);
			history.put("D" + version, page);
		}
		// The comparator reads versions from history, so every key added must already be in that
		// map.
		TreeMap<String, WikiPage> sorted = new TreeMap<String, WikiPage>(new ValueComparator(history));
		sorted.putAll(history);
		assertEquals("[D10.0, D9.0, D2.0, D1.1, D1.0]", sorted.keySet().toString());
	}
}
