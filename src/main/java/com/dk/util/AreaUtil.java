/*
 * Loads a three-level area tree from an asset file and answers pickers with arrays of names in
 * file order. getInstance keeps one instance per process, built on the application context. Its
 * DBOptions reads every line at construction into nested insertion-ordered maps. Lookups never
 * return null or an empty array; a miss gives one empty name. getCountyByCity depends on the
 * province last passed to getCityByProvince.
 */
package com.dk.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * National province, city and county names, read once from assets/area.txt (one county a line:
 * "province\tcity\tcounty").
 */
public class AreaUtil {
	private static final String AREA_FILE = "area.txt";
	private static AreaUtil mAreaUtil;
	public DBOptions mDBOptions;

	private AreaUtil(Context context) {
		mDBOptions = new DBOptions(context.getApplicationContext());
	}

	public static synchronized AreaUtil getInstance(Context context) {
		if (mAreaUtil == null) {
			mAreaUtil = new AreaUtil(context);
		}
		return mAreaUtil;
	}

	public static class DBOptions {
		private static final String[] NONE = new String[] { "" };
		private LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> areas = new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>();
		// City names such as "市辖区" repeat across provinces, so a city is looked up in the
		// province last listed first.
		private String lastProvince;

		DBOptions(Context context) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(AREA_FILE),
						"UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						String[] parts = line.split("\t");
						// Lines with fewer than three tab-separated fields, blank ones included,
						// are skipped; fields after the third are ignored.
						if (parts.length < 3)
							continue;
						LinkedHashMap<String, ArrayList<String>> cities = areas.get(parts[0]);
						if (cities == null) {
							cities = new LinkedHashMap<String, ArrayList<String>>();
							areas.put(parts[0], cities);
						}
						ArrayList<String> counties = cities.get(parts[1]);
						if (counties == null) {
							counties = new ArrayList<String>();
							cities.put(parts[1], counties);
						}
						counties.add(parts[2]);
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public String[] getProvinces() {
			return toArray(areas.keySet());
		}

		public String[] getCityByProvince(String province) {
			LinkedHashMap<String, ArrayList<String>> cities = areas.get(province);
			if (cities == null)
				return NONE;
			lastProvince = province;
			return toArray(cities.keySet());
		}

		/**
		 * Counties of the city, or one empty name when it is unknown.
		 */
		public String[] getCountyByCity(String city) {
			// Before any city lookup, lastProvince is null and no province has a null key, so the
			// search falls through to every province in file order and returns the first that
			// holds the name.
			LinkedHashMap<String, ArrayList<String>> cities = areas.get(lastProvince);
			if (cities != null && cities.containsKey(city))
				return toArray(cities.get(city));
			for (LinkedHashMap<String, ArrayList<String>> c : areas.values()) {
				if (c.containsKey(city))
					return toArray(c.get(city));
			}
			return NONE;
		}

		private String[] toArray(Collection<String> names) {
			return names.isEmpty() ? NONE : names.toArray(new String[names.size()]);
		}
	}
}
