/*
 * A JSON-built record of string fields and a nested Tensign, all marked AdfJsonColumn, built
 * through BaseBean's JSON constructor.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class VoucherOrderChild extends BaseBean {
	@AdfJsonColumn
	public String lid,yys,phone,ctime,money,ptype,pay,alisign,showpay,showcancel,tip,shareurl;
	@AdfJsonColumn
	public Tensign tensign;

	public VoucherOrderChild(String json) {
		super(json);
	}
}
