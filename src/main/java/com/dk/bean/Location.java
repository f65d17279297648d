/*
 * Groups a list of saved address entries with a separate list of strings, coverfruit.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class Location extends BaseBean{

	public Location(String mJson) {
		super(mJson);
	}
	
	@AdfJsonColumn
    public ArrayList<LocationChild> addr;
	@AdfJsonColumn
    public ArrayList<String> coverfruit;

}
