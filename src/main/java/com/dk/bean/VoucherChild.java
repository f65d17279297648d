/*
 * Describes one voucher with name, start and end dates, status, tips, id and money. It implements
 * Serializable with a fixed serialVersionUID of 1, so changing that value stops older serialized
 * copies from being read.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.io.Serializable;
import java.util.ArrayList;

public class VoucherChild extends BaseBean implements Serializable{

	public VoucherChild(String mJson) {
		super(mJson);
	}
	
	private static final long serialVersionUID = 1L;	
    @AdfJsonColumn
    public String name;
    @AdfJsonColumn
    public String sdate;
    @AdfJsonColumn
    public String status;
    @AdfJsonColumn
    public String edate;
    @AdfJsonColumn
    public ArrayList<String> tips;
    @AdfJsonColumn
    public String tid;
    @AdfJsonColumn
    public float money;
}
