/*
 * Holds one push notice: its text, a time string and an id, nid.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class Push extends BaseBean{

	public Push(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public String tmstr;
    @AdfJsonColumn
    public String msg;
    @AdfJsonColumn
    public String nid;

}
