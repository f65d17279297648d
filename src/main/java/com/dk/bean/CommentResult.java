/*
 * Response bean holding the list of Comment entries.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class CommentResult extends BaseBean {

    @AdfJsonColumn
    public ArrayList<Comment> comment;


	public CommentResult(String json) {
		super(json);
	}

}
