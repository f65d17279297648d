/*
 * Adds payment and comment calls to the JsInterface bridge that web pages reach. Each call first
 * stores the order id and the page's callback name in fields. It then starts an Alipay or WeChat
 * payment, or opens CommentPage in PageActivity. When the result arrives, the stored callback is
 * run with the order id and an outcome string. Only the latest call's order id and callbacks are
 * held, so each result is reported against whatever was stored last.
 */
package com.dk.js;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dk.bean.Tensign;
import com.dk.bean.User;
import com.dk.kiddie.PageActivity;
import com.dk.kiddie.layout.CommentPage;
import com.dk.util.AliPayUtil;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.WXPay;
import com.dk.util.WXShareManager;

public class DKActivityJSInterface extends JsInterface implements AliPayUtil.OnAliPayListener{

	public DKActivityJSInterface(Context context, WebView web) {
		super(context, web);
	}
	
	/**
	 * payFunction and mOrderId are set by pay(). commentFunction, nCommentFun and cOrderId are set
	 * by gotoComment() and read by execComment().
	 */
	private String payFunction = "",commentFunction="",nCommentFun="";
	private String mOrderId = "",cOrderId="";
	
	@JavascriptInterface
	public void gotoComment(String orderid,String callBack){
		// For example, "onA,onB" gives "onA" for now and "onB" for later. A callback without a
		// comma leaves nCommentFun empty.
		String [] strs = callBack.split(",");//0-first callback,1- final callback;
		commentFunction = strs[0];
		nCommentFun = strs.length>1?strs[1]:"";
		cOrderId = orderid;
		// The static root class must be set before the activity starts, because PageActivity reads
		// it to choose the page. The request code is 1.
		PageActivity.mRootPageCls = CommentPage.class;
		CommentPage.setOrderId(orderid);
		mContext.startActivityForResult(new Intent(mContext, PageActivity.class), 1);
	}
	
	/**
	 * Runs the first comment callback as cb('orderId','result'). It then puts the second callback
	 * and the same argument string into the activity result. Nothing happens when no first
	 * callback was stored.
	 */
	public void execComment(String result){
		 if(commentFunction!=null&&!commentFunction.equals("")){
			 String params = "('"+toJsString(cOrderId)+"','"+toJsString(result)+"')";
			 runJsFunction(getWeb(), commentFunction+params, null);
			 Intent intent = new Intent();
			 intent.putExtra("COMENT_B_FUN", nCommentFun);
			 intent.putExtra("COMENT_B_PARAMS", params);
			 mContext.setResult(Activity.RESULT_OK, intent);
		 }
	}
	
	@JavascriptInterface
	public void showSkan(String pic){
		
	}
	
	
	@JavascriptInterface
	public void gotoPay(String orderid,String paytype,String paymsg,String callBack){
		pay(orderid, paytype, paymsg, callBack);
	}
	
	@JavascriptInterface
	public void gotoEPay(String orderid,String paytype,String paymsg,String callBack){
		// The payment message arrives Base64-encoded. It is decoded and turned into text with the
		// platform default charset before the shared pay path.
		byte[] ps = Base64.decode(paymsg, Base64.DEFAULT);
		String msg = new String(ps);
		pay(orderid, paytype, msg, callBack);
	}
	
	/**
	 * Paytype "1" goes to Alipay, which answers in onResult. "2" and "3" go to WeChat only when a
	 * user is logged in. Any other type starts nothing and never calls the page back.
	 */
	private void pay(String orderid,String paytype,String paymsg,String callBack){
		mOrderId = orderid;
		payFunction = callBack;
		if(paytype.equals("1")){		//支付宝
			DialogUtil.getInstant(mContext).showWait();
			AliPayUtil.getInstant(mContext).pay(paymsg,this);
		}else if(paytype.equals("2")||paytype.equals("3")){//微信
			User u = ConnectionUtil.getInstant(mContext).getUser();
			if(u!=null){
				payWX(u,paymsg);
			}
		}
	}
	
	@JavascriptInterface
	public void showQR(String typename,String name,final String callBack,final String params){
		DialogUtil.getInstant(mContext).showErweima(typename, typename, name, new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!callBack.equals("")){
					// params is inserted unescaped, so the page must pass text that is already a
					// valid argument list. An empty callback name skips the call.
					runJsFunction(getWeb(), callBack+"("+params+")", null);
				}
			}
		});
	}
	
	/**
	 * The app must be installed, then it must support payment. Only then is the listener
	 * registered on the user's WXShareManager, before pay() is called, so the answer reaches
	 * onWeiXinPayListener. paymsg is parsed as Tensign JSON.
	 */
	private void payWX(User u,String paymsg){
		WXPay wxP = WXPay.getInstant(mContext, "YOUR_WX_APP_ID");
		if(wxP.checkInstall()){
			if(wxP.checkPay()){
				DialogUtil.getInstant(mContext).showWait();
				WXShareManager.getInstant(mContext, u.wxkey).setOnWeiXinPayListener(onWeiXinPayListener);
				Tensign tSign = new Tensign(paymsg);
				wxP.pay(tSign.appid,tSign.partnerid,tSign.prepayid,tSign.pkg,tSign.noncestr,tSign.timestamp,tSign.sign);
			}else{
				DialogUtil.getInstant(mContext).showMsg("当前微信版本不支持支付功能");
			}	
		}else{
			DialogUtil.getInstant(mContext).showMsg("请先安装微信后再进行支付");
		}
	}
	
	
	/**
	 * Closes the wait dialog. It reports '1' when paid and '0' otherwise.
	 */
	private WXShareManager.OnWeiXinPayListener onWeiXinPayListener = new WXShareManager.OnWeiXinPayListener() {
		
		@Override
		public void onPayed(boolean ispayed) {
			DialogUtil.getInstant(mContext).dismiss();
			String params = "('"+toJsString(mOrderId)+"','"+(ispayed?"1":"0")+"')";
			runJsFunction(getWeb(), payFunction+params, null);
		}
	};

	@Override
	public void onResult(int result) {
		DialogUtil.getInstant(mContext).dismiss();
		// Alipay result 1 is sent as '0' and any other value as '1'. For example, onResult(1)
		// gives cb('orderId','0').
		String params = "('"+toJsString(mOrderId)+"','"+ (result==1?"0":"1")+"')";
		runJsFunction(getWeb(), payFunction+params, null);
	}

	private static String toJsString(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
