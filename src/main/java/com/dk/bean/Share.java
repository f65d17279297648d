/*
 * Holds two string values: a share text and an appicon value.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class Share extends BaseBean{

	public Share(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public String share;
    @AdfJsonColumn
    public String appicon;

}
