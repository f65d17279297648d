/*
 * Holds a scratch result: an id, a share text, a list of picture strings, and coin and num counts
 * as ints.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class Scratch extends BaseBean{

	public Scratch(String mJson) {
		super(mJson);
	}
	
    @AdfJsonColumn
    public String pid;
    @AdfJsonColumn
    public String share;
    @AdfJsonColumn
    public ArrayList<String> pics;
    @AdfJsonColumn
    public int coin;
    @AdfJsonColumn
    public int num;
    
}
