/*
 * Plain holder of a total, a time and a message; none of its fields carry @AdfJsonColumn.
 */
package com.dk.bean;

public class Device extends BaseBean {
	private static final long serialVersionUID = 3134966195997489775L;

	public boolean isResponse = true;

	public int total;
	public String time;
	public String msg;
}
