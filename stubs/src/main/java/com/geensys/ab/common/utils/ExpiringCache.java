// Stand-in for the Geensys expiring cache (not served); see README.
package com.geensys.ab.common.utils;

/**
 * Cache whose entries expire after a delay in milliseconds.
 */
public class ExpiringCache {
	private final long millis;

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
		 * TODO stand-in: does not cache, always computes the value.
		 */
		public V getFrom(ExpiringCache cache) {
			return value();
		}
	}
}
