/*
 * One coin log entry with coin amount, creation time, id and reason, all kept as strings.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class CoinLogChild extends BaseBean
{
	@AdfJsonColumn
	public String coin;
	
	@AdfJsonColumn
	public String ctime;
	
	@AdfJsonColumn
	public String lid;
	
	@AdfJsonColumn
	public String reason;
	
	public CoinLogChild(String json)
	{
		super(json);
	}
}
