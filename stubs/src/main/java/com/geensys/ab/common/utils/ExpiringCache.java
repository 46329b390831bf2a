// Stand-in for the Geensys expiring cache (not served); see README.
package com.geensys.ab.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache whose entries expire a given number of milliseconds after they were computed.
 */
public class ExpiringCache {
	private final long millis;
	// key -> { value, expiry time }
	private final Map<Object, Object[]> entries = new HashMap<Object, Object[]>();

	public ExpiringCache(long millis) {
		this.millis = millis;
	}

	/**
	 * Value computed when it is missing (or expired) from the cache.
	 */
	public static abstract class EvalWhenMissing<V> {

		public abstract Object key();

		public abstract V value();

		/**
		 * The cached value of key() if not expired, else value() (then cached).
		 */
		@SuppressWarnings("unchecked")
		public V getFrom(ExpiringCache cache) {
			long now = System.currentTimeMillis();
			Object key = key();
			cache.entries.values().removeIf(entry -> (Long) entry[1] <= now);
			Object[] entry = cache.entries.get(key);
			if (entry != null) {
				return (V) entry[0];
			}
			V value = value();
			cache.entries.put(key, new Object[] { value, now + cache.millis });
			return value;
		}
	}
}
