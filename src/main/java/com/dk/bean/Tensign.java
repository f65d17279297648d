/*
 * Bundles the fields of a payment request as strings; OrderInfo carries one in its tensign field.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class Tensign extends BaseBean{

	public Tensign(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public String partnerid;
    @AdfJsonColumn
    public String pkg;
    @AdfJsonColumn
    public String sign;
    @AdfJsonColumn
    public String appid;
    @AdfJsonColumn
    public String timestamp;
    @AdfJsonColumn
    public String prepayid;
    @AdfJsonColumn
    public String noncestr;

}
