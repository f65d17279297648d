/*
 * Response bean holding the list of coin log entries.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class CoinLog extends BaseBean
{
	@AdfJsonColumn
	public ArrayList<CoinLogChild> log;
	public CoinLog(String json)
	{
		super(json);
	}

}
