/*
 * Wraps a list of VoucherOrderChild entries held in the field order.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class VoucherOrder extends BaseBean {

	public VoucherOrder(String mJson) {
		super(mJson);
	}

	@AdfJsonColumn
	public ArrayList<VoucherOrderChild> order;

}
