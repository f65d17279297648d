/*
 * Holds a url string and four int values: coin, tid, tcoin and num.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class Single extends BaseBean{

	public Single(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public String url;
    @AdfJsonColumn
    public int coin;
    @AdfJsonColumn
    public int tid;
    @AdfJsonColumn
    public int tcoin;
    @AdfJsonColumn
    public int num;
    
}
