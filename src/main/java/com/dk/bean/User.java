/*
 * Holds a user's profile and server flags, and supplies display values for the nickname and phone.
 * After super returns, the constructor replaces a null nick or phone with an empty string. getNick
 * depends on that, since it calls equals on nick directly, so nick must not be set to null
 * afterwards.
 */
package com.dk.bean;

import android.text.TextUtils;

import com.peldenix.bean.annotation.AdfJsonColumn;

public class User extends BaseBean {

	public User(String mJson) {
		super(mJson);
		// This runs after super(mJson) returns, so any value set there is kept; an initializer on
		// nick would run at that same point and overwrite it.
		if(nick == null){
			nick = "";
		}
		if(phone == null){
			phone = "";
		}
	}

	@AdfJsonColumn
	public String passport;
	@AdfJsonColumn
	public String start_img;
	@AdfJsonColumn
	public String delword;
	@AdfJsonColumn
	public String logo;
	@AdfJsonColumn
	public String phurl;
	@AdfJsonColumn
	public String level;
	@AdfJsonColumn
	public String nick;
	@AdfJsonColumn
	public String rc_token;
	@AdfJsonColumn //用户的类型,0临时，1绑定
	public int utype;
	@AdfJsonColumn
	public String delpkg;
	@AdfJsonColumn
	public String grade;
	@AdfJsonColumn
	public String upword;
	@AdfJsonColumn
	public String code;
	@AdfJsonColumn
	public int next;
	@AdfJsonColumn
	public String issign; // 签到标志
	@AdfJsonColumn
	public String mregeurl;
	@AdfJsonColumn
	public int ismerge;
	@AdfJsonColumn
	public String dfree;
	@AdfJsonColumn
	public Push push[];
	@AdfJsonColumn
	public int w_num;
	@AdfJsonColumn
	public int times;
	@AdfJsonColumn
	public int coin;
	@AdfJsonColumn
	public String wxkey;
	@AdfJsonColumn
	public String hdurl;
	@AdfJsonColumn
	public String btime;
	@AdfJsonColumn
	public String rc_tuid;
	@AdfJsonColumn
	public String rc_key;
	@AdfJsonColumn
	public String down;
	@AdfJsonColumn
	//用户升级的操作
	public int upgrade;
	@AdfJsonColumn
	public String newgift;
	@AdfJsonColumn
	public String newpush;
	@AdfJsonColumn
	public int f_rgift;
	@AdfJsonColumn
	public int waitpay;//是否有待支付的订单
    @AdfJsonColumn
    public String ybshare;
	@AdfJsonColumn
	public int need;
	
	/**
	 * 是否是临时用户
	 */
	public boolean isTemp(){
		return utype == 0;
	}
	
	public @AdfJsonColumn int fruit;// 一级水果
	public @AdfJsonColumn int f_num;// 一级好友个数
	/**
	 * key has an initializer, so it is reset to the empty string after super returns; it has no
	 * annotation.
	 */
	public String key = "";

	public @AdfJsonColumn
	String phone;

	/**
	 * 返回昵称
	 * 
	 * @return
	 */
	public String getNick(){
		// When nick is empty, the result falls back by type: utype 1 gives a fixed label, utype 0
		// the temporary-user label, and any other utype returns the empty nick, so utype 2 gives
		// an empty string.
		return !nick.equals("") ? nick : 
			utype == 1 ? "蜂潮" : utype == 0 ? "临时用户" : nick;
	}
	
	/**
	 * 返回电话
	 * 
	 * @return
	 */
	public String getPhone(){
		// null and an empty phone both give the placeholder text.
		return TextUtils.isEmpty(phone) ? "手机号为空": phone;
	}

}
