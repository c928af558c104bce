package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.cubewiki.wiki.model.WikiPage;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the keys of a map of wiki pages by descending page version.
 *
 */

class ValueComparator implements Comparator<String> {

	Map<String, WikiPage> base;

	public ValueComparator(Map<String, WikiPage> base) {
		this.base = base;
	}

	// Note: this comparator imposes orderings that are inconsistent with
	// equals.
	@Override
	public int compare(String a, String b) {
		// Equal versions return -1 as well, so compare never yields 0; versions must parse as
		// numbers or parseDouble throws.
		if (Double.parseDouble(base.get(a).getVersion()) >= Double.parseDouble(base.get(b).getVersion())) {
			return -1;
		} else {
			return 1;
		}
	}
}
