/*
 * Describes one pushed message: title, text, link, creation time, push id, an int reason code and
 * an int isnew flag.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class MsgChild extends BaseBean{

	public MsgChild(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public int reason;
    @AdfJsonColumn
    public String ctime;
    @AdfJsonColumn
    public String msg;
    @AdfJsonColumn
    public String title;
    @AdfJsonColumn
    public String url;
    @AdfJsonColumn
    public String pushid;
    @AdfJsonColumn
    public int isnew;

}
