/*
 * Wraps a list of VoucherMoney price options held in the field price.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class VoucherMoneyBase extends BaseBean{

	public VoucherMoneyBase(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public ArrayList<VoucherMoney> price;

}
