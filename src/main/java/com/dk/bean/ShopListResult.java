/*
 * Wraps a list of ShopInfo entries held in the field store.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class ShopListResult extends BaseBean {

	public ShopListResult(String mJson) {
		super(mJson);
	}

	@AdfJsonColumn
	public ArrayList<ShopInfo> store;

}
