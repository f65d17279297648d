/*
 * Shows the user's vouchers, loading them a page at a time and appending each page to one list.
 * onCreate reads the "TYPE" (default 1) and "CLICK" extras, shows a wait dialog and starts the
 * first load. Each result is parsed into a Voucher; on success its tickets are added to childs and
 * the list is refreshed, otherwise the tip is shown in a dialog. Scrolling to a fully shown last
 * row while idle loads the next page. When "CLICK" is true, tapping a voucher returns it to the
 * caller as the "DATA" result.
 */
package com.dk.kiddie;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dk.adapter.VoucherAdapter;
import com.dk.bean.User;
import com.dk.bean.Voucher;
import com.dk.bean.VoucherChild;
import com.dk.js.JsInterface;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.view.TitleView;

import java.util.ArrayList;

/**
 * 优惠券
 */
public class VoucherActivity extends KBaseActivity implements AbsListView.OnScrollListener, View.OnClickListener {

    @Iview(R.id.voucher_title_view)
    private TitleView mTitleView;

    @Iview(R.id.voucher_lv_content)
    private ListView lv_content;

    @Iview(R.id.voucher_tv_no_voucher)
    private TextView tv_no_result;

    private VoucherAdapter mAdapter;

    private View headerView;
    private Button btn_use;

    /**
     * start goes up by one for each further page requested, not by size.
     */
    private int start = 0, size = 10;

    ArrayList<VoucherChild> childs = new ArrayList<VoucherChild>();

    /**
     * Set from the "CLICK" extra; only then does tapping a voucher return it and close.
     */
    private boolean hasClick = false;

    private int type = 1;

    private User mUser;

    @Override
    public void findId() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher);


        mTitleView.setTitleText("优惠券");
        mTitleView.hiddenBuyCart();
        mTitleView.hiddenLogin();
        mTitleView.hiddenMsg();
        //返回
        mTitleView.setOnClickListener(this);

        lv_content.setOnScrollListener(this);

        type = getIntent().getIntExtra("TYPE", 1);
        hasClick = getIntent().getBooleanExtra("CLICK", false);

        DialogUtil.getInstant(this).showWait();

        // load reads the passport from this user for every page request.
        mUser = ConnectionUtil.getInstant(this).getUser();

        load();
    }

    /**
     * 获取优惠券
     */
    private void load() {
        ConnectionUtil.getInstant(this).getVoucher(start, size,type, mUser.passport, new ConnectionUtil.OnDataLoadEndListener() {
            @Override
            public void OnLoadEnd(String result) {
                //关闭提示.
                DialogUtil.getInstant(VoucherActivity.this).dismissWait();
                Voucher v = new Voucher(result);

                if (v.isResultSuccess()) {
                    // Pages accumulate, because results are appended to childs and never cleared.
                    childs.addAll(v.ticket);
                    notifyDataSetChanged();
                } else {
                    DialogUtil.getInstant(VoucherActivity.this).showMsg(v.getShowTip());
                }
            }
        });
    }

    /**
     * 刷新数据
     */
    private void notifyDataSetChanged() {
        if (childs.size() == 0) {
            tv_no_result.setVisibility(View.VISIBLE);
            lv_content.setVisibility(View.GONE);
        } else {
            tv_no_result.setVisibility(View.GONE);
            lv_content.setVisibility(View.VISIBLE);
            // The first non-empty result builds the header and adapter; the header is added before
            // setAdapter, and later results only notify.
            if (mAdapter == null) {
                if (headerView == null) {
                    headerView = LayoutInflater.from(this).inflate(R.layout.voucher_title, null);
                    btn_use = (Button) headerView.findViewById(R.id.voucher_title_btn_view_use);
                    btn_use.setOnClickListener(this);
                    lv_content.addHeaderView(headerView);
                }
                mAdapter = new VoucherAdapter(this, childs);
                mAdapter.setOnClickListener(this);
                lv_content.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void setListener() {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // getCount includes the header row, so this compares against the true last position.
            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                // Requires the last row's bottom to fit within the list, so a partly shown last
                // row does not trigger a load.
                if (view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) {
                    // 最后可见项为列表末项时才执行翻页
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        start++;
                        load();
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_view_back) {
            onBackPressed();
        } else if (v.getId() == R.id.voucher_title_btn_view_use) {
            //使用优惠券
            startActivity(new Intent(VoucherActivity.this, VoucherUseActivity.class));
        } else {
            // Other clicks come from adapter rows, whose tag holds the VoucherChild returned with
            // RESULT_OK.
            if (hasClick) {
                VoucherChild vc = (VoucherChild) v.getTag();
                Intent intent = new Intent();
                intent.putExtra("DATA", vc);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void notifyWebViewResumed() {

    }

    //====================================BaseSupport======================================
    @Override
    public WebView getWebView() {
        // This screen has no web view or JS interface.
        return null;
    }

    @Override
    public JsInterface getJSInterface() {
        return null;
    }
}
