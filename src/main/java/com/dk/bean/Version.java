/*
 * Holds version-check data as strings; new is a Java keyword, so the field is isnew and the key
 * goes in the annotation.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class Version extends BaseBean{

	public Version(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public String force;
    @AdfJsonColumn
    public String ver;
    @AdfJsonColumn(name = "new")
    public String isnew;
    @AdfJsonColumn
    public String note;
    @AdfJsonColumn
    public String url;

}
