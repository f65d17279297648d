package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

/**
 * Also used as the gift in ShakeResult. price, num and giftid are ints here, unlike the
 * string-typed values in several other beans.
 */
public class Product extends BaseBean {

	public Product(String mJson) {
		super(mJson);
		// The default is set here, as an initializer would run after super() and wipe the JSON value.
		if (share == null) {
			share = "";
		}
	}

	@AdfJsonColumn
	public ArrayList<ShopInfo> store;

	/**
	 * Also a JSON column, so it is filled from the JSON as well as from store.
	 */
	@AdfJsonColumn
	public ShopInfo choosedShopinfo;

	@AdfJsonColumn
	public String lid;
	@AdfJsonColumn
	public int status;
	@AdfJsonColumn
	public String name;
	@AdfJsonColumn
	public String cTime;
	@AdfJsonColumn
	public String eTime;
	@AdfJsonColumn
	public String uTime;
	@AdfJsonColumn
	public int num;
	@AdfJsonColumn
	public String code;
	@AdfJsonColumn
	public int price;
	@AdfJsonColumn
	public String address;
	@AdfJsonColumn
	public int eDays;
	@AdfJsonColumn
	public int giftid;

	/**
	 * 图片url
	 */
	@AdfJsonColumn
	public String pic;

	/**
	 * 点评标志
	 */
	@AdfJsonColumn
	public int comment;
	/**
	 * 描述
	 */
	@AdfJsonColumn
	public String share;

}
