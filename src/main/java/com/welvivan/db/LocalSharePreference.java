/*
 * Wraps one private SharedPreferences file. Reads pick a typed getter from the runtime type of the
 * default. Writes are staged on a single long-lived editor. getValue always reads the committed
 * file, so a value added or removed stays invisible to it until commit runs.
 */
package com.welvivan.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file. Adds and removes are staged in one editor and applied together by
 * commit.
 */
public class LocalSharePreference {
	private SharedPreferences m_preference;
	private SharedPreferences.Editor m_editor;

	public LocalSharePreference(Context context, String fileName) {
		m_preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// The editor is created once and reused, so staged changes build up across calls until
		// commit.
		m_editor = m_preference.edit();
	}

	/**
	 * Read as the type of defaultValue (Boolean, Integer, else String); the default when the key
	 * is absent.
	 */
	public Object getValue(String key, Object defaultValue) {
		if (defaultValue instanceof Boolean) {
			return m_preference.getBoolean(key, (Boolean)defaultValue);
		} else if (defaultValue instanceof Integer) {
			return m_preference.getInt(key, (Integer)defaultValue);
		}
		// Every other default type, including null, falls through to getString; with a null
		// default, an absent key yields null.
		return m_preference.getString(key, (String)defaultValue);
	}

	public void addValueEditor(String key, Object value) {
		if (value instanceof Boolean) {
			m_editor.putBoolean(key, (Boolean)value);
		} else if (value instanceof Integer) {
			m_editor.putInt(key, (Integer)value);
		} else {
			// A value that is neither Boolean nor Integer is cast to String, so callers must pass
			// a String here.
			m_editor.putString(key, (String)value);
		}
	}

	public void removeValue(String key) {
		m_editor.remove(key);
	}

	public void commit() {
		m_editor.commit();
	}

	public Object[] getAllKey() {
		return m_preference.getAll().keySet().toArray();
	}
}
