/*
 * Builds the order header page where the buyer picks a receive way (shop pickup or home delivery),
 * a payment way, and sees the delivery address panel. The current choices live in RECEIVER_CURRENT
 * and PAY_WAY_CURRENT, which both start at their NOR code (3) and are read back through
 * getReceiveStatus and getPayWay. Clicks on the three payment rows are handled here through
 * setPaySelect, so only one tick shows at a time. Clicks on the two receive rows are passed to the
 * listener given to setOnClickListener, which then calls setReceiveLocation or showHome to change
 * the state.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldenix.pages.AbsPage;
import com.dk.bean.LocationChild;
import com.dk.bean.ShopInfo;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;

public class OrderNewHeader extends AbsPage{
	private TitleDescHorLine mPayWay;
	private TextView mOrderName;
	private TextView mOrderPhone;
	private TextView mOrderAddr;
	public View mOrderInfoLayout;
	private View mOrderAddrMoreImg;
	public View lay_add_location;
	private View lay_receive;
	private ImageView img_home;

	private View view_get_home;
	private View view_get_shop;

	public ShopInfo mShopInfo;

	public static final int RECEIVER_SHOP = 1;
	public static final int RECEIVER_HOME = 2;
	public static final int RECEIVER_NOR = 3;
	public  TextView tv_receive ;
	public  TextView tv_home ;
	public  TextView tv_zfb ;
	public  TextView tv_wxzf ;
	/**
	 * Stays RECEIVER_NOR until setReceiveLocation sets RECEIVER_SHOP or showHome sets
	 * RECEIVER_HOME; nothing resets it afterwards.
	 */
	public int RECEIVER_CURRENT = RECEIVER_NOR;
 	/**
 	 * Uses PAY_WAY_NOR, declared below; static constants are initialised when the class loads, so
 	 * this forward reference works. Only the payment cases of the click listener change it.
 	 */
 	public int PAY_WAY_CURRENT = PAY_WAY_NOR;

	public TextView tv_title;
	public static final int PAY_WAY_ZFB = 1;
	public static final int PAY_WAY_HOME = 2;
	public static final int PAY_WAY_NOR = 3;
	public static final int PAY_WAY_WXZF = 4;

	private ImageView img_zfb_sel;
	private ImageView img_wxzf_sel;
	private ImageView img_home_sel;

	private ImageView img_zfb;
	private ImageView img_wxzf;

	private ImageView img_get_shop_sel;

	private ImageView img_get_home_sel;

	private TextView tv_get_shop;

	private TextView tv_get_home;
	/**
	 * Receives clicks on the two receive rows; while it is null those clicks do nothing.
	 */
	private View.OnClickListener mListener;
	public OrderNewHeader(Context con) {
		super(R.layout.order_new_header, con);
		
		// Field initialisers, including the click listener, run once super(...) returns, so the
		// listener is already set when initViews wires it to the rows.
		initViews();
	}
	protected void initViews() {
		super.initViews();
		
		mOrderName = (TextView)findViewById(R.id.order_detail_name);
		mOrderPhone = (TextView)findViewById(R.id.order_detail_phone);
		mOrderAddr = (TextView)findViewById(R.id.order_detail_address);
		mOrderInfoLayout = findViewById(R.id.order_addr_info_lay);
		mOrderAddrMoreImg = findViewById(R.id.order_addr_more_img);
		lay_add_location = (LinearLayout)findViewById(R.id.order_new_header_add_location);
		tv_title = (TextView)findViewById(R.id.order_new_header_title);
		// Each payment row reuses one item layout, so its name, tick and icon are looked up inside
		// the row by shared ids; this row's text and icon are not set here and come from the
		// layout.
		View view_zfb = findViewById(R.id.order_new_header_zfb);
		tv_zfb = (TextView) view_zfb.findViewById(R.id.payway_item_tv_name);
		img_zfb_sel = (ImageView) view_zfb.findViewById(R.id.pay_way_item_sel);
		img_zfb = (ImageView) view_zfb.findViewById(R.id.pay_way_item_icon);
		lay_receive = findViewById(R.id.order_new_header_receive);
		tv_receive = (TextView) lay_receive.findViewById(R.id.hor_line_desc);
		TextView tv_receive_title = (TextView) lay_receive.findViewById(R.id.hor_line_title);

		// The receive summary stays blank until a receive way is chosen.
		tv_receive.setText("");
		tv_receive.setTextSize(18);
		tv_receive_title.setTextSize(18);
		view_get_home = findViewById(R.id.order_new_header_receive_home);
		view_get_shop =findViewById(R.id.order_new_header_receive_shop);
		// The receive rows reuse the payment item layout but hide its icon, showing only label and
		// tick.
		View view_get_home_img = view_get_home.findViewById(R.id.pay_way_item_icon);
		view_get_home_img.setVisibility(View.GONE);
		View view_get_shop_img = view_get_shop.findViewById(R.id.pay_way_item_icon);
		view_get_shop_img.setVisibility(View.GONE);
		tv_get_home = (TextView) view_get_home.findViewById(R.id.payway_item_tv_name);
		img_get_home_sel = (ImageView) view_get_home.findViewById(R.id.pay_way_item_sel);
		tv_get_home.setText("送货上门");

		tv_get_shop = (TextView) view_get_shop.findViewById(R.id.payway_item_tv_name);
		img_get_shop_sel = (ImageView) view_get_shop.findViewById(R.id.pay_way_item_sel);
		tv_get_shop.setText("到店自取");

		view_get_home.setOnClickListener(listener);
		view_get_shop.setOnClickListener(listener);
		view_zfb.setOnClickListener(listener);
		View view_home = findViewById(R.id.order_new_header_home);
		tv_home = (TextView) view_home.findViewById(R.id.payway_item_tv_name);
		img_home_sel = (ImageView) view_home.findViewById(R.id.pay_way_item_sel);
		img_home= (ImageView) view_home.findViewById(R.id.pay_way_item_icon);
		img_home.setImageResource(R.drawable.zhifu_3_n);
		tv_home.setText("货到付款");
		view_home.setOnClickListener(listener);
		View view_wxzf = findViewById(R.id.order_new_header_wxzf);
		tv_wxzf = (TextView) view_wxzf.findViewById(R.id.payway_item_tv_name);
		img_wxzf_sel = (ImageView) view_wxzf.findViewById(R.id.pay_way_item_sel);
		img_wxzf = (ImageView) view_wxzf.findViewById(R.id.pay_way_item_icon);
		img_wxzf.setImageResource(R.drawable.wxzf);
		tv_wxzf.setText("微信支付");
		view_wxzf.setOnClickListener(listener);


		// The description of this line shows the name of the chosen payment way, written by
		// setPaySelect.
		mPayWay = new TitleDescHorLine(findViewById(R.id.order_pay_way), mContext);
		mPayWay.mTitleView.setText("选择支付方式");
		mPayWay.mTitleView.setTextSize(18);
		mPayWay.mDescView.setText("");
		mPayWay.mDescView.setTextSize(18);

		mOrderAddrMoreImg.setVisibility(View.VISIBLE);
		mOrderInfoLayout.setOnClickListener(this);
		// Both address panels start hidden; showLocation later shows one of them.
		hiddenLocation();
	}
	public int getReceiveStatus(){
		return RECEIVER_CURRENT;
	}
	public int getPayWay(){
		return PAY_WAY_CURRENT;
	}
	/**
	 * Marks shop pickup: ticks the shop row, unticks the home row and adds the shop name to the
	 * label, e.g. a shop named "A" gives "到店自取(A)". It reads info.name, so info must not be null;
	 * the address panels are hidden because pickup needs no address.
	 */
	public void setReceiveLocation(ShopInfo info){

		this.mShopInfo = info;
		RECEIVER_CURRENT = RECEIVER_SHOP;
		img_get_shop_sel.setImageResource(R.drawable.dui);
		img_get_home_sel.setImageResource(R.drawable.dui_nor);
		tv_receive.setText("到店自取");
		tv_get_shop.setText("到店自取("+info.name+")");
		hiddenLocation();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Receive rows change no state here; the outside listener decides what the click
				// means.
				case R.id.order_new_header_receive_shop:
							if (mListener !=null){
								mListener.onClick(v);
							}
							break;
				case R.id.order_new_header_receive_home:
							if (mListener !=null){
								mListener.onClick(v);
							}
							break;
				case R.id.order_new_header_zfb:
							// The summary text is read from the row's own label, so it matches
							// what the row shows.
							setPaySelect(img_zfb_sel,tv_zfb.getText().toString());
							PAY_WAY_CURRENT = PAY_WAY_ZFB;
							break;
				case R.id.order_new_header_wxzf:
							setPaySelect(img_wxzf_sel,tv_wxzf.getText().toString());
							PAY_WAY_CURRENT = PAY_WAY_WXZF;
							break;
				case R.id.order_new_header_home:
							setPaySelect(img_home_sel,tv_home.getText().toString());
							PAY_WAY_CURRENT = PAY_WAY_HOME;
							break;
				default:
						break;
			}
		}
	};
	
	/**
	 * A null child shows the add-address prompt and hides the info panel; otherwise it fills name,
	 * phone and full address and shows only the info panel.
	 */
	public void showLocation(LocationChild child) {
		if (child == null){
			lay_add_location.setVisibility(View.VISIBLE);
			mOrderInfoLayout.setVisibility(View.GONE);
		}else {
		lay_add_location.setVisibility(View.GONE);
		mOrderInfoLayout.setVisibility(View.VISIBLE);
		mOrderName.setText(child.name);
		mOrderPhone.setText(child.phone);
		mOrderAddr.setText(child.getFullAddr());
		}
	}

	/**
	 * Ticks home delivery and puts the shop label back to its text without a shop name; mShopInfo
	 * and the address panels are left as they are.
	 */
	public void showHome() {
		img_get_shop_sel.setImageResource(R.drawable.dui_nor);
		img_get_home_sel.setImageResource(R.drawable.dui);
		tv_receive.setText("送货上门");
		tv_get_shop.setText("到店自取");
		RECEIVER_CURRENT = RECEIVER_HOME;
	}
	
	public void hiddenLocation() {
		
		lay_add_location.setVisibility(View.GONE);
		mOrderInfoLayout.setVisibility(View.GONE);
	}

	@Override
	public WebView getWeb() {
		return null;
	}
	@Override
	public void notifyPageWebViewResumed() {
	}
	@Override
	public JsInterface getJSInterface() {
		return null;
	}
	public void setOnClickListener(View.OnClickListener li){
		this.mListener = li;
	}
	/**
	 * Gives radio-button behaviour: the previous tick, if any, is cleared before the new row is
	 * ticked. Picking the same row twice just ticks it again.
	 */
	private void setPaySelect(ImageView img, String way) {
		if (img_cur != null){
			img_cur.setImageResource(R.drawable.dui_nor);
		}
		img_cur = img;
		img_cur.setImageResource(R.drawable.dui);
		mPayWay.mDescView.setText(way);
	}
	/**
	 * Null until the first payment pick, which is why setPaySelect checks it before clearing.
	 */
	private ImageView img_cur ;

}
