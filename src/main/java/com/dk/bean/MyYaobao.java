/*
 * Holds one string value for each entry of a personal page: ticket money and count, messages,
 * game, exchange, phone numbers, orders, about and service. Every field is a String, the counts
 * included.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class MyYaobao extends BaseBean{

	public MyYaobao(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public String ticket_rmb;
    @AdfJsonColumn
    public String message;
    @AdfJsonColumn
    public String ticket_num;
    @AdfJsonColumn
    public String game;
    @AdfJsonColumn
    public String exchange;
    @AdfJsonColumn
    public String phone_num;
    @AdfJsonColumn
    public String order;
    @AdfJsonColumn
    public String order_num;
    @AdfJsonColumn
    public String about;
    @AdfJsonColumn
    public String service;
    @AdfJsonColumn
    public String phone_unpay;

}
