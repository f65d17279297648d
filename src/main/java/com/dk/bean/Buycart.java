/*
 * Shopping cart response holding the total price, the total gift and the gift items in the cart.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class Buycart extends BaseBean {

	
    @AdfJsonColumn
    public String tprice;
    
    @AdfJsonColumn
    public String tgift;
    
    @AdfJsonColumn
    public ArrayList<GiftInfo> cart;

    public Buycart(String json) {
		super(json);
	}
}
