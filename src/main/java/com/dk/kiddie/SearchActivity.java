/*
 * Runs a keyword search screen that shows results in a web view and keeps a search history list.
 * Pressing search trims the input, loads a search page built from the term and the current user's
 * passport, hides the history and keyboard, and moves the term to the front of the history stored
 * under "S_HIS". The history is split into rows of four for SearchHistoryAdapter, with a header
 * shown only while history exists. A footer holds the clear-history control and hot words from the
 * "HOT_VAL" extra. Tapping a history or hot word fills the field and fires the search button;
 * emptying the field shows the history again.
 */
package com.dk.kiddie;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dk.adapter.SearchHistoryAdapter;
import com.dk.bean.User;
import com.dk.js.DKActivityJSInterface;
import com.dk.js.JsInterface;
import com.dk.util.ConnectionUtil;
import com.dk.util.DKWebViewClient;
import com.dk.util.DialogUtil;
import com.dk.util.SPUtil;
import com.dk.view.LoadWebView;
import com.torsavio.util.MUtil;

import java.util.ArrayList;

/**
 * 搜索界面
 */
public class SearchActivity extends KBaseActivity implements android.view.View.OnClickListener, TextWatcher {

    @Iview(R.id.search_back)
    private ImageView img_back;

    @Iview(R.id.search_btn_search)
    private Button btn_search;

    @Iview(R.id.search_et_content)
    private EditText et_content;

    @Iview(R.id.search_content)
    private ListView mHistory;

    @Iview(R.id.search_web_content)
    private LoadWebView mWeb;

    /**
     * 清除按钮
     */
    @Iview(R.id.search_btn_search_clear)
    private Button btn_clear;

    private View headView, footerView;

    /**
     * Rows of four history terms; the adapter holds this same list, so it is refilled in place.
     */
    ArrayList<String[]> content = new ArrayList<String[]>();

    /**
     * Tab-separated hot words; null when the intent has no "HOT_VAL" extra.
     */
    String hotValue = "";

    private DKActivityJSInterface mDKActivityJSInterface; //搜索界面js

