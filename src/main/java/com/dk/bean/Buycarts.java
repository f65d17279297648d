/*
 * Response bean holding the cart data as a single string.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class Buycarts extends BaseBean
{
	public Buycarts(String json)
	{
		super(json);
	}
	
	@AdfJsonColumn
	public String carts;
}
