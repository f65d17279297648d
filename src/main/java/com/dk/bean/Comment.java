/*
 * A single comment with title, nickname and creation time. Its getters swap empty or null values
 * for display defaults, and an empty title is simply shown blank.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class Comment extends BaseBean {

    @AdfJsonColumn
    public String title;
    
    @AdfJsonColumn
    public String nick;
    
    @AdfJsonColumn
    public String ctime;

	public Comment(String json) {
		super(json);
	}
	
	public String getReadableNick()
	{
		return readableString(nick, "佚名");
	}
	
	public String getReadableCtime()
	{
		return readableString(ctime, "未知时间");
	}
	
	public String getReadableTitle()
	{
		return readableString(title, "");
	}
}
