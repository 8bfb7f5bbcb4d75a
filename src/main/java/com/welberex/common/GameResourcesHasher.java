/*
 * Builds name-to-ID maps of raw resources by reading the public fields of R.raw through
 * reflection. One method keeps names that start with a prefix, the other those that do not; a null
 * prefix keeps every name in both. For prefix "track", a resource named track1 goes into the first
 * map and one named click into the second.
 */
package com.welberex.common;

import com.welberex.nataliebrooks2.R;

import java.lang.reflect.Field;
import java.util.HashMap;

public class GameResourcesHasher {
	public static HashMap<String, Integer> GetResourcesWithPrefix(String prefix) {
		HashMap<String, Integer> resourcesHash = new HashMap<String, Integer>();

		R.raw r = new R.raw();

		Field fields[] = R.raw.class.getFields();
		try {
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				// For a static field the object passed to getInt is ignored; a field that is not
				// an int throws IllegalArgumentException, which ends the scan and returns the
				// names read so far.
				int fid = f.getInt(r);
				String fname = f.getName();
				
				if (prefix == null || fname.startsWith(prefix)) {
					resourcesHash.put(fname, fid);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return resourcesHash;
	}

	public static HashMap<String, Integer> GetResourcesWithoutPrefix(
			String prefix) {
		HashMap<String, Integer> resourcesHash = new HashMap<String, Integer>();

		R.raw r = new R.raw();

		Field fields[] = R.raw.class.getFields();
		try {
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				// Same reflection read as in GetResourcesWithPrefix; only the prefix test below is
				// inverted.
				int fid = f.getInt(r);
				String fname = f.getName();

				if (prefix == null || !fname.startsWith(prefix)) {
					resourcesHash.put(fname, fid);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return resourcesHash;
	}

}
