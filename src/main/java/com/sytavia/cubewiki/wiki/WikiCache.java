package com.sytavia.cubewiki.wiki;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * Static cache of the wiki, over its own ehcache manager. The caches are created on first use and
 * sized and timed from the cache settings of the Environment.
 */
public class WikiCache {

	private static final String	MANAGER_NAME	= "cubewikiCacheManager";

	private static CacheManager	manager;

	/**
	 * Creates the cache manager, once.
	 */
	public static synchronized void initialize() {
		if (manager == null) {
			Configuration configuration = new Configuration();
			configuration.setName(MANAGER_NAME);
			manager = CacheManager.newInstance(configuration);
		}
	}

	/**
	 * Creates the named cache on first request. It is synchronized so that two threads asking for
	 * a new name cannot both create and add it.
	 */
	private static synchronized Cache getCache(String name) {
		initialize();
		Cache cache = manager.getCache(name);
		if (cache == null) {
			int maxAge = Integer.parseInt(Environment.get(Environment.PROP_CACHE_MAX_AGE));
			int maxIdleAge = Integer.parseInt(Environment.get(Environment.PROP_CACHE_MAX_IDLE_AGE));
			// the page lists are refreshed only every provider-update-interval, so they must live that long
			int updateInterval = Integer.parseInt(Environment.get(Environment.PROP_PROVIDER_UPDATE_INTERVAL));
			// All four settings must be integers, or this throws NumberFormatException when the
			// cache is first used. Example: max age 600 with an update interval of 900 gives a
			// time to live of 900.
			CacheConfiguration configuration = new CacheConfiguration(name, Integer.parseInt(Environment.get(Environment.PROP_CACHE_INDIVIDUAL_SIZE)))
					.timeToLiveSeconds(Math.max(maxAge, updateInterval)).timeToIdleSeconds(Math.max(maxIdleAge, updateInterval));
			cache = new Cache(configuration);
			manager.addCache(cache);
		}
		return cache;
	}

	/**
	 * @return the cached element, <code>null</code> when absent or expired
	 */
	public static Element retrieveFromCache(String cache, String key) {
		return getCache(cache).get(key);
	}

	public static void addToCache(String cache, String key, Object value) {
		getCache(cache).put(new Element(key, value));
	}

	public static void removeFromCache(String cache, String key) {
		getCache(cache).remove(key);
	}
}
