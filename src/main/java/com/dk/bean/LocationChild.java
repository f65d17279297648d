/*
 * Stores one address with contact name, phone, postal code and region parts.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class LocationChild extends BaseBean {

	public LocationChild(String mJson) {
		super(mJson);
	}

	@AdfJsonColumn
	public String addr;
	@AdfJsonColumn
	public int dlft;
	@AdfJsonColumn
	public int islast;
	@AdfJsonColumn
	public String name;
	@AdfJsonColumn
	public String phone;
	@AdfJsonColumn
	public String zcode;
	@AdfJsonColumn
	// 省
	public String province;

	public String getFullAddr() {
		// Joins the four parts with single spaces; a null part appears as the text null, so a
		// missing county gives province, city, null, street.
		return province + " " + city + " " + county + " " + addr;
	}

	@AdfJsonColumn
	// 市
	public String city;
	@AdfJsonColumn
	// 区县
	public String county;
	@AdfJsonColumn
	public String addrid;
}
