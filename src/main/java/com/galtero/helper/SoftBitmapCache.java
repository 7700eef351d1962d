/*
 * Thread-safe map from a file path to a soft bitmap reference; all methods lock on the cache
 * object, and put replaces any earlier entry for the same key.
 */
package com.galtero.helper;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Memory cache of decoded thumbnails keyed by local file path. Values are soft references, so the
 * garbage collector may reclaim them; get() then returns null.
 */
public class SoftBitmapCache {

	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public synchronized Bitmap get(String key) {
		SoftReference<Bitmap> ref = cache.get(key);
		// Returns null both for an unknown key and for a bitmap the collector has already
		// reclaimed.
		return ref == null ? null : ref.get();
	}

	public synchronized void put(String key, Bitmap bitmap) {
		cache.put(key, new SoftReference<Bitmap>(bitmap));
	}

	public synchronized void clear() {
		cache.clear();
	}
}
