/*
 * Screen for editing the user's nickname. Initialization fills the field with the current nick and
 * asks for the soft keyboard. setupViews wires the delete icon and the save button in the title
 * bar. Save runs check, which trims the text into lname, then sends it with the passport to the
 * server. On success it updates the in-memory user, notifies the listener and closes the page. The
 * screen has no web view, so its web hooks return null.
 */
package com.dk.kiddie.layout;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.bean.BaseBean;
import com.dk.bean.User;
import com.dk.js.JsInterface;
import com.dk.kiddie.R;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;

public class LnamePage extends AbsTitlePage {

    private TextView        tv_title;
    private ImageView       img_del;
    private EditText        et_lname;

    private TextView        tv_right;

    /**
     * Written only by check and read in the server callback, so it holds the trimmed text as of
     * the save tap.
     */
    private String          lname = "";
    private OnChangeNameSuccListener mListener;

    public LnamePage(Context context) {
        super(R.layout.user_info_update_lname, context);

    }

    @Override
    protected void initViews() {
        super.initViews();

        tv_title = (TextView) findViewById(R.id.title_text_tv);
        img_del = (ImageView) findViewById(R.id.user_info_update_lname_img_del);
        et_lname = (EditText) findViewById(R.id.user_info_update_lname_et_lname);

        tv_right = (TextView) findViewById(R.id.title_right_tv);
        // user.nick is read directly, so a user must exist when this page opens.
        final User user = getUser();
        et_lname.setText(user.nick);

        // The keyboard is forced visible only if the field actually got focus.
        if (et_lname.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_tv:
                if (check()) {
                    final User user = ConnectionUtil.getInstant(mContext).getUser();

                    DialogUtil.getInstant(mContext).showWait();

                    ConnectionUtil.getInstant(mContext).saveNickName(user.passport, lname, new ConnectionUtil.OnDataLoadEndListener() {

                        @Override
                        public void OnLoadEnd(String data) {
                            DialogUtil.getInstant(mContext).dismiss();

                            BaseBean single = new BaseBean(data);
                            if (single.isResultSuccess()) {
                                // This mutates the same User object fetched at the click. The
                                // listener is notified before onBackPressed closes the page.
                                user.nick = lname;
                                DialogUtil.getInstant(mContext).showMsg("修改成功");
                                if(mListener!=null){
                                    mListener.onSucc(lname);
                                }
                                getActivity().onBackPressed();
                            } else {
                                DialogUtil.getInstant(mContext).showMsg(single.getShowTip());
                            }
                        }
                    });
                }
                break;
            // Only clears the field; nothing is sent until save is tapped.
            case R.id.user_info_update_lname_img_del:
                et_lname.setText("");
                break;
        }
    }

    /**
     * Trims before the check, so "  Tom " is saved as "Tom", while whitespace-only input shows a
     * toast and returns false.
     */
    private boolean check() {
        boolean isOk = false;
        lname = et_lname.getText().toString().trim();

        if (lname.equals("")) {
            Toast.makeText(mContext, R.string.user_info_input_lname, Toast.LENGTH_SHORT).show();
        } else {
            isOk = true;
        }
        return isOk;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        tv_title.setText(R.string.user_info_update_lname_title);
        img_del.setOnClickListener(this);

        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);
        tv_right.setText(R.string.user_info_update_lname_save);

    }

    public void setOnChangeNameSuccListener(OnChangeNameSuccListener listener) {
        this.mListener = listener;
    }


    public interface OnChangeNameSuccListener {

        public void onSucc(String nick);
    }

    /**
     * This page has no script bridge or web view, so both hooks return null and the resume hook is
     * empty.
     */
    @Override
    public JsInterface getJSInterface() {

        return null;
    }

    @Override
    public void notifyPageWebViewResumed() {

    }

    @Override
    public WebView getWeb() {

        return null;
    }

}
