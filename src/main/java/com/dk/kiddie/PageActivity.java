/*
 * Hosts one root page inside a page container. onCreate builds the container, makes it the content
 * view, resolves the root page class and pushes a reflectively built instance into it. The class
 * comes from the static mRootPageCls. When that is null after the activity is recreated, onCreate
 * reloads it from the class name that onSaveInstanceState put in the bundle. Login, web view
 * resume, web view and JS interface calls are passed on to the root page.
 */
package com.dk.kiddie;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.peldenix.pages.AbsLayoutPage;
import com.peldenix.pages.PageContainer;
import com.dk.js.JsInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PageActivity extends AbsPageActivity {

	// 保存状态时使用的根页面类名的键
	private static final String BUNDLE_ROOT_PAGE_CNAME = "BUNDLE_RP_CNAME";

	/**
	 * Read by newRootPage to build the root page; onCreate only restores it from the saved bundle
	 * when it is null.
	 */
	public static Class<?> mRootPageCls;

	protected AbsLayoutPage mRootPage;
	protected PageContainer mPageContainer;
	
	protected AbsLayoutPage newRootPage() {
		try {
			// The root page class must declare a constructor taking a Context; setAccessible lets
			// a non-public one be used. Any of the caught reflection failures is printed and null
			// is returned.
			Constructor<?> ctor = mRootPageCls.getDeclaredConstructor(Context.class);
			ctor.setAccessible(true);
			return (AbsLayoutPage)ctor.newInstance(this);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void findId() {}

	@Override
	public void setListener() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPageContainer = newTabContainer();
		setContentView(mPageContainer);

		// A class already set in this process wins over the saved name, so the bundle is only
		// consulted when the static is null.
		if (savedInstanceState != null && mRootPageCls == null) {
			String clsName = savedInstanceState.getString(BUNDLE_ROOT_PAGE_CNAME);
			if (!TextUtils.isEmpty(clsName)) {
				try {
					mRootPageCls = Class.forName(clsName);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		// The page is created, then given the launching intent, and only then pushed into the
		// container.
		mRootPage = newRootPage();
		mRootPage.onCreate();
		mRootPage.setIntentData(getIntent());
		mPageContainer.pushView(mRootPage, false);
	}

	@Override
	public void onLoginSucc() {
		if (mRootPage != null) {
			mRootPage.onLoginSucc();
		}
	}

	@Override
	public PageContainer getCurrentContainer() {
		return mPageContainer;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mRootPage != null)
			outState.putString(BUNDLE_ROOT_PAGE_CNAME, mRootPage.getClass().getName());
	}
	
	@Override
	public void notifyWebViewResumed() {
		if (mRootPage != null) {
			mRootPage.notifyPageWebViewResumed();
		}	
	}
	
	@Override
	public WebView getWebView() {
		return mRootPage.getWeb();
	}
	@Override
	public JsInterface getJSInterface() {
		return mRootPage.getJSInterface();
	}
}
