/*
 * Wraps a list of VoucherChild entries held in the field ticket.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class Voucher extends BaseBean{

	public Voucher(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public ArrayList<VoucherChild> ticket;

}
