/*
 * Response bean carrying an integer coin count and status.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class Coin extends BaseBean {
	@AdfJsonColumn
	public int coin;

	@AdfJsonColumn
	public int status;

	public Coin(String json) {
		super(json);
	}
}
