/*
 * Response bean for a payment order, with mostly string fields, a float price, an int showticket
 * and a nested Tensign.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class DAlipay extends BaseBean {
	
	public int ptype;
	
	@AdfJsonColumn
    public int showticket;
	
	@AdfJsonColumn
    public String lid;

    @AdfJsonColumn
    public String alisign;
    
    @AdfJsonColumn
    public String payid;
    
    @AdfJsonColumn
    public String ticketrmb;
    
    @AdfJsonColumn
    public String shareurl;
    
    @AdfJsonColumn
    public float price;
    
    @AdfJsonColumn
    public String payed;
    
    @AdfJsonColumn
    public Tensign tensign;
    
    @AdfJsonColumn
    public String yys;
    
    @AdfJsonColumn
    public String sharedate;
    
    public DAlipay(String json)
    {
    	super(json);
    }
}
