/*
 * Application subclass that, after the base class starts, initializes MCClient with the key from
 * R.string.mckey.
 */
package com.dk.kiddie;

import android.os.Build;

import com.baidu.frontia.FrontiaApplication;
import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.callback.OnInitCallback;

public class SmarketApplication extends FrontiaApplication {
    public static int SMARK_APP = 1;

    @Override
    public void onCreate() {
        super.onCreate();

        if (!Build.CPU_ABI.equals("arm64-v8a")) {
        }

        //===初始化美洽
        initMC();
    }

    /**
     * 初始化美洽
     */
    private void initMC(){
        // Both callbacks are empty, so the init result is ignored.
        MCClient.init(this, getString(R.string.mckey), new OnInitCallback() {
            @Override
            public void onSuccess(String clientId) {
            }

            @Override
            public void onFailed(String failInfo) {
            }
        });
    }
}
