/*
 * Turns the area string from a response into one province, its cities and each city's counties.
 * work must run before the getters, which all return null until it has succeeded.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.HashMap;

public class Cover extends BaseBean {

    @AdfJsonColumn
    public String area;
    
    String[] pro;
    
    String[] city;
    
    HashMap<String, String[]> county = new HashMap<String, String[]>();

    public Cover(String json) {
        super(json);
    }
    
    // area format: "province=city1-countyA#countyB,city2-countyC"
    public boolean work()
    {
    	try {
			String[] provinceAndCities = area.split("=");
			
			// Keeps only one province, the text before the first "=".
			pro = new String[] { provinceAndCities[0] };
			
			String[] cityEntries = provinceAndCities[1].split(",");

			city = new String[cityEntries.length];
			for (int i = 0; i < cityEntries.length; i++) {
				String[] cityAndCounties = cityEntries[i].split("-");

				
				city[i] = cityAndCounties[0];

				String[] counties = cityAndCounties[1].split("#");
				county.put(cityAndCounties[0], counties);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	return true;
    }
    
    public String[] getpro()
    {
    	return pro;
    }
    
    public String[] getcity()
    {
    	return city;
    }
    
    public String[] getcounty(String key)
    {
    	return county.get(key);
    }
}
