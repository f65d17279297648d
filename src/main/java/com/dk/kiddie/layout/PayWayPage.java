/*
 * Payment-method picker. Before the page is shown, a caller picks the rows with setSendHomePayWay
 * or setShopGetPayWay. The adapter draws one row per entry of mEnablePayWays, using those entries
 * as indexes into the parallel ShowWays, PayWayStrings and PayWayPics arrays. A tap reports the
 * matching payway code to the page-end listener and pops the page.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;

public class PayWayPage extends AbsTitlePage implements AdapterView.OnItemClickListener{
	
	//支付方式定义
	public static final int Payway_Alipay=1;
	public static final int Payway_Weixin=2;
	public static final int Payway_SendHome=3;
	public static final int Payway_ShopGet=4;
	public static final int Payway_AlipayWy=5;
	
	//支付方案列表，用于显示
	public  static final int [] ShowWays=new int[]{
												Payway_Alipay,
												Payway_Weixin,
												Payway_SendHome,
												Payway_ShopGet,
												};
	//可选支付方案，存放的是 ShowWays 中的下标
	public int[] mEnablePayWays;
	
	//支付方案字符串
	public static final int [] PayWayStrings=new int[]{R.string.payway1,
													R.string.payway2,
													R.string.payway3,
													R.string.payway4};
	//支付方案图片
	public static final int [] PayWayPics=new int[]{R.drawable.zhifu_1,
													R.drawable.zhifu_2,
													R.drawable.zhifu_3,
													R.drawable.zhifu_4};
	/**
	 * The code is looked up in ShowWays and the string at the same index of PayWayStrings is
	 * returned. Code 0 returns a fixed text. A code missing from ShowWays, such as Payway_AlipayWy
	 * (5), returns "".
	 */
	public static final String getPayWayStr(Context context,int payway){
		String ret="";
		if(payway==0)
			return "货到付款";
		for(int i=0;i<ShowWays.length;i++)
			if(ShowWays[i]==payway){
				ret=context.getString(PayWayStrings[i]);
				break;
			}
		return ret;
	}
	//页面控件
	ListView mList;
	
	//适配器
	PayAdapter mAdapter;
	
	public PayWayPage(Context context) {
		super(R.layout.payway_select, context);
	}
	
	public void setSendHomePayWay(){
		// Entries are ShowWays indexes, not codes. Payway_Weixin's value 2 selects index 2, so the
		// rows are Alipay (index 0) and SendHome (index 2).
		mEnablePayWays=new int[]{0,Payway_Weixin};
	}
	public void setShopGetPayWay(){
		// Indexes 0 and 3 give the Alipay and ShopGet rows.
		mEnablePayWays=new int[]{0,3};
	}
	
	
	
	@Override
	protected void initViews() {
		super.initViews();
		mTitle.mTitleText.setText("选择支付方式");
		mList=(ListView)findViewById(R.id.payway_list);
		mAdapter=new PayAdapter(mContext);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mPageEndListener!=null){
			// The row position maps to a ShowWays index and then to a code. For example, position
			// 1 under {0,3} reports Payway_ShopGet (4).
			int way=mEnablePayWays[position];
			mPageEndListener.onPageEnd(mRequest, 0,ShowWays[way]);
		}
		popTopView(true);
	}

	class PayAdapter extends AbsAdapter{

		public PayAdapter(Context context) {
			super(context, R.layout.payway_item);
		}
		@Override
		public int getCount() {
			// Until one of the setters has run, the list has no rows.
			return mEnablePayWays!=null?mEnablePayWays.length:0;
		}
		@Override
		public void setItemView(int position, View item) {
			ImageView img_icon=(ImageView)item.findViewById(R.id.payway_item_img);
			TextView  tv_name=(TextView)item.findViewById(R.id.payway_item_tv);
			int way=mEnablePayWays[position];
			img_icon.setImageResource(PayWayPics[way]);
			tv_name.setText(PayWayStrings[way]);
		}
		
	}
	@Override
	public void notifyPageWebViewResumed() {
	}
	@Override
	public WebView getWeb() {
		return null;
	}
	@Override
	public JsInterface getJSInterface() {
		return null;
	}
}
