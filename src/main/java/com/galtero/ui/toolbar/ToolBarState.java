/*
 * Lazily created singleton holding a string-keyed map of navigation values that every toolbar
 * reads and writes.
 */
package com.galtero.ui.toolbar;

import java.util.HashMap;

/**
 * Navigation state shared by every toolbar of the process (issueId, pageNum, pageId, ...).
 */
public class ToolBarState {
	private static ToolBarState instance;

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	private ToolBarState() {
	}

	/**
	 * synchronized ensures only one instance is ever created, even when the first calls come from
	 * several threads at once.
	 */
	public static synchronized ToolBarState getInstance() {
		if (instance == null) {
			instance = new ToolBarState();
		}
		return instance;
	}

	public Object get(String key) {
		// Returns null for a key that was never set.
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}
}
