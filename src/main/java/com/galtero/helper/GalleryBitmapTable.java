/*
 * Caches decoded gallery bitmaps by name in two parallel hashtables, one mapping the name to its
 * bitmap and one to the position it was added for. addBitmap fills both tables and the purge
 * methods empty both. Callers add bitmaps, look them up by name, and drop either those outside a
 * position range or all of them. Purged bitmaps are recycled, so a reference kept from getBitmap
 * must not be drawn after a purge.
 */
package com.galtero.helper;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GalleryBitmapTable {
	
	private final String LOG_TAG = this.getClass().getName().toString();
	private final String TAG = this.getClass().getSimpleName();
	
	private static GalleryBitmapTable inst = null;
	private Hashtable<String, Integer> mapNameToPosition = new Hashtable<String, Integer>();
	private Hashtable<String, Bitmap> mapNameToBitmap = new Hashtable<String, Bitmap>();
	
	
	
	private GalleryBitmapTable() {
		Log.i(TAG, "Instantiate");
	}

	public static GalleryBitmapTable getInstance () {
		if(inst == null) inst = new GalleryBitmapTable();
		return inst;
	}
	
	
	public void purgeAllBitmaps() {
		Log.i(TAG, "Purge all bitmaps");
		Bitmap b;
		Set<Map.Entry<String, Bitmap>> workSet = mapNameToBitmap.entrySet();
		Iterator<Map.Entry<String, Bitmap>> workIt = workSet.iterator();
		while(workIt.hasNext()) {
			b = workIt.next().getValue();
			b.recycle();
		}
		mapNameToBitmap.clear();
		mapNameToPosition.clear();
		System.gc();
	}
	
	/**
	 * Drops every entry whose position lies outside the inclusive range posFrom..posTo. With a
	 * range of 3..5, entries at 2 and 6 are recycled and entries at 3 and 5 stay.
	 */
	public void purgeUnusedBitmaps(int posFrom, int posTo) {
		Log.i(TAG, "Purge unused bitmaps");
		Bitmap bm;
		Set<Map.Entry<String, Integer>> workSet = mapNameToPosition.entrySet();
		Iterator<Map.Entry<String, Integer>> posIt = workSet.iterator();
		Map.Entry<String, Integer> p;
		int pos;
		String key;
		boolean v = false, isRecycling = false;
		while(posIt.hasNext()) {
			p = posIt.next();
			pos = p.getValue();
			v = pos < posFrom || pos > posTo;
			if(v) {
				Log.i(TAG, "Purged at pos: " + pos);
				key = p.getKey();
				// Removing through the iterator keeps the ongoing iteration over the position map
				// valid while entries are dropped.
				posIt.remove();
				isRecycling = true;
				bm = mapNameToBitmap.get(key);
				bm.recycle();
				mapNameToBitmap.remove(key);
			}
		}
		// Garbage collection is only requested when at least one bitmap was recycled.
		if(isRecycling) System.gc();
		
	}
	
	public void addBitmap(int pos, String name, Bitmap b) {
		Log.i(TAG, "Adding bitmap for position " + pos);
		// A name already present in both maps is logged and ignored, so the first bitmap stored
		// under a name is kept.
		if(mapNameToBitmap.containsKey(name) && mapNameToPosition.containsKey(name)) {
			Log.e(TAG, "Duplicated entry!");
		} else {
			mapNameToBitmap.put(name, b);
			mapNameToPosition.put(name, pos);
		}
	}

	/**
	 * Scans all names and counts those whose stored position equals the given one.
	 */
	public int getBitmapCountAtPosition(int position) {
		int ret = 0;
		Set<String> keys = mapNameToPosition.keySet();
		Iterator<String> kit = keys.iterator();
		String key;
		int pos;
		while(kit.hasNext()) {
			key = kit.next();
			pos = mapNameToPosition.get(key);
			if(pos == position) ret ++;
		}
		return ret;
	}
	
	public Bitmap getBitmap(String name) {
		int p;
		Bitmap rt = null;
		// The position lookup only feeds the log. The result depends solely on the bitmap map and
		// is null when the name is absent.
		if(mapNameToPosition.containsKey(name)) {
			p = mapNameToPosition.get(name);
			Log.i(TAG, "Requesting bitmap for position " + p);
		} else Log.e(TAG, "No position for bitmap found!");
		if(mapNameToBitmap.containsKey(name)) {
			Log.i(TAG, "Ok, decoded bitmap found");
			rt = mapNameToBitmap.get(name);
		} else Log.e(TAG, "No decoded bitmap found");
		return rt;
	}
	
}
