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
			// For "P=A-x#y,B-z" this yields pro {P}, city {A,B}, county A→{x,y} and B→{z}. A null
			// area or a missing part, such as a city without "-", throws, and work() returns
			// false. Counties parsed before the failure stay in the map.
			String[] temp1 = area.split("=");
			
			pro = new String[] { temp1[0] };
			
			String[] temp2 = temp1[1].split(",");

			city = new String[temp2.length];
			for (int i = 0; i < temp2.length; i++) {
				String[] temp3 = temp2[i].split("-");

				
				city[i] = temp3[0];

				String[] temp4 = temp3[1].split("#");
				county.put(temp3[0], temp4);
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
    
    /**
     * Returns null for an unknown city or before work() has succeeded.
     */
    public String[] getcounty(String key)
    {
    	return county.get(key);
    }
}
