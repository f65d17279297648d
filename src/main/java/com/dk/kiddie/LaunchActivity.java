/*
 * Splash screen that shows a background, signs the user in and then opens MainActivity. A stored
 * passport leads to a login request, and no passport leads to registration; a stored LOGOUT flag
 * skips both. Each path ends in a delayed message to handler. The handler forwards the TYPE, DATA
 * and TITLE extras, with null replaced by an empty string, and finishes this screen.
 */
package com.dk.kiddie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.dk.bean.User;
import com.dk.util.ConnectionUtil;
import com.dk.util.ConnectionUtil.OnDataLoadEndListener;
import com.dk.util.SPUtil;

import java.io.File;

@SuppressLint("NewApi")
public class LaunchActivity extends Activity {

    public static final String BG_KEY = "BG_KEY";

    /**
     * Any message starts MainActivity. Finishing here keeps back navigation from returning to the
     * splash.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);

            String type = getIntent().getStringExtra("TYPE");
            String data = getIntent().getStringExtra("DATA");
            String title = getIntent().getStringExtra("TITLE");

            intent.putExtra("TYPE", null == type ? "" : type);
            intent.putExtra("DATA", null == data ? "" : data);
            intent.putExtra("TITLE", null == title ? "" : title);
            LaunchActivity.this.startActivity(intent);
            LaunchActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);
        LinearLayout logobg = (LinearLayout) findViewById(R.id.launch_logo);
        String logoPath = SPUtil.getInstant(this).get("LOGO_IMG", "").toString();
        File f = new File(logoPath);
        // A saved logo image is used only if its path is non-empty and the file exists. Otherwise
        // BG_KEY, defaulting to "1", picks a built-in image, with "2" meaning launch_next.
        if (!logoPath.equals("") && f.exists()) {
            logobg.setBackgroundDrawable(new BitmapDrawable(getResources(), logoPath));
        } else {
            if (SPUtil.getInstant(LaunchActivity.this).get(BG_KEY, "1").toString().equals("2")) {
                logobg.setBackgroundResource(R.drawable.launch_next);
            } else {
                logobg.setBackgroundResource(R.drawable.launch_logo);
            }
        }

        String passport = SPUtil.getInstant(this).get("passport", "").toString();
        if (passport.equals("")) {
            // Falls back to the upper-case key "PASSPORT" when the lower-case one is empty.
            passport = SPUtil.getInstant(this).get("passport".toUpperCase(), "").toString();
        }

        boolean logout = (Boolean) SPUtil.getInstant(this).get("LOGOUT", false);

        // After logout no request is made, and the user goes on to MainActivity after 1.5 seconds.
        if (logout) {
            handler.sendEmptyMessageDelayed(0, 1500);
        } else {
            if (!passport.equals("")) {
                ConnectionUtil.getInstant(LaunchActivity.this).login(passport, new OnDataLoadEndListener() {

                    @Override
                    public void OnLoadEnd(String result) {
                        onSucc(result);
                    }
                });
            } else {
                ConnectionUtil.getInstant(LaunchActivity.this).reg(new OnDataLoadEndListener() {

                    @Override
                    public void OnLoadEnd(String result) {
                        onSucc(result);

                    }
                });
            }
        }
    }

    public void onSucc(String result) {

        User user = new User(result);
        // Only a successful reply stores the user, clears LOGOUT and saves the passport under the
        // lower-case key. A failed reply still continues to MainActivity after 0.7 seconds,
        // without a user.
        if (user.isResultSuccess()) {
            ConnectionUtil.getInstant(LaunchActivity.this).setUser(user, true);
            SPUtil.getInstant(LaunchActivity.this).save("LOGOUT", false);
            SPUtil.getInstant(LaunchActivity.this).save("passport", user.passport);
        }
        handler.sendEmptyMessageDelayed(0, 700);
    }
}
