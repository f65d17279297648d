/*
 * Wraps a list of OrderInfo entries held in the field order.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class OrderList extends BaseBean{

	public OrderList(String mJson) {
		super(mJson);
	}
	
	@AdfJsonColumn
    public ArrayList<OrderInfo> order;

}
