/*
 * Carries one gift item with its price in coins and money, display flags, rating and selection
 * state. The flag methods turn int fields into booleans: three of them check for exactly 1, while
 * hasCommented accepts any non-zero star. copy overwrites only gnum, num, status and note, and
 * leaves every other field as it was.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class GiftInfo extends BaseBean {

	public GiftInfo(String mJson) {
		super(mJson);
	}

	@AdfJsonColumn
	public String giftid;

	@AdfJsonColumn
	public String name;

	@AdfJsonColumn
	public String pic;

	@AdfJsonColumn
	public int num;

	/**
	 * 眼球个数
	 */
	@AdfJsonColumn
	public int coin;

	/**
	 * 人民币个数
	 */
	@AdfJsonColumn
	public float rmb;

	@AdfJsonColumn
	public int isclick;

	@AdfJsonColumn
	public String qrcode;

	@AdfJsonColumn
	public String gnum;

	@AdfJsonColumn
	public int status;

	@AdfJsonColumn
	public String note;

	/**
	 * 是否显示返回箭头
	 */
	@AdfJsonColumn
	public int showback;

	/**
	 * 是否显示模块bt
	 */
	@AdfJsonColumn
	public int showmodel;

	/**
	 * 跳转的模块的ID,用于跳转到下个模块
	 */
	@AdfJsonColumn
	public String jumpid;

	/**
	 * 本商品的标示符 
	 * 0 : 本商品没有被评价
	 * 非0 : 本商品已被评价
	 */
	@AdfJsonColumn
	public int star;

	/**
	 * 推荐语
	 */
	@AdfJsonColumn
	public String line1;

	/**
	 * 店家详情
	 */
	@AdfJsonColumn
	public String line2;

	/**
	 * 推荐语附加
	 */
	@AdfJsonColumn
	public String line3;

	/**
	 * 本活动是否是普通状态
	 */
	public boolean isStatusNormal() {
		return status == 1;
	}

	/**
	 * 是否显示模块的button, 是否显示下一个模块的跳转
	 */
	public boolean showModelBt() {
		return showmodel == 1;
	}

	/**
	 * 是否显示返回上个界面的箭头标志
	 */
	public boolean showBack() {
		return showback == 1;
	}

	/**
	 * 用于处理用户是不是已经给该商品评论过了
	 */
	public boolean hasCommented() {
		return star != 0;
	}

	/**
	 * 是否被选中
	 */
	public boolean isCheck = false;

	@Override
	public String toString() {
		return "GiftInfo [name=" + name + ", isCheck=" + isCheck + "]";
	}

	/**
	 * The source must not be null, since its fields are read directly; name, prices, flags and
	 * isCheck keep their current values.
	 */
	public void copy(GiftInfo info){
		this.gnum = info.gnum;
		this.num = info.num;
		this.status = info.status;
		this.note = info.note;
	}
}
