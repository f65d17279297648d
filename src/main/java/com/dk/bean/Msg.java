/*
 * Wraps a list of message entries with a count kept as a string.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class Msg extends BaseBean{

	public Msg(String mJson) {
		super(mJson);
	}
	
	@AdfJsonColumn
    public ArrayList<MsgChild> push;
	@AdfJsonColumn
    public String num;

}
