/*
 * Lets the user fill in and submit an order for the gifts in the cart. The cart is listed under an
 * OrderNewHeader where the user picks home delivery or shop pickup, an address or shop, and a pay
 * way. updateBottomLayout recomputes the goods price, delivery fee and total whenever the gifts or
 * the receive method change. On confirm, commitOrder checks these choices and asks the server to
 * create the order once, keeping it in mCreatedOrderInfo. payOrder then runs Alipay or WeChat Pay,
 * or payment is skipped. Every outcome ends in gotoOrderPage, which swaps this page for the order
 * list.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenix.pages.AbsAdapter;
import com.peldenix.pages.AbsLayoutPage;
import com.dk.bean.GiftInfo;
import com.dk.bean.Location;
import com.dk.bean.LocationChild;
import com.dk.bean.OrderInfo;
import com.dk.bean.ShopInfo;
import com.dk.bean.ShopListResult;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.AliPayUtil;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.ImgLoaderUtil;
import com.dk.util.Util;
import com.dk.util.WXPay;
import com.dk.util.WXShareManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class OrderNew extends AbsTitlePage implements AbsLayoutPage.OnPageEndListener, LocationPage.OnChooseLocationListener, AliPayUtil.OnAliPayListener {

    LocationPage page;                       //地址选择页面
    TextView mBottomBt;                      //确定按钮
    ListView mOrderDetailList;
    ArrayList<GiftInfo> mGifts;              //购物车的内容
    TextView mBottomFeePriceTv;              //显示:总计
    OrderNewHeader mOrderHeader;             //头部控件
    OrderInfo mCreatedOrderInfo;              //订单信息
    OrderAdapter mAdapter;
    ShopListResult mShopList;
    /**
     * Server pay code set by commitOrder from the header choice: 1 Alipay, 0 no payment needed, 2
     * WeChat. getPayName treats a negative value as not chosen.
     */
    int mPayWay;
    LocationChild mLocation;                  //第一个地址
    String mShopName;
    TextView tv_src_price;
    TextView tv_freight;

    String sid;
    /**
     * Raw pay-way constant read from the header, before it is mapped to the mPayWay code.
     */
    int payWay;

    public static final int PType_AtReceive = 0;
    /**
     * Flat fee in yuan added for home delivery when the goods total is below the user's
     * free-delivery threshold.
     */
    public static final int SendFeeRmb = 5;

    //选择自提点后更新收货信息
    private AbsLayoutPage.OnPageEndListener onPageEndListener = new AbsLayoutPage.OnPageEndListener() {
        @Override
        public void onPageEnd(int request, int result, Object data) {
            // data is the ShopInfo chosen in ReceiveWayPage. When it is null the user left without
            // choosing, so the header and totals stay as they were.
            if (data != null) {
                ShopInfo shopinfo = (ShopInfo) data;
                mOrderHeader.setReceiveLocation(shopinfo);
                updateBottomLayout();
            }
        }
    };


    public OrderNew(Context context) {
        super(R.layout.order_new, context);

    }

    protected void initViews() {
        super.initViews();
        mBottomBt = (TextView) findViewById(R.id.order_new_confirm);
        mOrderDetailList = (ListView) findViewById(R.id.order_new_listview);
        mBottomFeePriceTv = (TextView) findViewById(R.id.order_new_price_value);
        tv_src_price = (TextView) findViewById(R.id.order_new_tv_src_price);
        tv_freight = (TextView) findViewById(R.id.order_new_tv_freight);
        mBottomBt.setOnClickListener(this);
        mTitle.mTitleText.setText("填写订单");

        mOrderHeader = new OrderNewHeader(mContext);


        mOrderDetailList.addHeaderView(mOrderHeader.getRootView());
        mAdapter = new OrderAdapter(mContext);
        mOrderDetailList.setAdapter(mAdapter);

        mOrderHeader.lay_add_location.setOnClickListener(this);
        mOrderHeader.mOrderInfoLayout.setOnClickListener(this);


        // The threshold comes from the user's dfree value. The same text is shown in the header
        // title and as the footer of the pickup-shop page.
        final String result  = "满" + getUser().dfree + "元免运费,首单提交订单后减5元";
        mOrderHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.order_new_header_receive_home://送货上门
                        String result2;
                        // The corpid string resource decides which coverage notice is shown for
                        // home delivery.
                        if(!getActivity().getString(R.string.corpid).equals("5")){
                            result2="送货上门只支持到城镇,其他地址请等待快递电话通知到自提点自提。";
                        }else{
                            result2="送货上门只支持玉田镇，其他地址请等待快递电话通知到自提点自提。";
                        }

                        DialogUtil.getInstant(mContext).showOrderDialog(result2, "知道了", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtil.getInstant(mContext).dismiss();
                                // The header is switched to home delivery before the totals are
                                // recomputed, because the delivery fee depends on the receive
                                // status.
                                mOrderHeader.showHome();
                                updateBottomLayout();
                                mOrderHeader.showLocation(mLocation);
                            }
                        });
                        break;
                    case R.id.order_new_header_receive_shop:

                        DialogUtil.getInstant(mContext).showOrderDialog("您可以关注订单状态来确认自提时间。系统也会发短信通知您取货。", "知道了",
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        DialogUtil.getInstant(mContext).dismiss();
                                        // Request code 1 is passed, but onPageEndListener ignores
                                        // the request code and only reads the chosen shop.
                                        ReceiveWayPage nextPage = new ReceiveWayPage(mContext);
                                        nextPage.setPageEndListener(onPageEndListener, 1);
                                        nextPage.setFootText(result);
                                        pushView(nextPage, true);
                                    }
                                });
                        break;
                    default:
                        break;
                }
            }
        });

        mOrderHeader.tv_title.setText(result);

        // Loads the default address in the background, so mLocation may still be null right after
        // initViews.
        getDefaultSendAddr();

    }


    //获取礼品
    public float[] getGiftPriceCoinSendFee(ArrayList<GiftInfo> gift) {
        // Example: gifts {num 2, rmb 10.5, coin 0} and {num 1, rmb 3, coin 50} give [24.0, 50.0].
        // A null list gives [0, 0]. No delivery fee is included.
        float rmb = 0;
        float coin = 0;
        if (gift != null) {
            for (int i = 0; i < gift.size(); i++) {
                GiftInfo gi = gift.get(i);
                rmb += gi.num * gi.rmb;
                coin += gi.num * gi.coin;
            }
        }

        return new float[]{rmb, coin};
    }

    //显示:礼品的价格 + 金币
    String getGiftsPriceSum(float rmb, float coin) {
        // Example: rmb 24 and coin 50 give "¥24.00 + 50金币". When coin is 0 the coin part is left
        // out.
        String text = "¥" + String.format("%.2f", rmb);
        if (coin > 0) {
            text = text + " + " + String.format("%.0f", coin) + "金币";
        }
        return text;
    }

    //初始化数据
    public void setGifts(ArrayList<GiftInfo> gifts) {
        mGifts = gifts;
        updateBottomLayout();
    }


    /**
     * Cash total including the delivery fee, written by updateBottomLayout. commitOrder reads it
     * to skip payment when it is 0 or less.
     */
    private float sumPrice = 0;

    //### 显示合计
    void updateBottomLayout() { //更新合计

        // Nothing is shown until setGifts supplies the cart.
        if (mGifts != null) {
            float[] gif = getGiftPriceCoinSendFee(mGifts);
            float sum = gif[0];
            float coin = gif[1];
            float sendfee = 0;

            if (mOrderHeader.getReceiveStatus() == OrderNewHeader.RECEIVER_HOME) {//home
                // dfree must parse as a float, otherwise parseFloat throws. Example: with dfree
                // "99", a goods sum of 80 pays the fee (total 85.00), while a sum of exactly 99
                // delivers free because the test is <=.
                if (Float.parseFloat(getUser().dfree) <= sum) {
                    tv_freight.setText("¥" + 0 + "");
                    sendfee = 0;
                } else {
                    sendfee = SendFeeRmb;
                    // Float concatenation prints the fee as "¥5.0", unlike the two-decimal format
                    // used for the totals.
                    tv_freight.setText("¥" + sendfee + "");
                }
            } else {//自提或者邮寄
                tv_freight.setText("¥" + 0 + "");
                sendfee = 0;
            }

            String gift = getGiftsPriceSum(sum, coin);

            tv_src_price.setText(gift);

            sumPrice = sendfee + sum;

            // The fee is added only to the cash part; the coin count is unchanged.
            String html = "总计: <font color='#B60B19'>" + getGiftsPriceSum(sum + sendfee, coin) + "</font>";
            mBottomFeePriceTv.setText(Html.fromHtml(html));

        }
    }


    String getPayName() {
        if (mPayWay < 0) {
            return "请选择";
        } else {
            return PayWayPage.getPayWayStr(mContext, mPayWay);
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.order_addr_info_lay:
            case R.id.order_new_header_add_location:
                selectAddr();
                break;
            case R.id.order_new_confirm://确定:提交订单
                commitOrder();
                break;
            default:
                break;
        }
    }


    void selectAddr() {
        // When no address is chosen yet, "-2" is passed in place of an address id.
        page = new LocationPage(mContext, mLocation == null ? "-2" : mLocation.addrid);
        page.setOnChooseLocationListener(this);
        pushView(page, true);

    }


    @Override
    public void onPageEnd(int request, int result, Object data) {

    }

    /**
     * 将Gift  转换为 "id : num," 传给服务器
     */
    String giftToCommitString(ArrayList<GiftInfo> gifts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gifts.size(); i++) {
            GiftInfo gi = gifts.get(i);
            // Example: gifts with ids 7 and 9 and counts 2 and 1 build "7:2,9:1,", and the
            // substring below drops the trailing comma.
            sb.append(gi.giftid).append(":").append(gi.num).append(",");
        }

        // The list must be non-empty. An empty list makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        return sb.substring(0, sb.length() - 1);
    }

    //提交订单
    void commitOrder() {

        // Checks run in order: receive method, then an address for home delivery, then pay way.
        // Each failure shows a toast and stops before any server call.
        int receiveID = mOrderHeader.getReceiveStatus(); //判断是送货上门还是自提或者邮寄
        if (receiveID == OrderNewHeader.RECEIVER_NOR) {//没有选择
            Util.toastUser(mContext, "请先选择收货方式");
            return;
        }
        if (mLocation == null && receiveID == OrderNewHeader.RECEIVER_HOME) {
            Util.toastUser(mContext, "请填写收货地址");
            return;
        }

        payWay = mOrderHeader.getPayWay();//选择支付方式
        // PAY_WAY_NOR stops the submit. A value not listed here leaves mPayWay as it was.
        switch (payWay) {
            case OrderNewHeader.PAY_WAY_ZFB: //支付宝
                mPayWay = 1;
                break;
            case OrderNewHeader.PAY_WAY_HOME: //无需支付
                mPayWay = 0;
                break;
            case OrderNewHeader.PAY_WAY_NOR:
                Util.toastUser(mContext, "请选择支付方式");
                return;
            case OrderNewHeader.PAY_WAY_WXZF://微信

                mPayWay = 2;
                break;

        }

        // Once an order has been created, another confirm goes straight to payment with the newly
        // chosen pay code instead of creating a second order.
        if (mCreatedOrderInfo != null && mCreatedOrderInfo.isResultSuccess()) {//订单生成了且编号获取成功
            payOrder();
            return;
        }
        DialogUtil.getInstant(mContext).showWait();
        final User user = getUser();
        String sid;
        // Home delivery sends receiveType 1 with the address id as sid. Shop pickup sends 0 with
        // the shop's sid.
        int receiveType = 1;
        if (receiveID == OrderNewHeader.RECEIVER_HOME) { //送货上门
            sid = mLocation.addrid;
        } else if (receiveID == OrderNewHeader.RECEIVER_SHOP) { //自提
            ShopInfo shopinfo = mOrderHeader.mShopInfo;
            if (shopinfo == null) {
                DialogUtil.getInstant(mContext).dismiss();
                Util.toastUser(mContext, "请重新选取收货方式");
                return;
            }
            sid = shopinfo.sid;
            receiveType = 0;
        } else {
            return;
        }

        // The order is created asynchronously. Everything that depends on it happens in the
        // callback, which dismisses the wait dialog first.
        ConnectionUtil.getInstant(mContext).newOrder(user.passport, mPayWay, receiveType, sid, giftToCommitString(mGifts), new ConnectionUtil.OnDataLoadEndListener() {

            @Override
            public void OnLoadEnd(String result) {
                DialogUtil.getInstant(mContext).dismiss();

                OrderInfo info = new OrderInfo(result);
                if (info.isResultSuccess()) {
                    mCreatedOrderInfo = info;
                    Util.toastUser(mContext, "订单创建成功");
                    // The page that opened this one is told, with result 0, that an order now
                    // exists, before any payment is attempted.
                    if (mPageEndListener != null) mPageEndListener.onPageEnd(mRequest, 0, null);

                    // The user's coin balance is replaced with the value returned for the new
                    // order.
                    user.coin = info.coin;

                    // No payment step when the user chose "no payment needed" or the cash total is
                    // 0 or less. The user goes straight to the order list.
                    if (mPayWay == 0 || sumPrice <= 0) {//无需支付
                        gotoOrderPage();
                        return;
                    }
                    payOrder();

                } else {
                    Util.toastUser(mContext, info.getShowTip());
                }
            }
        });

    }


    //支付
    void payOrder() {
        DialogUtil.getInstant(mContext).showWait();
        // The wait dialog closes itself after 5000 ms, so it does not stay up if the payment app
        // never reports back.
        mOrderDetailList.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogUtil.getInstant(mContext).dismissWait();
            }
        }, 5000);

        if (mPayWay == 1) { // 支付宝
            // This page is the Alipay listener, so the outcome arrives in onResult.
            AliPayUtil.getInstant(getActivity()).pay(mCreatedOrderInfo.alisign, this);
        }else if (mPayWay == 2) {//微信
            User user = getUser();
            if (user == null) return;

            // Without WeChat sign data the order cannot be paid here. The user is sent to the
            // order list, where the existing order remains.
            if (mCreatedOrderInfo.tensign == null) {
                DialogUtil.getInstant(getActivity()).dismiss();
                gotoOrderPage();
                DialogUtil.getInstant(getActivity()).showMsg("参数异常");
                return;
            }

            WXPay userPay = WXPay.getInstant(getActivity(), mCreatedOrderInfo.tensign.appid);

            if (!userPay.checkInstall()) {
                DialogUtil.getInstant(getActivity()).dismiss();
                gotoOrderPage();
                DialogUtil.getInstant(getActivity()).showMsg("请先安装微信后再进行支付");
                return;
            }

            if (!userPay.checkPay()) {
                DialogUtil.getInstant(getActivity()).dismiss();
                gotoOrderPage();
                DialogUtil.getInstant(getActivity()).showMsg("当前微信版本不支持支付功能");
                return;
            }

            // Marks that control is leaving for the WeChat app. If the page resumes while this is
            // still true, onResume reports the payment as failed.
            forward = true;
            WXShareManager manager = WXShareManager.getInstant(getActivity(), user.wxkey);
            // The WeChat pay outcome is delivered to listener through the share manager created
            // with the user's wxkey.
            manager.setOnWeiXinPayListener(listener);
            //签名验证信息appid, partnerid,prepayid,pkg,noncestr,timestamp,sign
            userPay.pay(mCreatedOrderInfo.tensign.appid, mCreatedOrderInfo.tensign.partnerid, mCreatedOrderInfo.tensign.prepayid,
                    mCreatedOrderInfo.tensign.pkg, mCreatedOrderInfo.tensign.noncestr, mCreatedOrderInfo.tensign.timestamp,
                    mCreatedOrderInfo.tensign.sign);
        }

    }


    /**
     * Whether payment succeeds or fails, the result is shown and the page is replaced by the order
     * list.
     */
    private WXShareManager.OnWeiXinPayListener listener = new WXShareManager.OnWeiXinPayListener() {
        @Override
        public void onPayed(boolean result) {
            DialogUtil.getInstant(getActivity()).dismiss();
            if (result) { //支付成功
                DialogUtil.getInstant(mContext).showMsg("支付成功");
            } else {
                DialogUtil.getInstant(mContext).showMsg("支付失败");
            }
            gotoOrderPage();
        }
    };


    private boolean forward = false;

    @Override
    public void onResume() {
        // The flag is cleared first so the failure message and navigation happen only once per
        // payment attempt.
        if (forward) {
            forward = false;
            DialogUtil.getInstant(mContext).showMsg("支付失败");
            gotoOrderPage();
        }
    }

    @Override
    public void notifyPageWebViewResumed() {

    }


    @Override
    public void onChoose(LocationChild location) {
        mLocation = location;
        mOrderHeader.showLocation(mLocation);//设置地址
    }

    void gotoOrderPage() {
        MyOrder myorder = new MyOrder(mContext);
        // Replaces this page instead of pushing a new one, so going back does not return to the
        // submitted order form.
        mContainer.replaceTopView(myorder, true);
        // The "doing" state is set before selectClick and the reload, so the list opens on orders
        // in progress and is fetched fresh.
        myorder.mCurrentShowingState = MyOrder.ShowingState_Doing;
        myorder.selectClick(MyOrder.ShowingState_Doing);
        myorder.reloadOrderList(true, true);
    }

    //通过支付宝支付的返回碼
    void handleAlipayResult(String str) {
        // Only logs the Alipay result string; nothing else reads it.
        Log.e("Order", "alipay return: " + str);
    }

    void getDefaultSendAddr() {
        DialogUtil.getInstant(mContext).showWait();
        User user = ConnectionUtil.getInstant(mContext).getUser();
        // Only the first returned address is considered, and only if it is flagged as default
        // (dlft) or last used (islast). Otherwise mLocation stays null and home delivery needs a
        // manual choice.
        ConnectionUtil.getInstant(mContext).getLocation(user.passport, "0", new ConnectionUtil.OnDataLoadEndListener() {

            @Override
            public void OnLoadEnd(String result) {
                DialogUtil.getInstant(mContext).dismiss();
                //加载默认地址
                Location location = new Location(result);
                if (location.isResultSuccess() && location.addr != null && location.addr.size() > 0) {
                    if (location.addr.get(0).dlft == 1 || location.addr.get(0).islast == 1) {
                        mLocation = location.addr.get(0);
                    }
                }

            }
        });
    }

    class OrderAdapter extends AbsAdapter {

        public OrderAdapter(Context mContext) {
            super(mContext, R.layout.order_detail_item);
        }

        @Override
        public int getCount() {

            // Row count follows the cart; until setGifts is called the list shows only the header.
            return mGifts == null ? 0 : mGifts.size();
        }

        @Override
        public void setItemView(int pos, View item) {
            ImageView image = (ImageView) item.findViewById(R.id.order_detail_item_iv);
            TextView desc = (TextView) item.findViewById(R.id.order_detail_item_title);
            TextView tv1 = (TextView) item.findViewById(R.id.order_detail_item_1);
            TextView tv2 = (TextView) item.findViewById(R.id.order_detail_item_2);
            TextView tv3 = (TextView) item.findViewById(R.id.order_detail_item_3);
            TextView info = (TextView) item.findViewById(R.id.order_detail_info);
            View bt = item.findViewById(R.id.order_detail_item_bt);
            View mMoreIv = item.findViewById(R.id.order_detail_item_more_iv);
            // Order rows reuse the order-detail layout, so its action button and "more" arrow are
            // hidden and the note line is shown.
            bt.setVisibility(View.INVISIBLE);
            mMoreIv.setVisibility(View.INVISIBLE);
            info.setVisibility(View.VISIBLE);

            GiftInfo gi = mGifts.get(pos);
            desc.setText(gi.name);
            tv1.setText(gi.line1);
            tv2.setText(gi.line2);
            tv3.setText(gi.line3);
            info.setText(gi.note);

            ImageLoader loader = ImgLoaderUtil.getImageLoader(mContext);
            // Rows are recycled, so any image still loading for the previous gift is cancelled
            // before the new picture is requested.
            loader.cancelDisplayTask(image);
            loader.displayImage(gi.pic, image);

        }

    }


    //支付宝
    @Override
    public void onResult(int result) {
        DialogUtil.getInstant(getActivity()).dismiss();
        // Alipay codes: 0 paid, which also tells the server the order is paid with no callback; 1
        // failed; 2 still being confirmed. Any other code shows no message but still leads to the
        // order list.
        switch (result) {
            case 0: {
                User user = getUser();
                ConnectionUtil.getInstant(mContext).noticepay(user.passport, mCreatedOrderInfo.orderid, null);//付款完成
                DialogUtil.getInstant(getActivity()).showMsg("支付完成");
            }
            break;
            case 1:
                DialogUtil.getInstant(getActivity()).showMsg("支付失败");
                break;
            case 2:
                DialogUtil.getInstant(getActivity()).showMsg("付款确认中,请稍后");
                break;
        }

        gotoOrderPage();
    }

    @Override
    public WebView getWeb() {
        // The page has no web view.
        return null;
    }

    @Override
    public JsInterface getJSInterface() {
        // There is no JavaScript bridge, matching the absent web view.
        return null;
    }
}
