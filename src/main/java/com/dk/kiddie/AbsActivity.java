/*
 * Base activity for screens that implement View.OnClickListener and the initViews/setupViews pair.
 * When the activity is rebuilt from saved state, onCreate restores the logged-in user. It also
 * offers helpers that show or hide a loading overlay and start or stop its animation.
 */
package com.dk.kiddie;

import android.os.Bundle;
import android.view.View;

import com.dk.bean.BaseBean;
import com.dk.bean.User;
import com.dk.util.ConnectionUtil;
import com.dk.util.SPUtil;
import com.dk.view.LoadimgView;

public abstract class AbsActivity extends KBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        makeSureUser(savedInstanceState);

    }

    public abstract void initViews();

    public abstract void setupViews();

    /**
     * Runs only on recreation: unless the LOGOUT flag is set, an empty in-memory user is replaced
     * by the copy cached in the CacheMemUserFileName file.
     */
    private void makeSureUser(Bundle savedInstanceState) {
        if (savedInstanceState != null) { //means we're recreating 'from scratch'.
            boolean logout = (Boolean) SPUtil.getInstant(this).get("LOGOUT", false);
            if (!logout) {
                ConnectionUtil mUtil = ConnectionUtil.getInstant(this);
                User user = mUtil.getUser();
                if (user == null) {
                    user = (User) BaseBean.loadFromFile(this, AbsPageActivity.CacheMemUserFileName);
                    mUtil.setUser(user, false);
                }
            }
        }
    }

    public void showLoadingView() {
        // If the layout lacks lay_loading, both helpers do nothing; when it is present,
        // loading_view must be a LoadimgView.
        View loading = findViewById(R.id.lay_loading);
        if (loading != null) {
            LoadimgView loadimgView = (LoadimgView) findViewById(R.id.loading_view);
            loadimgView.start();
            loading.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingView() {

        View loading = findViewById(R.id.lay_loading);
        if (loading != null) {
            LoadimgView loadimgView = (LoadimgView) findViewById(R.id.loading_view);
            loadimgView.stop();
            loading.setVisibility(View.GONE);
        }
    }
}
