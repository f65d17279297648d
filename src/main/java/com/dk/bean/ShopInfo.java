/*
 * Describes one shop with id, phone, address, lat and lng coordinates and distance; isCheck marks
 * it as selected and carries the same annotation as the other fields.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class ShopInfo extends BaseBean {

	public ShopInfo(String mJson) {
		super(mJson);
	}

	@AdfJsonColumn
	public String sid;
	@AdfJsonColumn
	public double lng;
	@AdfJsonColumn
	public String tel;
	@AdfJsonColumn
	public String addr;
	@AdfJsonColumn
	public double distance;
	@AdfJsonColumn
	public double lat;
	@AdfJsonColumn
	public String name;

	/**
	 * 标示符：用与表示本界面是否是选中状态的标示符
	 */
	@AdfJsonColumn
	public boolean isCheck;
}
