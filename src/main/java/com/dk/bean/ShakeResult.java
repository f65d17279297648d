/*
 * Describes one shake reward, either coins in num or a Product in gift, chosen by type, plus the
 * number of shakes left.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class ShakeResult extends BaseBean {

	public ShakeResult(String mJson) {
		super(mJson);
	}
	
    /**
     * 奖励类型 gift表示获得商品，coin表示获得眼球num
     */
    @AdfJsonColumn
    public String type;  
    @AdfJsonColumn
    public int num; // 奖励眼球数
    @AdfJsonColumn
    public Product gift;
    @AdfJsonColumn
    /**
     * 剩余摇的次数
     */
    public int times;

    public boolean isCoinType(){
    	// A null type gives false here, and so does any string other than coin, so both checks can
    	// be false at once.
    	return type == null ? false : "coin".equals(type);
    }
    public boolean isGiftType(){
    	return type == null ? false : "gift".equals(type);
    }

}