    /**
     * 创建活动，并且初始化参数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        hotValue = getIntent().getStringExtra("HOT_VAL");

        // loadhistory must run first, because it creates footerView and loadHot returns early
        // while footerView is null.
        loadhistory();
        loadHot();
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setDefaultTextEncodingName("utf-8");

        //js接口
        mDKActivityJSInterface = new DKActivityJSInterface(this, mWeb.mWebView);
        mWeb.addJavascriptInterface(mDKActivityJSInterface, "DkJs");
        //webviewclient
        mWeb.setWebViewClient(new DKWebViewClient());
        //et set
        et_content.addTextChangedListener(this);
        btn_clear.setOnClickListener(this);
    }

    /**
     * 热搜
     */
    private void loadHot() {
        if (footerView == null || hotValue == null || hotValue.equals("")) {
            return;
        }
        LinearLayout hotlay = (LinearLayout) footerView.findViewById(R.id.search_history_bottom_lay_hot);
        String[] hotWords = hotValue.split("\t");

        // Rows needed at four words per row, rounded up: 6 words gives ceil(1.5) = 2 rows.
        int size = (int) Math.ceil((float) hotWords.length / 4);

        for (int i = 0; i < size; i++) {
            LinearLayout temp = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.search_history_item, null);
            hotlay.addView(temp);
            // Word offset for this row, which assumes four slots per inflated row.
            int off = i * 4;
            for (int a = 0; a < temp.getChildCount(); a++) {
                Button btn = (Button) temp.getChildAt(a);
                String value = getVal(off + a, hotWords);
                // Slots past the last word get "" from getVal and are made invisible rather than
                // gone, so they keep their place in the row.
                if (value.equals("")) {
                    btn.setVisibility(View.INVISIBLE);
                } else {
                    btn.setOnClickListener(listener);
                    btn.setVisibility(View.VISIBLE);
                    btn.setText(value);
                }
            }
        }

    }


    /**
     * Shared by hot word buttons and history adapter items; the clicked button's text becomes the
     * search term.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Button _btn = (Button) v;
            SearchActivity.this.et_content.setText(_btn.getText());
            // Puts the cursor after the copied text.
            SearchActivity.this.et_content.setSelection(SearchActivity.this.et_content.getText().length());
            //自动搜索
            SearchActivity.this.btn_search.performClick();
        }
    };

    /**
     * 设置点击事件的监听者
     */
    @Override
    public void setListener() {
        btn_search.setOnClickListener(this);
        img_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = "";
        switch (v.getId()) {
            // Confirm button of the dialog opened by showDel below, which received this activity
            // as its listener.
            case R.id.dialog_del_btn_del://确定

                DialogUtil.getInstant(this).dismiss();
                //清除历史记录
                SPUtil.getInstant(this).save("S_HIS", "");
                //重新载入记录
                loadhistory();
                break;

            case R.id.search_back://返回
                onBackPressed();
                break;

            case R.id.search_btn_search_clear:
                //输入框
                et_content.setText("");
                break;
            case R.id.search_btn_search://点击搜索

                name = et_content.getText().toString().trim();
                // Whitespace-only input is rejected here, before the web view or history is
                // touched.
                if (name.equals("")) {//为空
                    Toast.makeText(this, "请输入要搜索的关键词", Toast.LENGTH_SHORT).show();
                    return;
                }
                mWeb.setVisibility(View.VISIBLE);
                // Stays empty when no user is signed in.
                String passport = "";
                User u = ConnectionUtil.getInstant(this).getUser();
                if(u != null){
                    passport = u.passport;
                }
                mWeb.loadUrl(ConnectionUtil.htmlSearch(this,passport,name), true);

                mHistory.setVisibility(View.GONE);
                //隐藏输入法
                MUtil.hiddenInput(this, et_content);

                //加入缓存
                String ph = SPUtil.getInstant(this).get("S_HIS", "").toString();

                // History is stored most recent first as "word_H_word_H_". With ph "b_H_a_H_" and
                // name "a", "a_H_" is removed and put in front, giving "a_H_b_H_". Only a whole
                // entry is removed, so "ba_H_" stays.
                if (!ph.equals("")) {
                    String temp = name + "_H_";
                    // A leading "_H_" is added so the first entry also matches "_H_" + temp, and
                    // substring(3) strips it again.
                    ph = temp + ("_H_" + ph).replace("_H_" + temp, "_H_").substring(3);
                } else {
                    ph = name + "_H_";
                }

                SPUtil.getInstant(this).save("S_HIS", ph);
                //重新载入记录
                loadhistory();
                break;

            case R.id.search_hisoty_bottom_lay_clear://清空
                DialogUtil.getInstant(this).showDel("确定清空历史记录嘛?", "清空", this);
                break;
        }
    }

    /**
     * Rebuilds the history list from storage; called at start, after each search and after
     * clearing.
     */
    private void loadhistory() {
        content.clear();
        String value = SPUtil.getInstant(this).get("S_HIS", "").toString();
        if (value.equals("")) {
            //没有缓存,隐藏头部
            if (headView != null) {
                // With empty history the header is removed and the footer's clear controls are
                // hidden below.
                mHistory.removeHeaderView(headView);
            }
        } else {
            if (mHistory.getHeaderViewsCount() == 0) {
                headView = LayoutInflater.from(this).inflate(R.layout.search_history_title, null);
                mHistory.addHeaderView(headView);
            }
        }

        // The footer is built once; its clear button and divider are cached as tags so later calls
        // can toggle them.
        if (mHistory.getFooterViewsCount() == 0) {
            footerView = LayoutInflater.from(this).inflate(R.layout.search_history_bottom, null);

            View btn1 = footerView.findViewById(R.id.search_hisoty_bottom_lay_clear);
            btn1.setOnClickListener(this);
            View tv1 = footerView.findViewById(R.id.search_hisoty_bottom_tv_clear_line);
            footerView.setTag(R.id.search_hisoty_bottom_lay_clear, btn1);
            footerView.setTag(R.id.search_hisoty_bottom_tv_clear_line, tv1);
            mHistory.addFooterView(footerView);
        }
        View btn1 = (View) footerView.getTag(R.id.search_hisoty_bottom_lay_clear);
        View tv1 = (View) footerView.getTag(R.id.search_hisoty_bottom_tv_clear_line);
        //设置是否隐藏
        btn1.setVisibility(value.equals("") ? View.GONE : View.VISIBLE);
        tv1.setVisibility(value.equals("") ? View.GONE : View.VISIBLE);

        // A new adapter is set over content before content is filled, then notified once the rows
        // are added.
        SearchHistoryAdapter hAdapter = new SearchHistoryAdapter(this, content);
        hAdapter.setOnClickListener(listener);
        mHistory.setAdapter(hAdapter);
        if (value.equals("")) {
            return;
        }

        // "a_H_b_H_c_H_d_H_e_H_" splits into five terms (the trailing empty piece is dropped),
        // giving ceil(5/4) = 2 rows: [a,b,c,d] and [e,"","",""].
        String[] histor = value.split("_H_");
        int size = (int) (Math.ceil((float) histor.length / 4));

        for (int i = 0; i < size; i++) {
            int c = i * 4;
            String[] temp = new String[]{getVal(c, histor),
                    getVal(c + 1, histor),
                    getVal(c + 2, histor),
                    getVal(c + 3, histor)};
            content.add(temp);
        }
        hAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the element at index, or "" when index is past the end, since the exception is
     * caught.
     */
    private String getVal(int index, String[] histor) {
        String v = "";
        try {
            v = histor[index];
        } catch (Exception e) {

        }
        return v;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Also runs when the clear button empties the field, which returns the screen to the
        // history view.
        if (s.length() == 0) {
            mWeb.setVisibility(View.GONE);
            mHistory.setVisibility(View.VISIBLE);
            btn_clear.setVisibility(View.GONE);
        } else {
            btn_clear.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void notifyWebViewResumed() {
        // Passes this screen's JS interface and web view to the base class handler.
        doNotifyWebViewResumed(mDKActivityJSInterface, mWeb);
    }

    //====================================BaseSupport======================================
    @Override
    public WebView getWebView() {
        return mWeb.mWebView;
    }

    @Override
    public JsInterface getJSInterface() {
        return mDKActivityJSInterface;
    }
}
