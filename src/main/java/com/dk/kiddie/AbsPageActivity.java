/*
 * Base activity for screens that host a PageContainer of layout pages. Back presses, resume,
 * pause, context menu choices, activity results and destroy go to the current container or its top
 * page, and the activity's default is used when there is none. It also keeps the session across
 * process loss. onCreate reloads the cached user on recreation, and onSaveInstanceState sets the
 * SAVE_STATU flag while a successful user is logged in. onRestart clears that flag, and relaunches
 * the app from its launch intent if the flag was set but the in-memory user is gone.
 */
package com.dk.kiddie;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.peldenix.pages.AbsLayoutPage;
import com.peldenix.pages.PageContainer;
import com.dk.bean.BaseBean;
import com.dk.bean.User;
import com.dk.util.ConnectionUtil;
import com.dk.util.SPUtil;
import com.torsavio.util.MUtil;

public abstract class AbsPageActivity extends KBaseActivity {
	public final static String CacheMemUserFileName = "CacheUserBean";


	String path = MUtil.getSDPath() + "/sava.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation, an empty in-memory user is reloaded from the CacheMemUserFileName cache
		// unless the LOGOUT preference is true.
		if (savedInstanceState != null) { //means we're recreating 'from scratch'.
			ConnectionUtil mUtil = ConnectionUtil.getInstant(this);
			User user = mUtil.getUser();
			Log.e("Kill", "onCreate with savedInstanceState,user:" + user);
			if (user == null && !(Boolean) SPUtil.getInstant(this).get("LOGOUT", false)) {
				user = (User) BaseBean.loadFromFile(this, CacheMemUserFileName);
				mUtil.setUser(user, false);
			}

		}
	}


	public abstract PageContainer getCurrentContainer();


	@Override
	public void onBackPressed() {
		PageContainer container = getCurrentContainer();
		// The container gets the first chance; the activity's own back handling runs only when
		// there is no container or the container reports the press as unhandled.
		if (container == null || !container.onBackPressed()) {
			super.onBackPressed();
		}
	}


	protected PageContainer newTabContainer() {
		// The FrameLayout is a throwaway parent passed only so inflate can build layout params;
		// with attachToRoot false, the container is returned unattached.
		ViewGroup vg = new FrameLayout(this);
		LayoutInflater inf = LayoutInflater.from(this);
		View v = inf.inflate(R.layout.tab_container, vg, false);
		PageContainer container = (PageContainer) v
				.findViewById(R.id.tab_container);
		return container;
	}


	@Override
	protected void onResume() {
		super.onResume();
		PageContainer container = getCurrentContainer();
		if (container != null) {
			container.onResume();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageContainer container = getCurrentContainer();
		if (container != null) {
			container.onPause();
		}


	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PageContainer container = getCurrentContainer();
		if (container != null) {
			AbsLayoutPage page = container.getTopPage();
			if (page != null) {
				// The top page's answer is returned as is, so super is consulted only when there
				// is no container or page.
				return page.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PageContainer container = getCurrentContainer();
		if (container != null) {
			AbsLayoutPage page = container.getTopPage();
			if (page != null) {
				page.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onDestroy() {
		PageContainer container = getCurrentContainer();
		// Only the top page gets onDestroy, and it is called before super.onDestroy.
		AbsLayoutPage page = container == null ? null : container.getTopPage();
		if (page != null) {
			page.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restore();
	}

	private void restore() {
		// SAVE_STATU is read as an Object and parsed through toString, so only a stored true (or
		// "true") triggers the relaunch.
		if (ConnectionUtil.getInstant(this).getUser() == null
				&& Boolean.parseBoolean(SPUtil.getInstant(this)
				.get("SAVE_STATU", false)
				.toString())) {
			SPUtil.getInstant(this).save("SAVE_STATU", false);
			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// CLEAR_TOP with NEW_TASK restarts from the launch activity and removes any activities
			// above it in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			// The flag is cleared in both branches, so one saved state triggers at most one
			// relaunch.
			SPUtil.getInstant(this).save("SAVE_STATU", false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		User user = ConnectionUtil.getInstant(this).getUser();
		// Records that a logged-in user existed when state was saved; restore uses this to detect
		// that the user was lost in the meantime.
		if (user != null && user.isResultSuccess()) {
			SPUtil.getInstant(this).save("SAVE_STATU", true);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.e("Kill", "onRestoreInstanceState I am back, full blood");
	}
}
