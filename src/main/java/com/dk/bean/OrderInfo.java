/*
 * Represents one order: delivery details, amounts, item list, status, and the data for paying with
 * Alipay or through the Tensign payment fields. Amounts arrive as strings, and the readable
 * methods turn an empty or null amount into 0.00 for display. getFloatFromString pulls the first
 * number out of mixed text. The int status constants describe order states, while the status field
 * itself is a String.
 */
package com.dk.bean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class OrderInfo extends BaseBean {

	public OrderInfo(String mJson) {
		super(mJson);
	}

	@AdfJsonColumn
	public String ctip; // 底部订单状态提醒
	@AdfJsonColumn
	public String alisign; // 支付串，用于调用支付宝支付
	@AdfJsonColumn
	public String drmb; // 订单邮费
	@AdfJsonColumn
	public String text;
	@AdfJsonColumn
	public String orderid; // 订单号
	@AdfJsonColumn
	public String raddr; // 收货地址
	@AdfJsonColumn
	public int coin; // 总眼球数
	@AdfJsonColumn
	public String rtypestr; // 文字化的收货方式
	@AdfJsonColumn
	public String qrcode;
	@AdfJsonColumn
	public String ptypestr; // 文字化的支付方式
	@AdfJsonColumn
	public String status; // 订单状态
	@AdfJsonColumn
	public int rtype; // 收货方式
	@AdfJsonColumn
	public String rname; // 收货人名字
	@AdfJsonColumn
	public String rphone; // 收货人电话
	@AdfJsonColumn
	public String tprice; // 商品原价总额
	@AdfJsonColumn
	public String crmb;
	@AdfJsonColumn
	public String trmb; // 订单折扣后价格
	@AdfJsonColumn
	public String payed; // 已支付人民币
	@AdfJsonColumn
	public ArrayList<GiftInfo> gifts; // 物品列表
	@AdfJsonColumn
	public Tensign tensign; // 微信订单信息
	@AdfJsonColumn
	public String sid;
	@AdfJsonColumn
	public int ptype; // 支付方式
	@AdfJsonColumn
	public String ctime; // 订单ctime
	@AdfJsonColumn
	public int button;
	@AdfJsonColumn
	public String store;
	@AdfJsonColumn
	public String tcoin;
	@AdfJsonColumn
	public String tpay;
	@AdfJsonColumn
	public String qrtip;
	@AdfJsonColumn
	public int tnum; // 商品数
	
	@AdfJsonColumn
	public int showcancel;//商品是否显示能够取消
	
	@AdfJsonColumn
	public int showpay;//商品是否显示能够支付
	
	/**
	 * 是否选择过了
	 */
	public boolean isSelected;
	

	/**
	 * status is a String, so comparing it with these int codes needs a conversion; for example,
	 * String.valueOf(Status_Payed) is 103.
	 */
	public static final int Status_Inited = 100;
	public static final int Status_PayWhileGet = 101;
	public static final int Status_WaitPay = 102;
	public static final int Status_Payed = 103;
	public static final int Status_HaveSend = 104;
	public static final int Status_HaveGet = 200;
	public static final int Status_HaveSelfGet = 201;
	public static final int Status_Reject = 300;
	public static final int Status_Canceled = 301;

	/**
	 * 订单的评论
	 */
    public @AdfJsonColumn int comment;

    
    /**
     * TextUtils.isEmpty treats null and the empty string alike, so both show 0.00; any other text,
     * even spaces, is returned as is.
     */
    public String readableTprice(){
		return TextUtils.isEmpty(tprice) ? "0.00" : tprice;
	}
	public String readableTrmb(){
		return TextUtils.isEmpty(trmb) ? "0.00" : trmb;
	}
	@SuppressLint("DefaultLocale") 
	public String readableTpay(){//最终支付的金额
		return TextUtils.isEmpty(tpay) ? "0.00" : tpay;
	}
	@SuppressLint("DefaultLocale") 
	public String readableTCoin(){
		return TextUtils.isEmpty(tcoin) ? "0.00" : tcoin;
	}
	
	@SuppressLint("DefaultLocale") 
	public String readableSendFee(){
		return TextUtils.isEmpty(drmb) ? "0.00" : drmb;
	}
	
    
    /**
     * Skips everything before the first digit, then keeps digits and dots until any other
     * character appears. For example, Total: 12.50 yuan gives 12.50 and returns 12.5, while abc
     * leaves the buffer empty, the parse fails and 0 is returned. Text like 1.2.3 also fails to
     * parse and gives 0. A leading minus is skipped, so -5 gives 5, and a dot before the first
     * digit is skipped too, so .5 gives 5.
     */
    public float getFloatFromString(String txt){
		float ret = 0f;
		if(txt != null){
			StringBuilder digits = new StringBuilder();
			boolean intPartZone = false;
			for(int i=0; i<txt.length(); i++){
				char aChar = txt.charAt(i);
				if(!intPartZone){
					if(aChar >= '0' && aChar <= '9'){
						intPartZone = true;
						digits.append(aChar);
					}
				}else{
					if(aChar >= '0' && aChar <= '9'){
						digits.append(aChar);
					}else if(aChar == '.'){
						digits.append(aChar);
					}else{
						break;
					}
				}
			}
			try {
				ret = Float.parseFloat(digits.toString());
			} catch (NumberFormatException e) {
			}
		}
		return ret;
	}
	
	
	public String getAlipayOrderInfo(Context context) {
		return alisign;
	}

	/**
	 * Only the value 1 counts; 0 or any other number hides the option, and showPay follows the
	 * same rule.
	 */
	public boolean showCancel() {
		return showcancel == 1;
	}

	public boolean showPay() {
		return showpay == 1;
	}
}
