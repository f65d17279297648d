// Stand-in for the Baidu push (Frontia) SDK, which can't be had: a plain Application.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
