/*
 * Holds one price option: a float money amount plus fare and coin counts as ints.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class VoucherMoney extends BaseBean{

	public VoucherMoney(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public float rmb;
    @AdfJsonColumn
    public int fare;
    @AdfJsonColumn
    public int coin;

}
