/*
 * Lazily created single shared map from string keys to any objects, kept bounded by wiping every
 * entry when it grows too large.
 */
package com.zallarix.weiyu.utils.cache;

import java.util.HashMap;

public class MemoryCache {
	private static MemoryCache mcache;
	private static int MAX_CAPACITY = 100;
	private HashMap<String, Object> refes;

	private MemoryCache() {
		refes = new HashMap<String, Object>(MAX_CAPACITY);
	}

	public static MemoryCache getInstance() {
		if (mcache == null) {
			mcache = new MemoryCache();
		}
		return mcache;
	}

	public void Add(String key, Object val) {
		// At 96 entries the next Add clears everything first, so the map holds at most 96.
		if (refes.size() > 95)
			refes.clear();
		refes.put(key, val);
	}

	public Object getCache(String key) {
		if (refes.containsKey(key))
			return refes.get(key);
		else
			return null;
	}
}
